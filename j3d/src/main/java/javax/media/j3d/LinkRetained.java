package javax.media.j3d;

/**
 * A leaf that places a shared group here.
 */

class LinkRetained extends LeafRetained {

    SharedGroupRetained sharedGroup;

    LinkRetained(SharedGroupRetained sharedGroup) {
	nodeType = 9;
	this.sharedGroup = sharedGroup;
    }

}
