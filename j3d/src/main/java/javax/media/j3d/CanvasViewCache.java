package javax.media.j3d;

/**
 * What a canvas derives from its view.
 */

class CanvasViewCache {

    View view;

    CanvasViewCache(View view) {
	this.view = view;
    }

    // Coexistence coordinates are view platform coordinates here
    double getVworldToCoexistenceScale() {
	return ((ViewPlatformRetained) view.viewPlatform.retained).
	    getVworldToVpc().getDistanceScale();
    }

}
