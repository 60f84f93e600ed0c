package javax.media.j3d;

import java.util.Vector;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * A universe with one locale, a view at the origin and a primary
 * traverser for it; tests add nodes to root, then start() and pass().
 */
class TestScene {

    VirtualUniverse universe = new VirtualUniverse();
    Locale locale = new Locale(universe);
    ViewPlatform vp = new ViewPlatform();
    View view = new View(vp);
    BranchGroup bg = new BranchGroup();
    BranchGroupRetained root = (BranchGroupRetained) bg.retained;
    RenderQueue rq = new RenderQueue();
    Traverser traverser = new Traverser(new ThreadGroup("test"), rq);
    Canvas3D canvas = new Canvas3D(view);

    // A triangle with normals around (x, y, z)
    static Shape3DRetained shape(double x, double y, double z,
				 AppearanceRetained app) {
	double c[] = {x - 1, y - 1, z, x + 1, y - 1, z, x, y + 1, z};
	return new Shape3DRetained(new GeometryArrayRetained(2, 2, c), app);
    }

    static AppearanceRetained lit() {
	AppearanceRetained app = new AppearanceRetained();
	app.material = new MaterialRetained();
	return app;
    }

    static TransformGroupRetained moved(double x, double y, double z) {
	TransformGroupRetained tg = new TransformGroupRetained();
	Transform3D t = new Transform3D();
	t.setTranslation(new Vector3d(x, y, z));
	tg.setTransform(t);
	return tg;
    }

    // Looking down -z from the origin, 90 degrees wide, 0.1 to 100 deep
    static Vector4d[] planes() {
	return new Vector4d[] {new Vector4d(-1, 0, -1, 0), new Vector4d(1, 0, -1, 0),
			       new Vector4d(0, -1, -1, 0), new Vector4d(0, 1, -1, 0),
			       new Vector4d(0, 0, -1, -0.1), new Vector4d(0, 0, 1, 100)};
    }

    TestScene start() throws InterruptedException {
	root.addChild((NodeRetained) vp.retained);
	locale.addBranchGraph(bg);
	traverser.setUniverse(universe);
	traverser.setView(view);
	traverser.primaryTraverser = true;
	traverser.setDaemon(true);
	traverser.start();
	while (true) {
	    synchronized (traverser) {
		if (traverser.started)
		    return this;
	    }
	    Thread.sleep(1);
	}
    }

    void pass() throws InterruptedException {
	int n;
	synchronized (view.viewThread) {
	    n = view.viewThread.passes;
	}
	traverser.runMonitor(Traverser.NOTIFY, true);
	view.viewThread.waitForPasses(n + 1);
    }

    // The objects that queue q (0 opaque, 1 ordered, 2 transparent) draws
    Vector draw(int q) {
	Vector v = new Vector();
	rq.resetRender(0);
	rq.setVFPlanes(0, planes());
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
