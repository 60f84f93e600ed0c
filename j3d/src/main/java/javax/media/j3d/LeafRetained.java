package javax.media.j3d;

/**
 * A leaf node. isSwitchedOn is set when the traverser reaches it and
 * cleared when a global pass does not; traversed marks it reached in the
 * current pass. Leaves with a region keep the region as given
 * (cacheRegion) and in vworld (transformedRegion).
 */

class LeafRetained extends NodeRetained {

    boolean isSwitchedOn = false;
    boolean traversed = false;

    BoundingLeafRetained boundingLeaf = null;
    Bounds cacheRegion = null;
    Bounds workingRegion = null;
    Bounds transformedRegion = null;

}
