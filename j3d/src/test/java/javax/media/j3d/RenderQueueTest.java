/*
 * Drives RenderQueue directly and through TestScene passes. It checks which of the opaque, ordered
 * and transparent queues an object reaches, culling at draw time, and state that goes to a
 * Canvas3D only when it changes. It also checks the errors for lighting or texturing without the
 * needed vertex data, and the bookkeeping of reset, compact, the non-visible list and removal,
 * which unlinks emptied render lists and light sets onto free lists.
 */
package javax.media.j3d;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

public class RenderQueueTest {

    // A render object as the traverser leaves it, bounds around (x, y, z)
    static RenderObject ro(int vertexFormat, AppearanceRetained app, double x, double y, double z) {
	RenderObject ro = new RenderObject();
	// The vertex format drives later checks: format 2 passes with lit appearances, format 0 fails
	// lighting, and of 0 and 0x20 only 0x20 passes texturing.
	ro.updateReferences(new GeometryArrayRetained(2, vertexFormat, new double[] {x, y, z}), app, null);
	// Draw-time culling reads these bounds, so (x, y, z) decides whether the object is in view.
	ro.vwcBounds.set(new BoundingSphere(x, y, z, 0.5));
	// reset() clears this flag, as the reset test shows.
	ro.isAlive = true;
	return ro;
    }

    /**
     * Objects using this appearance are drawn from the transparent queue, draw(2).
     */
    static AppearanceRetained transparent() {
	AppearanceRetained app = new AppearanceRetained();
	app.transparencyAttributes = new TransparencyAttributesRetained();
	app.transparencyAttributes.transparency = 0.5f;
	return app;
    }

    @Test(timeout = 10000)
    public void drawsVisibleObjectsByQueueAndSendsTheirState() throws Exception {
	TestScene s = new TestScene();
	AppearanceRetained lit = SceneExample.lit();
	Shape3DRetained opaque = SceneExample.triangle(0, 0, -5, lit);
	Shape3DRetained behind = SceneExample.triangle(0, 0, 5, lit);
	Shape3DRetained glass = SceneExample.triangle(0, 0, -6, transparent());
	OrderedGroupRetained og = new OrderedGroupRetained();
	og.addChild(SceneExample.triangle(0, 0, -7, null));
	LightRetained light = new LightRetained();
	light.regionOfInfluence = new BoundingSphere(0, 0, 0, 100);
	NodeRetained nodes[] = {opaque, behind, glass, og, light};
	for (int i = 0; i < nodes.length; i++)
	    s.root.addChild(nodes[i]);
	s.start().pass();

	Vector drawn = s.draw(0);
	// behind, at z = 5, is out of view, so the opaque queue yields only the object at z = -5; the
	// ordered group's child goes to queue 1.
	assertEquals(1, drawn.size());
	assertSame(TraverserTest.only(opaque), drawn.elementAt(0));
	assertEquals(1, s.canvas.lightEnables);
	assertTrue(s.canvas.lightingOn);
	// assertSame shows the canvas receives the material's own color object.
	assertSame(lit.material.diffuseColor, s.canvas.diffuseColor);
	assertSame(TraverserTest.only(glass), s.draw(2).elementAt(0));
	assertEquals(0.5f, s.canvas.transparency, 0.0f);
	assertEquals(1, s.draw(1).size());
    }

    @Test
    public void stateIsSentOnlyWhenItChanges() {
	RenderQueue rq = new RenderQueue();
	Canvas3D canvas = new Canvas3D(new View(new ViewPlatform()));
	LightRetained lights[] = {new PointLightRetained()};
	AppearanceRetained a = SceneExample.lit(), b = SceneExample.lit();
	b.material.shininess = 5;
	RenderObject r1 = ro(2, a, 0, 0, -5), r2 = ro(2, a, 1, 0, -5), r3 = ro(2, b, 2, 0, -5);
	// They are inserted in reverse, yet both objects of appearance a come out before r3, so
	// objects that share state are drawn together.
	rq.insert(r3, lights, 1);
	rq.insert(r2, lights, 1);
	rq.insert(r1, lights, 1);
	rq.resetRender(0);
	rq.setVFPlanes(0, SceneExample.planes());

	RenderObject first = rq.nextOpaque(0, canvas);
	assertEquals(1, canvas.lightFlag);
	// Sentinels: if the second object, which shares lights and appearance, sent anything, one of
	// these would change.
	canvas.lightFlag = -1;
	canvas.diffuseColor = null;
	canvas.attributesRo = null;
	canvas.texMode = -1;
	RenderObject second = rq.nextOpaque(0, canvas);
	assertSame(first.appearance, second.appearance);
	assertEquals(-1, canvas.lightFlag);
	assertNull(canvas.diffuseColor);
	assertNull(canvas.attributesRo);
	assertEquals(-1, canvas.texMode);

	assertSame(r3, rq.nextOpaque(0, canvas));
	assertEquals(5.0f, canvas.shininess, 0.0f);
	assertSame(r3, canvas.attributesRo);
	// r3 has the same lights, so only its appearance state goes out.
	assertEquals(-1, canvas.lightFlag);

	// a light changed since it was sent is sent again
	rq.resetRender(0);
	lights[0].lightDirty = 4;
	rq.nextOpaque(0, canvas);
	assertEquals(1, canvas.lightFlag);
    }

    @Test
    public void lightingWithoutNormalsAndTextureWithoutCoordinatesFail() {
	RenderQueue rq = new RenderQueue();
	try {
	    // The insert itself throws here, and the failed object is not kept, as renderObjectsLen 0
	    // shows.
	    rq.insert(ro(0, SceneExample.lit(), 0, 0, -5), new LightRetained[0], 0);
	    fail("lighting without normals");
	} catch (IllegalRenderingStateException e) {
	    assertEquals(J3dI18N.getString("RenderQueue1"), e.getMessage());
	}
	assertEquals(0, rq.renderObjectsLen);

	AppearanceRetained textured = new AppearanceRetained();
	textured.texture = new Texture2DRetained(new ImageComponentRetained[] {new ImageComponentRetained(1)});
	Canvas3D canvas = new Canvas3D(new View(new ViewPlatform()));
	// Runs with format 0 and then 0x20; the texture check fires at nextOpaque rather than at
	// insert, and only for format 0.
	for (int vf = 0; vf <= 0x20; vf += 0x20) {
	    rq = new RenderQueue();
	    rq.insert(ro(vf, textured, 0, 0, -5), new LightRetained[0], 0);
	    rq.resetRender(0);
	    rq.setVFPlanes(0, SceneExample.planes());
	    try {
		rq.nextOpaque(0, canvas);
		assertEquals(0x20, vf);
		assertTrue(canvas.textureEnable);
	    } catch (IllegalRenderingStateException e) {
		assertEquals(0, vf);
		assertEquals(J3dI18N.getString("RenderQueue2"), e.getMessage());
	    }
	}
    }

    @Test
    public void resetMarksDeadAndCompactDropsThem() {
	RenderQueue rq = new RenderQueue();
	LightRetained lights[] = {new LightRetained()};
	RenderObject kept = ro(2, null, 0, 0, -5);
	rq.insert(kept, lights, 0);
	for (int i = 0; i < 3; i++)
	    rq.insert(ro(2, transparent(), i, 0, -5), lights, 1);
	// reset() marks all four objects dead; only kept is revived, so the three transparent ones
	// count as dead for renderer 0.
	rq.reset();
	kept.isAlive = true;
	rq.resetRender(0);
	rq.setVFPlanes(0, SceneExample.planes());
	Canvas3D canvas = new Canvas3D(new View(new ViewPlatform()));
	assertSame(kept, rq.nextOpaque(0, canvas));
	assertNull(rq.nextTransparent(0, canvas));
	assertEquals(3, rq.numDeadObjects[0]);

	// Compaction drops those three, empties the transparent queue, and returns one light set and
	// one render list to the free lists.
	rq.compact();
	assertEquals(1, rq.renderObjectsLen);
	assertSame(kept, rq.renderObjects[0]);
	assertNull(rq.transparentQueue);
	assertEquals(1, rq.lsFreeList.size());
	assertEquals(1, rq.rlFreeList.size());
	assertEquals(0, rq.numDeadObjects[0]);

	// compaction waits until dead and non-visible objects pass half
	rq.insert(ro(2, null, 0, 0, -5), lights, 1);
	rq.insert(ro(2, null, 0, 0, -5), lights, 1);
	rq.renderObjects[1].isAlive = false;
	// One dead object out of three is under half, so compact leaves all three in place.
	rq.numDeadObjects[0] = 1;
	rq.compact();
	assertEquals(3, rq.renderObjectsLen);
    }

    @Test
    public void aNonVisibleObjectIsQueuedWhenItComesIntoView() throws Exception {
	TestScene s = new TestScene().start();
	s.pass();
	RenderObject ro = ro(2, null, 0, 0, 5);
	// The object is added twice but listed once.
	s.rq.addToNonVisibleList(ro);
	s.rq.addToNonVisibleList(ro);
	CachedFrustum f[] = {new CachedFrustum()};
	f[0].set(SceneExample.planes());
	// At z = 5 the object stays out of view and on the list.
	s.rq.checkNonVisibleRenderObjects(s.traverser, f, 1);
	assertFalse(ro.inQueue);
	assertEquals(1, s.rq.nonVisibleRenderObjects.size());

	ro.vwcBounds.set(new BoundingSphere(0, 0, -5, 1));
	// With bounds at z = -5 it enters the queue, leaves the list and is drawn, and nonVisInQueue
	// drops back to 0.
	s.rq.checkNonVisibleRenderObjects(s.traverser, f, 1);
	assertTrue(ro.inQueue && ro.potentiallyVisible);
	assertEquals(0, s.rq.nonVisibleRenderObjects.size());
	assertSame(ro, s.draw(0).elementAt(0));
	assertEquals(0, s.rq.nonVisInQueue);
    }

    @Test
    public void removeUnlinksEmptyListsAndLightSets() {
	RenderQueue rq = new RenderQueue();
	LightRetained one[] = {new LightRetained()}, two[] = {new LightRetained()};
	AppearanceRetained textured = new AppearanceRetained();
	textured.texture = new Texture2DRetained(null);
	RenderObject a = ro(2, null, 0, 0, -5), b = ro(2, textured, 0, 0, -5);
	RenderObject c = ro(2, null, 0, 0, -5), d = ro(2, null, 0, 0, -5);
	rq.insert(a, one, 1);
	rq.insert(b, one, 1);
	rq.insert(c, one, 1);
	rq.insert(d, two, 1);
	// d, with other lights, gets its own light set at the head; a and c share one render list, and
	// textured b gets a separate list at the head of that light set.
	assertSame(d.mylightset, rq.opaqueQueue);
	assertSame(a.mylightset, rq.opaqueQueue.next);
	assertSame(a.mylist, c.mylist);
	assertSame(b.mylist, a.mylightset.lists);

	// Removing a keeps c's list; only an emptied list goes to rlFreeList, as happens after b.
	rq.remove(a, true);
	assertSame(c, c.mylist.prims[1]);
	assertTrue(rq.rlFreeList.isEmpty());
	rq.remove(b, true);
	assertSame(c.mylist, c.mylightset.lists);
	assertNull(c.mylist.prev);
	assertEquals(1, rq.rlFreeList.size());
	// d's emptied light set is unlinked, and c's becomes the head with no prev.
	rq.remove(d, true);
	assertSame(c.mylightset, rq.opaqueQueue);
	assertNull(c.mylightset.prev);
	// Removing the last object leaves opaqueQueue null and clears c's queue links.
	rq.remove(c, false);
	assertNull(rq.opaqueQueue);
	assertEquals(1, rq.lsFreeList.size());
	assertFalse(c.inQueue);
	assertNull(c.mylist);
    }

    @Test(timeout = 10000)
    public void reinsertingTheOrderedTailKeepsTheQueueWhole() {
	TestScene s = new TestScene();
	LightRetained one[] = {new LightRetained()}, two[] = {new LightRetained()};
	RenderObject a = ro(2, null, 0, 0, -5), b = ro(2, null, 1, 0, -5), c = ro(2, null, 2, 0, -5);
	a.ordered = b.ordered = c.ordered = true;
	s.rq.insert(a, one, 1);
	s.rq.insert(b, one, 1);
	// the tail is re-filed: as it was, into a lightset of its own, and back
	b.isDirty = 2L;
	// b is re-inserted three times and moves between light sets, yet the ordered queue draws a, b
	// and c once each, in insertion order.
	s.rq.insert(b, one, 1);
	s.rq.insert(b, two, 1);
	s.rq.insert(b, one, 1);
	s.rq.insert(c, one, 1);
	Vector drawn = s.draw(1);
	assertEquals(3, drawn.size());
	assertSame(a, drawn.elementAt(0));
	assertSame(b, drawn.elementAt(1));
	assertSame(c, drawn.elementAt(2));
    }
}
