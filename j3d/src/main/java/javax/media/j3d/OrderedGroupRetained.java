package javax.media.j3d;

/**
 * A group whose children are drawn in the order they are held.
 */

class OrderedGroupRetained extends GroupRetained {

    OrderedGroupRetained() {
	nodeType = 20;
    }

}
