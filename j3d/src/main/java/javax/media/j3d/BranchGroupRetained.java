package javax.media.j3d;

/**
 * A branch group; a new one makes the traverser visit its whole subtree
 * once.
 */

class BranchGroupRetained extends GroupRetained {

    boolean isDirty = false;
    boolean isNew = true;

    BranchGroupRetained() {
	nodeType = 19;
    }

}
