/*
 * Runs whole traversal passes over small scenes in a TestScene and checks what the traverser
 * leaves behind. This covers transformed bounds and queue places of render objects, and the
 * lights, fog, background and clip picked by region. It also covers switch children, ordered and
 * decal children, shared groups reached through links and the cycle error, and morph, text,
 * bounding-leaf, behavior and sound leaves.
 */
package javax.media.j3d;

import static org.junit.Assert.*;

import java.util.Vector;
import javax.vecmath.Color3f;
import org.junit.Test;

public class TraverserTest {

    static RenderObject only(Shape3DRetained s) {
	// Fails unless the shape has exactly one entry, then returns the first render object of that
	// entry's array.
	assertEquals(1, s.renderObjects.size());
	return ((RenderObject[]) s.renderObjects.elements().nextElement())[0];
    }

    static double centerX(RenderObject ro) {
	double c[] = new double[3];
	// Reads the x of the world-space bounds center, which after a pass includes the transforms
	// above the shape.
	ro.vwcBounds.getCenter(c);
	return c[0];
    }

    @Test(timeout = 10000)
    public void onePassMovesBoundsPicksRegionsAndQueues() throws Exception {
	TestScene s = new TestScene();
	TransformGroupRetained tg = SceneExample.moved(5, 0, 0);
	Shape3DRetained shape = SceneExample.triangle(0, 0, 0, SceneExample.lit());
	tg.addChild(shape);
	LightRetained near = new LightRetained(), far = new LightRetained();
	near.regionOfInfluence = new BoundingSphere(5, 0, 0, 1);
	far.regionOfInfluence = new BoundingSphere(50, 0, 0, 1);
	FogRetained wide = new FogRetained(), close = new FogRetained();
	wide.regionOfInfluence = new BoundingSphere(0, 0, 0, 100);
	close.regionOfInfluence = new BoundingSphere(5, 0, 0, 2);
	BackgroundRetained here = new BackgroundRetained(), away = new BackgroundRetained();
	here.applicationRegion = new BoundingSphere(0, 0, 0, 10);
	here.setColor(new Color3f(0, 0, 1));
	away.applicationRegion = new BoundingSphere(500, 0, 0, 1);
	ClipRetained clip = new ClipRetained();
	clip.applicationRegion = new BoundingSphere(0, 0, 0, 10);
	clip.backDistance = 20;
	NodeRetained nodes[] = {tg, near, far, wide, close, here, away, clip};
	for (int i = 0; i < nodes.length; i++)
	    s.root.addChild(nodes[i]);
	s.start().pass();

	assertEquals(1, s.view.viewThread.passes);
	RenderObject ro = only(shape);
	// The triangle at the origin, under a move of 5 in x, is centered at x = 5, and so are the
	// group's combined bounds.
	assertEquals(5.0, centerX(ro), 1e-9);
	double c[] = new double[3];
	tg.combineBounds.getCenter(c);
	assertEquals(5.0, c[0], 1e-9);
	assertTrue(ro.inQueue && ro.isAlive);
	assertSame(ro, s.rq.opaqueQueue.lists.prims[1]);
	// Only near's region, around x = 5, reaches the shape; far's region at x = 50 does not.
	assertEquals(1, ro.mylightset.nlights);
	assertSame(near, ro.mylightset.lights[0]);
	// Both fogs cover the shape, and close, not wide, is the one assigned.
	assertSame(close, ro.fog);
	// here covers the view at the origin while away, at x = 500, does not, so the queue gets
	// here's blue.
	assertEquals(new Color3f(0, 0, 1), s.rq.background.color);
	assertTrue(s.rq.backClipActive);
	// With no transform above the view, the clip's back distance comes through as 20.
	assertEquals(20.0, s.rq.backClipDistanceInVworld, 0.0);
    }

    @Test(timeout = 10000)
    public void regionsLeftByAnEarlierCallerTakeNoPart() throws Exception {
	TestScene s = new TestScene();
	Shape3DRetained shape = SceneExample.triangle(0, 0, -5, null);
	s.root.addChild(shape);
	// All three backgrounds cover the view; the fogs are centered at z = -2 and z = -9, around a
	// shape at z = -5.
	double backZ[] = {0, -1, -5};
	for (int i = 0; i < backZ.length; i++) {
	    BackgroundRetained back = new BackgroundRetained();
	    back.applicationRegion = new BoundingSphere(0, 0, backZ[i], 100);
	    s.root.addChild(back);
	}
	FogRetained near = new LinearFogRetained(), far = new LinearFogRetained();
	near.regionOfInfluence = new BoundingSphere(0, 0, -2, 3);
	far.regionOfInfluence = new BoundingSphere(0, 0, -9, 4);
	s.root.addChild(near);
	s.root.addChild(far);
	s.start().pass();
	// A second pass runs after the first, and the shape still gets the near fog, enabled.
	s.pass();

	assertEquals(2, s.view.viewThread.passes);
	assertSame(near, only(shape).fog);
	assertEquals(1, only(shape).fogEnabled);
    }

    @Test(timeout = 10000)
    public void switchFollowsWhichChildAndItsMask() throws Exception {
	TestScene s = new TestScene();
	SwitchRetained sw = new SwitchRetained();
	LightRetained light = new LightRetained();
	for (int i = 0; i < 3; i++)
	    sw.addChild(SceneExample.triangle(i, 0, -5, null));
	sw.addChild(light);
	s.root.addChild(sw);
	sw.whichChild = Switch.CHILD_ALL;
	s.start().pass();
	// CHILD_ALL keeps the three triangles alive and switches the light, the fourth child, on.
	assertEquals(3, s.alive());
	assertTrue(light.isSwitchedOn);

	int which[] = {1, Switch.CHILD_MASK, Switch.CHILD_NONE, 4, -4};
	// The expected alive counts: index 1 gives one, the mask with bits 0 and 2 gives two, and none
	// as well as the out-of-range 4 and -4 give zero.
	int alive[] = {1, 2, 0, 0, 0};
	sw.childMask.set(0);
	sw.childMask.set(2);
	for (int i = 0; i < which.length; i++) {
	    sw.whichChild = which[i];
	    sw.isDirty = true;
	    s.pass();
	    assertEquals("whichChild " + which[i], alive[i], s.alive());
	    // The light is child 3, which none of these choices selects, so it stays off.
	    assertFalse(light.isSwitchedOn);
	}
	assertTrue(sw.renderChildMask.get(2) && !sw.renderChildMask.get(1));
    }

    @Test(timeout = 10000)
    public void orderedAndDecalChildrenKeepTheirOrder() throws Exception {
	TestScene s = new TestScene();
	OrderedGroupRetained og = new OrderedGroupRetained();
	DecalGroupRetained dg = new DecalGroupRetained();
	Shape3DRetained shapes[] = new Shape3DRetained[5];
	for (int i = 0; i < 5; i++) {
	    shapes[i] = SceneExample.triangle(0, 0, -10 + i, null);
	    (i < 3 ? (GroupRetained) og : dg).addChild(shapes[i]);
	}
	s.root.addChild(og);
	s.root.addChild(dg);
	s.start().pass();

	// All five, three ordered and then two decal, come from the ordered queue in child order even
	// though their z runs from -10 to -6; none is opaque.
	Vector drawn = s.draw(1);
	assertEquals(5, drawn.size());
	for (int i = 0; i < 5; i++)
	    assertSame(only(shapes[i]), drawn.elementAt(i));
	assertEquals(0, s.draw(0).size());
	assertEquals(0, only(shapes[0]).decalFlag);
	assertEquals(1, only(shapes[3]).decalFlag);
	assertEquals(2, only(shapes[4]).decalFlag);
    }

    @Test(timeout = 10000)
    public void linksInstanceASharedGroupAndACycleThrows() throws Exception {
	TestScene s = new TestScene();
	SharedGroupRetained sg = new SharedGroupRetained();
	TransformGroupRetained inner = SceneExample.moved(0, 1, 0);
	Shape3DRetained shape = SceneExample.triangle(0, 0, 0, null);
	inner.addChild(shape);
	sg.addChild(inner);
	TransformGroupRetained left = SceneExample.moved(-5, 0, 0);
	TransformGroupRetained right = SceneExample.moved(5, 0, 0);
	left.addChild(new LinkRetained(sg));
	right.addChild(new LinkRetained(sg));
	s.root.addChild(left);
	s.root.addChild(right);
	s.start().pass();

	// One shape reached through two links gets a render object for each path.
	assertEquals(2, shape.renderObjects.size());
	assertEquals(2, s.alive());
	double xs[] = {centerX(s.rq.renderObjects[0]), centerX(s.rq.renderObjects[1])};
	java.util.Arrays.sort(xs);
	// The inner move is in y, so x comes only from left at -5 and right at 5.
	assertArrayEquals(new double[] {-5, 5}, xs, 1e-9);
	assertTrue(shape.inSharedGroup && !inner.frozen);

	// Linking sg into itself makes a cycle, which the traverse below must report.
	sg.addChild(new LinkRetained(sg));
	// Set before the direct traverse call.
	s.traverser.locale = s.locale;
	try {
	    s.traverser.traverse(s.root, new Transform3D(), true, new LightRetained[1], 0,
				 new FogRetained[1], 0, new HashKey(10), 0, false, true, true);
	    fail("no cycle found");
	} catch (SceneGraphCycleException e) {
	    assertEquals(J3dI18N.getString("Traverser0"), e.getMessage());
	}
    }

    @Test(timeout = 10000)
    public void morphTextAndRegionLeaves() throws Exception {
	TestScene s = new TestScene();
	GeometryArrayRetained a = new GeometryArrayRetained(2, 2, new double[] {0, 0, -4, 2, 0, -4, 0, 2, -4});
	GeometryArrayRetained b = new GeometryArrayRetained(2, 2, new double[] {0, 0, -8, 4, 0, -8, 0, 4, -8});
	// Equal weights average the two arrays: (0, 0, -4) and (0, 0, -8) give (0, 0, -6), and (2, 0,
	// -4) and (4, 0, -8) give (3, 0, -6).
	MorphRetained morph = new MorphRetained(new GeometryArrayRetained[] {a, b}, new double[] {0.5, 0.5}, null);
	GeometryArray glyph = new GeometryArray(new GeometryArrayRetained(2, 2, new double[] {0, 0, 0, 1, 1, 0}));
	Transform3D at[] = {new Transform3D(), new Transform3D(), new Transform3D()};
	at[2].setTranslation(new javax.vecmath.Vector3d(3, 0, 0));
	// The characters are 0, 1, 0: the middle one maps to the null glyph, and the third is moved 3
	// in x.
	Text3DRetained text = new Text3DRetained(new Font3D(new GeometryArray[] {glyph, null}), new int[] {0, 1, 0}, at);
	Shape3DRetained label = new Shape3DRetained(text, null);
	BoundingLeafRetained leaf = new BoundingLeafRetained();
	leaf.region = new BoundingSphere(0, 0, 0, 50);
	LightRetained light = new AmbientLightRetained();
	light.boundingLeaf = leaf;
	BehaviorRetained behavior = new BehaviorRetained();
	behavior.schedulingRegion = new BoundingSphere(0, 0, 0, 1);
	SoundRetained sound = new SoundRetained();
	NodeRetained nodes[] = {leaf, morph, label, light, behavior, sound};
	for (int i = 0; i < nodes.length; i++)
	    s.root.addChild(nodes[i]);
	s.start().pass();

	GeometryArrayRetained m = (GeometryArrayRetained) morph.morphedGeometryArray.retained;
	assertArrayEquals(new double[] {0, 0, -6, 3, 0, -6, 0, 3, -6}, m.coordinates, 1e-12);
	assertArrayEquals(new double[] {0, 0, -6}, m.geoBounds.lower, 1e-12);
	assertEquals(0, morph.isDirty & 8);
	assertArrayEquals(new double[] {0, 0, 0}, text.geoBounds.lower, 0.0);
	// Glyph 0 spans 0..1 in x and y, and the copy moved by 3 reaches x = 4.
	assertArrayEquals(new double[] {4, 1, 0}, text.geoBounds.upper, 0.0);
	RenderObject chars[] = (RenderObject[]) label.renderObjects.elements().nextElement();
	assertEquals(3, chars.length);
	// The null-glyph character gets a render object but is not queued, so with the morph three
	// objects are alive.
	assertTrue(chars[0].inQueue && !chars[1].inQueue && chars[2].inQueue);
	assertEquals(3.0, chars[2].localToVWorld.mat[3], 0.0);
	assertEquals(3, s.alive());
	// The light reaches the morph through its bounding leaf, a sphere of radius 50 around the
	// origin.
	assertTrue(((RenderObject) morph.renderObjects.elements().nextElement()).mylightset.lights[0] == light);
	// The behavior's small region at the origin meets the view platform's scheduling sphere, so
	// the behavior is switched on and the scheduler is signaled.
	assertTrue(behavior.isSwitchedOn && s.universe.behaviorThread.signals >= 2);
	// The sound leaf is handed on as an update object for the other schedulers.
	assertTrue(s.universe.updateObjects.contains(sound));
    }
}
