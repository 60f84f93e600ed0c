package javax.media.j3d;

/**
 * A group that links may share; inTraversal is set while the traverser
 * is below it, so that a link back into it is seen as a cycle.
 */

class SharedGroupRetained extends GroupRetained {

    boolean inTraversal = false;

    SharedGroupRetained() {
	nodeType = 22;
    }

}
