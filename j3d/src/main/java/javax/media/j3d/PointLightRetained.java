package javax.media.j3d;

/**
 * A light at a point, fading with distance d as
 * 1 / (constant + linear * d + quadratic * d * d).
 */

class PointLightRetained extends LightRetained {

    double constantAttenuation = 1.0;
    double linearAttenuation = 0.0;
    double quadraticAttenuation = 0.0;
    double linearAttenuationInEc;
    double quadraticAttenuationInEc;

    PointLightRetained() {
	nodeType = 7;
    }

    // A vworld distance d is d * scale in eye coordinates
    void validateAttenuationInEc(double vworldToCoexistenceScale) {
	double scale = vworldToCoexistenceScale;
	linearAttenuationInEc = linearAttenuation / scale;
	quadraticAttenuationInEc = quadraticAttenuation / (scale * scale);
    }

}
