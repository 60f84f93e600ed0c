package javax.media.j3d;

/**
 * A light from no direction; it takes a light slot but is not enabled.
 */

class AmbientLightRetained extends LightRetained {

    AmbientLightRetained() {
	nodeType = 5;
    }

}
