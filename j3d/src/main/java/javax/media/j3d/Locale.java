package javax.media.j3d;

import java.util.Vector;

/**
 * A place in the virtual universe, at hiRes, holding branch graphs.
 */

class Locale {

    VirtualUniverse universe;
    HiResCoord hiRes = new HiResCoord();
    String nodeId = NodeRetained.newNodeId();
    Vector branchGroups = new Vector();

    Locale(VirtualUniverse universe) {
	this.universe = universe;
	universe.listOfLocales.addElement(this);
    }

    /**
     * Adds the graph, registering its lights, fogs, backgrounds and clips
     * in the universe, with those of the shared groups it links to, and
     * this locale as its view platforms' locale.
     */
    void addBranchGraph(BranchGroup bg) {
	synchronized (universe.sceneGraphLock) {
	    register((NodeRetained) bg.retained, false, new Vector());
	    branchGroups.addElement(bg);
	}
    }

    void register(NodeRetained n, boolean shared, Vector linked) {
	n.inSharedGroup = shared;
	if (n instanceof LightRetained)
	    add(universe.lights, n);
	else if (n instanceof FogRetained)
	    add(universe.fogs, n);
	else if (n instanceof BackgroundRetained)
	    add(universe.backgrounds, n);
	else if (n instanceof ClipRetained)
	    add(universe.clips, n);
	else if (n instanceof ViewPlatformRetained)
	    ((ViewPlatformRetained) n).locale = this;
	else if (n instanceof LinkRetained) {
	    // each shared group once: a link cycle is left to the traverser
	    SharedGroupRetained sg = ((LinkRetained) n).sharedGroup;
	    if (!linked.contains(sg)) {
		linked.addElement(sg);
		register(sg, true, linked);
	    }
	}
	else if (n instanceof GroupRetained) {
	    GroupRetained g = (GroupRetained) n;
	    for (int i = 0; i < g.children.size(); i++)
		register((NodeRetained) g.children.elementAt(i), shared, linked);
	}
    }

    static void add(Vector v, Object o) {
	if (!v.contains(o))
	    v.addElement(o);
    }

}
