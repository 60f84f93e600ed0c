package javax.media.j3d;

import java.util.Vector;

/**
 * A universe with one locale, a view at the origin and a primary
 * traverser for it, started and run as the example does; tests add
 * nodes to root, then start() and pass().
 */
class TestScene {

    VirtualUniverse universe = new VirtualUniverse();
    Locale locale = new Locale(universe);
    ViewPlatform vp = new ViewPlatform();
    View view = new View(vp);
    BranchGroup bg = new BranchGroup();
    BranchGroupRetained root = (BranchGroupRetained) bg.retained;
    RenderQueue rq = new RenderQueue();
    Traverser traverser;
    Canvas3D canvas = new Canvas3D(view);

    TestScene start() throws InterruptedException {
	root.addChild((NodeRetained) vp.retained);
	locale.addBranchGraph(bg);
	traverser = SceneExample.startTraverser(universe, view, rq);
	return this;
    }

    void pass() throws InterruptedException {
	SceneExample.pass(traverser, view);
    }

    // The objects that queue q (0 opaque, 1 ordered, 2 transparent) draws
    Vector draw(int q) {
	Vector v = new Vector();
	rq.resetRender(0);
	rq.setVFPlanes(0, SceneExample.planes());
	RenderObject ro;
	while ((ro = q == 0 ? rq.nextOpaque(0, canvas) : q == 1 ?
		rq.nextOrdered(0, canvas) : rq.nextTransparent(0, canvas)) != null)
	    v.addElement(ro);
	return v;
    }

    int alive() {
	int n = 0;
	for (int i = 0; i < rq.renderObjectsLen; i++)
	    if (rq.renderObjects[i].isAlive)
		n++;
	return n;
    }
}
