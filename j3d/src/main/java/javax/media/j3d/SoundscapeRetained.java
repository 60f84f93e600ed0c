package javax.media.j3d;

/**
 * The aural attributes used where its applicationRegion is. isDirty bit
 * 1 means the attributes changed, bit 2 the region.
 */

class SoundscapeRetained extends LeafRetained {

    Bounds applicationRegion = null;
    AuralAttributesRetained attributes = null;
    int isDirty = 3;

    SoundscapeRetained() {
	nodeType = 15;
    }

}
