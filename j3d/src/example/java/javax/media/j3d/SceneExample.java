package javax.media.j3d;

import java.util.Arrays;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * Builds a small scene, has a primary traverser make one global pass of
 * it, then draws the render queue on a canvas and prints what was drawn
 * and what the canvas was sent.
 */

class SceneExample {

    // A triangle with normals (vertex format 2) around (x, y, z)
    static Shape3DRetained triangle(double x, double y, double z,
				    AppearanceRetained app) {
	double c[] = {x - 1, y - 1, z, x + 1, y - 1, z, x, y + 1, z};
	return new Shape3DRetained(new GeometryArrayRetained(2, 2, c), app);
    }

    // An appearance lit with a material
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

    // Starts the primary traverser of the view and waits until it waits
    static Traverser startTraverser(VirtualUniverse universe, View view,
				    RenderQueue renderQueue)
	throws InterruptedException {
	Traverser traverser = new Traverser(new ThreadGroup("traversers"),
					    renderQueue);
	traverser.setUniverse(universe);
	traverser.setView(view);
	traverser.primaryTraverser = true;
	traverser.setDaemon(true);
	traverser.start();
	// a notify before the traverser waits would be lost
	while (true) {
	    synchronized (traverser) {
		if (traverser.started)
		    return traverser;
	    }
	    Thread.sleep(1);
	}
    }

    // Has the traverser make one global pass and waits for it
    static void pass(Traverser traverser, View view)
	throws InterruptedException {
	int n;
	synchronized (view.viewThread) {
	    n = view.viewThread.passes;
	}
	traverser.runMonitor(Traverser.NOTIFY, true);
	view.viewThread.waitForPasses(n + 1);
    }

    public static void main(String args[]) throws Exception {
	VirtualUniverse universe = new VirtualUniverse();
	Locale locale = new Locale(universe);
	ViewPlatform vp = new ViewPlatform();
	View view = new View(vp);

	// A transform group moves a lit shape 5 in front of the view
	// platform; a second shape stands 10 behind it
	BranchGroup bg = new BranchGroup();
	BranchGroupRetained root = (BranchGroupRetained) bg.retained;
	TransformGroupRetained tg = moved(0.0, 0.0, -5.0);
	AppearanceRetained app = lit();
	app.material.diffuseColor = new Color3f(1.0f, 0.5f, 0.0f);
	tg.addChild(triangle(0.0, 0.0, 0.0, app));
	LightRetained light = new LightRetained();
	light.regionOfInfluence = new BoundingSphere(0.0, 0.0, 0.0, 100.0);
	BackgroundRetained background = new BackgroundRetained();
	background.setColor(new Color3f(0.2f, 0.3f, 0.5f));
	background.applicationRegion = new BoundingSphere(0.0, 0.0, 0.0, 100.0);
	root.addChild((NodeRetained) vp.retained);
	root.addChild(tg);
	root.addChild(triangle(0.0, 0.0, 10.0, app));
	root.addChild(light);
	root.addChild(background);
	locale.addBranchGraph(bg);

	RenderQueue renderQueue = new RenderQueue();
	Traverser traverser = startTraverser(universe, view, renderQueue);
	pass(traverser, view);
	System.out.println("traversed " + traverser.traversedNodes + " nodes");

	Canvas3D canvas = new Canvas3D(view);
	renderQueue.resetRender(0);
	renderQueue.setVFPlanes(0, planes());
	String queues[] = {"opaque", "ordered", "transparent"};
	for (int q = 0; q < queues.length; q++) {
	    while (true) {
		RenderObject ro = (q == 0) ? renderQueue.nextOpaque(0, canvas) :
		    (q == 1) ? renderQueue.nextOrdered(0, canvas) :
		    renderQueue.nextTransparent(0, canvas);
		if (ro == null)
		    break;
		System.out.println(queues[q] + ": geometry type " +
				   ro.geometry.geoType + ", bounds " +
				   Arrays.toString(ro.vwcBounds.lower) + " to " +
				   Arrays.toString(ro.vwcBounds.upper));
	    }
	}
	System.out.println("lights enabled: 0x" +
			   Long.toHexString(canvas.lightEnables) +
			   ", lighting on: " + canvas.lightingOn);
	System.out.println("material diffuse " + canvas.diffuseColor +
			   ", shininess " + canvas.shininess);
	System.out.println("background colour " + renderQueue.background.color);
    }

}
