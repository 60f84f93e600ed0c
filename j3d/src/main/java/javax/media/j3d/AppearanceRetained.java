package javax.media.j3d;

/**
 * How a shape is drawn: its material, texture and attribute components.
 * isDirty holds one bit for each component the render queue must send.
 */

class AppearanceRetained {

    MaterialRetained material = null;
    TextureRetained texture = null;
    TexCoordGenerationRetained texCoordGeneration = null;
    TextureAttributesRetained textureAttributes = null;
    ColoringAttributesRetained coloringAttributes = null;
    TransparencyAttributesRetained transparencyAttributes = null;
    NodeComponentRetained renderingAttributes = null;
    NodeComponentRetained polygonAttributes = null;
    NodeComponentRetained lineAttributes = null;
    NodeComponentRetained pointAttributes = null;
    int isDirty = 0;

    // Equal when they hold the same components
    public boolean equals(Object o) {
	if (!(o instanceof AppearanceRetained))
	    return false;
	AppearanceRetained a = (AppearanceRetained) o;
	return material == a.material && texture == a.texture &&
	    texCoordGeneration == a.texCoordGeneration &&
	    textureAttributes == a.textureAttributes &&
	    coloringAttributes == a.coloringAttributes &&
	    transparencyAttributes == a.transparencyAttributes &&
	    renderingAttributes == a.renderingAttributes &&
	    polygonAttributes == a.polygonAttributes &&
	    lineAttributes == a.lineAttributes &&
	    pointAttributes == a.pointAttributes;
    }

    public int hashCode() {
	return System.identityHashCode(material) ^
	    System.identityHashCode(texture);
    }

}
