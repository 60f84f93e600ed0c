package javax.media.j3d;

/**
 * A fog that thickens linearly from frontDistance to backDistance.
 */

class LinearFogRetained extends FogRetained {

    double frontDistance = 0.1;
    double backDistance = 1.0;
    double localToVworldScale = 1.0;
    double vworldToCoexistenceScale = 0.0;
    double frontDistanceInEc;
    double backDistanceInEc;

    LinearFogRetained() {
	nodeType = 3;
    }

    // The distances in eye coordinates: local, to vworld, to coexistence
    void validateDistancesInEc(double vworldToCoexistenceScale) {
	double scale = localToVworldScale * vworldToCoexistenceScale;
	frontDistanceInEc = frontDistance * scale;
	backDistanceInEc = backDistance * scale;
    }

}
