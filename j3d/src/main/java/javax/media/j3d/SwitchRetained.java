package javax.media.j3d;

import java.util.BitSet;

/**
 * A switch: whichChild is a child index or one of Switch's values;
 * with Switch.CHILD_MASK the children set in childMask are drawn.
 */

class SwitchRetained extends GroupRetained {

    int whichChild = Switch.CHILD_NONE;
    BitSet childMask = new BitSet();
    BitSet renderChildMask = new BitSet();
    boolean isDirty = true;

    SwitchRetained() {
	nodeType = 18;
    }

    // Takes the child mask as it is now for the traverser
    void updateCurrentChildMask() {
	renderChildMask = (BitSet) childMask.clone();
    }

}
