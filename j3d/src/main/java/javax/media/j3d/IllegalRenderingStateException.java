package javax.media.j3d;

/**
 * Thrown when the state to draw an object with does not fit its geometry.
 */

class IllegalRenderingStateException extends IllegalStateException {

    IllegalRenderingStateException(String message) {
	super(message);
    }

}
