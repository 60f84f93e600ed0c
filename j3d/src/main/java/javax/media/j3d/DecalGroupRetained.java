package javax.media.j3d;

/**
 * An ordered group whose later children are decals on its first one.
 */

class DecalGroupRetained extends OrderedGroupRetained {

    DecalGroupRetained() {
	nodeType = 21;
    }

}
