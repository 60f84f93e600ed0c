package javax.media.j3d;

/**
 * A behavior, scheduled where its schedulingRegion is.
 */

class BehaviorRetained extends LeafRetained {

    Bounds schedulingRegion = null;
    int isDirty = 1;

    BehaviorRetained() {
	nodeType = 17;
    }

}
