package javax.media.j3d;

/**
 * A region placed in the scene graph, that other leaves can take as
 * theirs.
 */

class BoundingLeafRetained extends LeafRetained {

    Bounds region = null;
    boolean isDirty = true;

    BoundingLeafRetained() {
	nodeType = 25;
    }

}
