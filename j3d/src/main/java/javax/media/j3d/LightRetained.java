package javax.media.j3d;

import java.util.Vector;

/**
 * A light (nodeType 5 ambient, 6 directional, 7 point, 8 spot). A light
 * with no lastScopes lights everything in its regionOfInfluence.
 * lightDirty bit 4 means the region changed; the light is its own mirror.
 */

class LightRetained extends LeafRetained {

    boolean lightOn = true;
    Vector lastScopes = null;
    Bounds regionOfInfluence = null;
    boolean isNeeded = false;
    int lightDirty = 4;
    int sgLightDirty = 0;

    LightRetained() {
	nodeType = 6;
    }

    LightRetained getMirrorLight(HashKey key) {
	return this;
    }

}
