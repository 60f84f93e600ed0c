package javax.media.j3d;

/**
 * The leaf that places a View in the scene graph.
 */

class ViewPlatform extends SceneGraphObject {

    ViewPlatform() {
	retained = new ViewPlatformRetained();
    }

}
