package javax.media.j3d;

/**
 * Thrown when the scene graph has a cycle through links.
 */

class SceneGraphCycleException extends RuntimeException {

    SceneGraphCycleException(String message) {
	super(message);
    }

}
