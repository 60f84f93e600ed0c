/*
 * Gives materials value equality, so two materials holding the same colours, shininess and
 * lighting switch compare equal in equals and hashCode.
 */
package javax.media.j3d;

import javax.vecmath.Color3f;

/**
 * The colours an object gives under lighting.
 */

class MaterialRetained extends NodeComponentRetained {

    Color3f ambientColor = new Color3f(0.2f, 0.2f, 0.2f);
    Color3f emissiveColor = new Color3f(0.0f, 0.0f, 0.0f);
    Color3f diffuseColor = new Color3f(1.0f, 1.0f, 1.0f);
    Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);
    float shininess = 64.0f;
    boolean lightingEnable = true;

    // Equal when every value is
    public boolean equals(Object o) {
	if (!(o instanceof MaterialRetained))
	    return false;
	MaterialRetained m = (MaterialRetained) o;
	return ambientColor.equals(m.ambientColor) &&
	    emissiveColor.equals(m.emissiveColor) &&
	    diffuseColor.equals(m.diffuseColor) &&
	    specularColor.equals(m.specularColor) &&
	    shininess == m.shininess && lightingEnable == m.lightingEnable;
    }

    public int hashCode() {
	// Hashes only the diffuse colour and shininess, two of the six values equals compares, so
	// materials that differ elsewhere share a hash.
	return diffuseColor.hashCode() ^ Float.floatToIntBits(shininess);
    }

}
