package javax.media.j3d;

/**
 * The root of a branch graph, as added to a Locale.
 */

class BranchGroup extends SceneGraphObject {

    BranchGroup() {
	retained = new BranchGroupRetained();
    }

}
