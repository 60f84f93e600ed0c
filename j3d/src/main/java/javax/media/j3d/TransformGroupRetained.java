package javax.media.j3d;

import java.util.Vector;

/**
 * A group that moves its children by transform. compositeTransform is
 * the parent's transform times this one; frozenTransform is the snapshot
 * taken for shared groups during a pass.
 */

class TransformGroupRetained extends GroupRetained {

    Transform3D transform = new Transform3D();
    Transform3D compositeTransform = new Transform3D();
    Transform3D frozenTransform = new Transform3D();
    boolean frozen = false;
    boolean dirtyWhenFrozen = false;

    // The views and queues that have seen the transform since it changed
    Vector transformSeen = new Vector();

    TransformGroupRetained() {
	nodeType = 24;
    }

    void setTransform(Transform3D t) {
	synchronized (transform) {
	    transform.set(t);
	}
	if (frozen)
	    dirtyWhenFrozen = true;
	transformSeen.removeAllElements();
    }

    boolean getTransformDirty(int viewId, int displayQueue) {
	return checkAndClear(transformSeen, viewId, displayQueue);
    }

}
