/*
 * Keeps the render objects of one renderer in six queues (opaque, transparent and ordered, each
 * with a background twin) and hands them out one at a time to the renderer for each canvas index
 * cv. Each queue is a doubly linked chain of LightSets; each LightSet holds linked RenderLists,
 * and each RenderList holds chains of RenderObjects in its prims slots. insert and remove keep
 * this structure, recycling emptied lists through free lists, while nextOpaque, nextOrdered and
 * nextTransparent walk it per cv, skip dead or culled objects, and call updateState so that
 * lights, material, texture and attributes reach the canvas only when they differ from what was
 * last sent. resetRender(cv) clears the per-cv cursors and the last-sent state and must come
 * before a fresh pass; compact and the non-visible list prune objects that are dead or outside
 * every frustum.
 */
package javax.media.j3d;

import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Vector;

import javax.vecmath.Color3f;
import javax.vecmath.Vector4d;

/**
 * Holds the render objects sorted into opaque, ordered and transparent
 * queues of light sets and render lists, for normal and background
 * rendering.
 */

class RenderQueue {

    // Contains the master list of all render objects
    RenderObject renderObjects[] = new RenderObject[16];
    /**
     * Number of used slots in renderObjects; entries at or beyond this index are stale and never
     * read.
     */
    int renderObjectsLen = 0;

    /**
     * Render lists freed by remove(ro, true); getRenderList and insertRo take from the end before
     * allocating new ones.
     */
    Vector rlFreeList = new Vector();
    /**
     * Light sets freed by remove(ro, true), reused by getLightSet and insertRo through reset.
     */
    Vector lsFreeList = new Vector();

    /**
     * Heads of the doubly linked LightSet chains, null when a queue is empty. insertRo pushes new
     * light sets at the head, insertRoOrdered appends at the tail.
     */
    LightSet opaqueQueue = null;
    LightSet orderedQueue = null;
    LightSet transparentQueue = null;

    /**
     * Background twins of the three queues, chosen on insert when ro.background is set and on
     * traversal when isBackgroundRender[cv] is set.
     */
    LightSet bgOpaqueQueue = null;
    LightSet bgOrderedQueue = null;
    LightSet bgTransparentQueue = null;

    /**
     * Size of every per-renderer array, so each cv passed in must lie between 0 and 15.
     */
    static final int MAX_REND = 16;

    /**
     * Per cv, picks the background queues and makes every live object count as visible, with no
     * frustum test.
     */
    boolean[] isBackgroundRender = new boolean[MAX_REND];

    // True if there is background geometry that needs to be rendered
    boolean hasBackgroundGeometry = false;

    // Used by nextOpaque(), nextOrdered() and nextTransparent()
    RenderObject currentOpaque[] = new RenderObject[MAX_REND];
    /**
     * Traversal cursors per cv: the object returned last, or null before the first call after
     * resetRender.
     */
    RenderObject currentTransparent[] = new RenderObject[MAX_REND];
    RenderObject currentOrdered[] = new RenderObject[MAX_REND];
    /**
     * Index of the prims chain being walked in the current render list; it runs 0 to 16 and then
     * moves to the next list.
     */
    int currOpaqueList[] = new int[MAX_REND];
    int currTransparentList[] = new int[MAX_REND];

    // State last sent to the canvas, per renderer
    LightSet lastLightSet[] = new LightSet[MAX_REND];
    RenderList lastRenderList[] = new RenderList[MAX_REND];
    MaterialRetained lastMaterial[] = new MaterialRetained[MAX_REND];
    AppearanceRetained lastAppearance[] = new AppearanceRetained[MAX_REND];
    /**
     * Vertex format of the last drawn object masked with 0xc, compared against the next object's
     * masked format in updateState.
     */
    int lastColorFormat[] = new int[MAX_REND];


    /**
     * Object colour passed to updateMaterial when an appearance has no coloring attributes.
     */
    Color3f white = new Color3f(1.0f, 1.0f, 1.0f);

    BackgroundRetained background = new BackgroundRetained();

    AppearanceRetained defaultAppearance = new AppearanceRetained();

    /**
     * updateState multiplies this with each object's localToVWorld; setVworldToVpc compares
     * against it to set vpcChanged.
     */
    Transform3D vworldToVpc =  new Transform3D();
    Transform3D vpcToVworld = new Transform3D();

    // Last lightset, render list and object appended to the ordered queue
    LightSet currLsOrdered[] = new LightSet[MAX_REND];
    /**
     * Tail cursors of the ordered queue. Every entry is kept equal to entry 0, and insertRoOrdered
     * reads only entry 0.
     */
    RenderList currRlOrdered[] = new RenderList[MAX_REND];
    RenderObject currRoOrdered[] = new RenderObject[MAX_REND];

    double backClipDistanceInVworld;
    boolean backClipActive = false;

    /**
     * Objects found outside every frustum; checkNonVisibleRenderObjects retests them and moves
     * visible ones back.
     */
    ArrayList nonVisibleRenderObjects = new ArrayList();

    /**
     * Set by setVworldToVpc only when the transform changed; while true, updateState recomputes
     * every object's model matrix.
     */
    boolean vpcChanged = false;

    // Number of dead renderObjects seen while rendering
    int numDeadObjects[] = new int[MAX_REND];

    /**
     * Entries of nonVisibleRenderObjects that were still linked in a queue when added; it joins
     * numDeadObjects[0] in the compact threshold.
     */
    int nonVisInQueue = 0;

    // Is the Vpc valid
    boolean vpcValid = false;

    /**
     * One frustum and one scratch box per cv; traversal copies each object's bounds into the box
     * under its lock before testing.
     */
    CachedFrustum frustums[] = new CachedFrustum[MAX_REND];
    BoundingBox vwcBounds[] = new BoundingBox[MAX_REND];

    // Constructor
    RenderQueue() {

	// Allocated once here; setVFPlanes and the traversal methods overwrite them in place.
	for (int i = 0; i < MAX_REND; i++) {
	    vwcBounds[i] = new BoundingBox();
	    frustums[i] = new CachedFrustum();
	}
    }

    // Add a non-visible RenderObject to a list
    void addToNonVisibleList(RenderObject ro) {

	// Makes a repeated add a no-op, so nonVisInQueue is never counted twice for one object; the
	// check is a linear search.
	if (nonVisibleRenderObjects.contains(ro)) {
	    return;
	}

	// Only queued objects are counted, because only they occupy queue slots without being drawn.
	if (ro.inQueue) {
	    nonVisInQueue++;
	}

	nonVisibleRenderObjects.add(ro);
    }

    void addToROList(RenderObject ro) {
	int i;

	// Doubles capacity when full, so 16 slots grow to 32, then 64, copying the used prefix in
	// order.
	if (renderObjects.length == renderObjectsLen) {
	    RenderObject oldR[] = renderObjects;
	    renderObjects = new RenderObject[renderObjectsLen * 2];
	    for (i = 0; i < renderObjectsLen; i++) {
		renderObjects[i] = oldR[i];
	    }
	}
	renderObjects[renderObjectsLen++] = ro;

    }

    /**
     * Throws ProviderException with a localized message followed by type when check is false.
     */
    void assert_(boolean check, String type) {
        if (!check)
	    throw new ProviderException(
		    J3dI18N.getString("RenderQueue3")+ type);
    }

    /**
     * Tests each live object against the frustums; the first one it intersects marks it
     * potentially visible, puts it back into the queue if needed and drops it from the list. Dead
     * objects are skipped but stay listed.
     */
    void checkNonVisibleRenderObjects(Traverser traverser,
                                      CachedFrustum frustums[],
	                              int numFrustums) {

	int i = 0;
	int n = nonVisibleRenderObjects.size();
	// After a removal i stays put and n shrinks, since later entries shift down: with [A, B, C]
	// and B visible, C moves to index 1 and n goes from 3 to 2.
	while (i < n) {
	    RenderObject ro = (RenderObject)nonVisibleRenderObjects.get(i);

	    // Dead objects stay in the list
	    if (!ro.isAlive) {
		i++;
		continue;
	    }

	    // Ends equal to numFrustums when no frustum intersects; with numFrustums 0 nothing ever
	    // leaves the list.
	    int currFrust = 0;
	    while (currFrust < numFrustums) {

		if (ro.vwcBounds.intersect(frustums[currFrust])) {
		    break;
		}
		currFrust++;
	    }

	    if (currFrust != numFrustums) {

		ro.potentiallyVisible = true;

		// Fog and lights are chosen first because selectLights fills traverser.roiLights and
		// returns its count, both of which insert needs; isDirty is cleared only after insertion.
		if (!ro.inQueue) {
                    // Get fog and lights
		    traverser.selectFog(ro);
		    int roiSize = traverser.selectLights(ro);

		    // Set up any alpha changes
		    ro.evalAlphaUpdate();

		    // Insert renderObject into renderQueue
		    insert(ro, traverser.roiLights, roiSize);

		    // Indicate changes propagated
		    ro.isDirty = 0L;

		}
		else {
		    // Already queued objects just leave the list, undoing the count taken in
		    // addToNonVisibleList.
		    nonVisInQueue--;
		}

		// Remove ro from nonVisRenderObjects list
		nonVisibleRenderObjects.remove(i);
		n--;
	    }
	    else {
		i++;
	    }
        }
    }

    /**
     * Synchronized on the same monitor as updateState. Compacts only when twice the dead plus
     * non-visible count exceeds the list length: with 10 objects, 3 dead and 2 non-visible give
     * 10, so nothing happens, while 3 non-visible give 12 and it compacts.
     */
    synchronized void compact() {

	int i,j;

	// Compact the renderObjects list by removing the dead objects
	if (2 * (nonVisInQueue + numDeadObjects[0]) > renderObjectsLen) {
	    // i advances only past live objects, because removing a dead one shifts the next entry
	    // into slot i.
	    i = 0;
	    while (i < renderObjectsLen) {
		if (!renderObjects[i].isAlive) {
		    numDeadObjects[0]--;

		    // Remove renderObject from the queues
		    remove(renderObjects[i], true);

		    // Indicate no longer in list
		    renderObjects[i].inQueue = false;

		    // Remove renderObject from renderObjects
		    for (j = i; j < renderObjectsLen - 1; j++) {
			renderObjects[j] = renderObjects[j+1];
		    }

		    renderObjectsLen--;
		} else {
		    i++;
		}
	    }
	}
    }

    /**
     * Reuses the last free LightSet through reset when one exists, otherwise builds a new one from
     * the same arguments.
     */
    LightSet getLightSet(RenderQueue rQueue, RenderObject ro, LightRetained[] lights,
			 int nLights, boolean useNormals) {
	LightSet l;
	if (lsFreeList.size() == 0)
	    l = new LightSet(rQueue, ro, lights, nLights, useNormals);
	else {
	    l = (LightSet)(lsFreeList.lastElement());
	    lsFreeList.removeElement(l);
	    l.reset(rQueue, ro, lights, nLights, useNormals);
	}
	return l;
    }


    /**
     * A recycled RenderList only has its texture set from ro's appearance; remove recycles a list
     * only after its isEmpty check passes.
     */
    RenderList getRenderList(RenderObject ro) {
	RenderList r;
	if (rlFreeList.size() == 0) {
	    r = new RenderList(ro);
	}
	else {
	    r = (RenderList)(rlFreeList.lastElement());
	    rlFreeList.removeElement(r);
	    r.texture = ro.appearance.texture;
	}
	return r;
    }


    // Used to insert a renderObject into the list
    void insert(RenderObject ro, LightRetained[] roiLights, int roiSize) {


	// Normals are not needed without an appearance or material, for raster geometry or with
	// lighting disabled; otherwise bit 2 of the vertex format must be set or an
	// IllegalRenderingStateException is thrown.
	boolean useNormals = true;

	// Need check here to see if RenderObject geometry contains normals
	if (ro.appearance == null ||
	    ro.appearance.material == null ||
	    (ro.geometry instanceof RasterRetained) ||
	    !ro.appearance.material.lightingEnable)
	    useNormals = false;
	else // Geometry must contain normals
	    if ((ro.geometry.getVertexFormat() & 2)
		 == 0)
		throw new
		    IllegalRenderingStateException(J3dI18N.getString("RenderQueue1"));


        // if already in an rl, but lighting changed
        if ((ro.inQueue == false) ||
            (((ro.isDirty & 2L) != 0) ||
            (ro.mylightset.equals(this,roiLights, roiSize, useNormals) == false))) {


	    // Remove it from the renderQueue
	    if (ro.inQueue == true) {
		// A queued object is unlinked without recycling its lists (false); a new one is first
		// appended to the master renderObjects list. An already-queued object whose dirty bit 2 is
		// clear and whose light set still matches is left where it is.
		remove(ro, false);
	    }
	    else {
		addToROList(ro);
	    }

	    // Insert renderObject into renderQueue. Objects marked as
	    // ordered go into the ordered render queue.
	    if (ro.ordered) {
		insertRoOrdered(ro, roiLights, roiSize, useNormals);
	    }
	    else {
		insertRo(ro, roiLights, roiSize, useNormals);
	    }

	    // Indicate we've been added to the renderQueue
	    ro.inQueue = true;

	}

    }


    /**
     * Searches the chosen queue for a light set equal to the object's lights, then a render list
     * with the same texture, then the chain for its geometry type, and places it next to an object
     * with an equal material. When no light set matches, one is built or reset with ro and pushed
     * at the queue head.
     */
    void insertRo(RenderObject ro, LightRetained[] roiLights, int roiSize,
		  boolean useNormals) {

	LightSet newLs, ls, matchLs;
        boolean transparent = ro.isTransparent();
	RenderList rl;
	RenderObject r;
	// Pick the queue by background and transparency
	if (ro.background) {
            ls = (transparent ? bgTransparentQueue : bgOpaqueQueue);
        } else {
            ls = (transparent ? transparentQueue : opaqueQueue);
        }

        // 0 marks transparent and 2 opaque; remove uses this, with ro.background, to find which
        // queue head to fix, and insertRoOrdered uses 1.
        ro.renderQueueType = ((transparent) ? 0 : 2);

        for (matchLs = ls; matchLs != null; matchLs = matchLs.next) {
	    // First, find lights
	    if (matchLs.equals(this,roiLights, roiSize, useNormals)) {

		// Now, look for rl
		for (rl = matchLs.lists; rl != null; rl = rl.next) {

		    if (!((ro.appearance==null && rl.texture==null) ||
			  (ro.appearance.texture == rl.texture))) {
			continue;
		    }

		    // this renderlist's rm's match
		    r = rl.prims[ro.geometry.geoType - 1];

		    // Look for a matching material
		    for (; r != null; r = r.next) {
			// Same reference or equal material; keeping equal materials adjacent lets
			// updateState's comparison with lastMaterial skip repeated material updates.
			if ((r.appearance.material == ro.appearance.material) ||
			    ((r.appearance.material != null) &&
			     r.appearance.material.equals(ro.appearance.material)))
			    break;
		    }

		    // if no match add to front of list for same primitive
		    if (r == null) {

			// No equal material: ro becomes the chain head and the old head's back link points to
			// it.
			ro.next = rl.prims[ro.geometry.geoType - 1];
			if (ro.next != null)
	    		    ro.next.prev = ro;
			rl.prims[ro.geometry.geoType - 1] = ro;
			ro.mylist = rl;
			ro.mylightset = matchLs;
		    }
		    else {
			// Add right after the first object with the same material
			ro.next = r.next;
			r.next = ro;
			ro.prev = r;
			if (ro.next != null)
	    			ro.next.prev = ro;
			ro.mylist = rl;
			ro.mylightset = matchLs;
		    }
		    return;
		}

		// No matching renderlist, insert a new one at the beginning
		if (rlFreeList.size() == 0) {
		    rl = new RenderList(ro);
		    rl.prims[ro.geometry.geoType - 1] = ro;
		}
		else {
		    rl = (RenderList)(rlFreeList.lastElement());
		    rlFreeList.removeElement(rl);
		    rl.prims[ro.geometry.geoType - 1] = ro;
		    rl.texture = ro.appearance.texture;
		}

	        // Link in rl
		rl.next = matchLs.lists;
		rl.prev = null;
		matchLs.lists.prev = rl;
		matchLs.lists = rl;
		ro.mylist = rl;
		ro.mylightset = matchLs;

		return;
	    }

	}

	// No light set matched the lights, normals flag and count.
	if (lsFreeList.size() == 0)
	    newLs = new LightSet(this, ro, roiLights, roiSize, useNormals);
	else {
	    newLs = (LightSet)(lsFreeList.lastElement());
	    lsFreeList.removeElement(newLs);
	    newLs.reset(this, ro, roiLights, roiSize, useNormals);
	}
	// ro's render list is taken as the new light set's first list, since the set was built or
	// reset with ro itself.
	ro.mylightset = newLs;
	ro.mylist = newLs.lists;

	// Set up the links for this new lightset
	newLs.next = ls;
	newLs.prev = null;
	if (ls != null)
	    ls.prev = newLs;

	// make the new lightset the head of its queue
	if (ro.background) {
            if (transparent) {
                bgTransparentQueue = newLs;
            } else {
                bgOpaqueQueue = newLs;
            }
        } else {
            if (transparent) {
                transparentQueue = newLs;
            } else {
                opaqueQueue = newLs;
            }
        }
    }


    /**
     * Appends the RenderObject to the end of the ordered queue.
     */

    void insertRoOrdered(RenderObject ro, LightRetained[] roiLights, int roiSize,
			 boolean useNormals) {


	// Ordered objects are appended in call order, all in prims[0] regardless of geometry type, and
	// are compared only with the current tail rather than searched across the queue, so a light
	// set seen earlier gets a new tail light set when it reappears after a different one.
	ro.renderQueueType = 1;

	LightSet ls;
        if (ro.background) {
            ls = bgOrderedQueue;
        } else {
            ls = orderedQueue;
        }

	// Empty queue: the new light set becomes head and tail, and every cursor entry is pointed at
	// it.
	if (ls == null) {

            ls = getLightSet(this,ro, roiLights, roiSize, useNormals);
	    ro.mylightset = ls;
	    ro.mylist = ls.lists;
	    ls.lists.prims[0] = ro;
	    ls.next = null;
	    ls.prev = null;

	    currLsOrdered[0] = ls;
	    currRlOrdered[0] = ls.lists;
	    currRoOrdered[0] = ro;

            if (ro.background) {
                bgOrderedQueue = ls;
            } else {
                orderedQueue = ls;
            }

	    // Copies entry 0 into every other entry so the cursors stay identical.
	    for (int i = 1; i < MAX_REND; i++) {
		currLsOrdered[i] = currLsOrdered[0];
		currRlOrdered[i] = currRlOrdered[0];
		currRoOrdered[i] = currRoOrdered[0];
	    }

	}
	else {

	    // First, find lights
	    // For sorted transparency, we'll compare lights  with
	    // currLsOrdered[0] as an optimized special case
	    if (currLsOrdered[0].equals(this, roiLights, roiSize, useNormals)) {
		// this lightset's rm's match the roi
                if (currRlOrdered[0].texture == ro.appearance.texture &&
                        currRoOrdered[0].geometry.geoType == ro.geometry.geoType) {


		    ro.mylist = currRlOrdered[0];
		    ro.mylightset = currLsOrdered[0];
		    ro.prev = currRoOrdered[0];
		    ro.next = null;
		    currRoOrdered[0].next = ro;

		    currRoOrdered[0] = ro;

		    // Update the other threads
		    for (int i = 1; i < MAX_REND; i++) {
			currRoOrdered[i] = currRoOrdered[0];
		    }
		}
                else {

		    // Same lights but different texture or geometry type: a new render list holding ro is
		    // appended after the tail list.
		    RenderList rl = getRenderList(ro);
		    ro.mylist = rl;
		    ro.mylightset = currLsOrdered[0];
		    rl.prims[0] = ro;
		    rl.prev = currRlOrdered[0];
		    rl.next = null;
		    currRlOrdered[0].next = rl;
		    currRlOrdered[0] = rl;

		    currRoOrdered[0] = ro;

		    // Update the other threads
		    for (int i = 1; i < MAX_REND; i++) {
			currRlOrdered[i] = currRlOrdered[0];
			currRoOrdered[i] = currRoOrdered[0];
		    }

	        }

	    }
	    // Lights differ from currLsOrdered, append a new lightset
	    else {
		// Different lights: a new light set holding ro is appended after the tail light set and
		// becomes the tail.
		ls = getLightSet(this, ro, roiLights, roiSize, useNormals);
		ro.mylightset = ls;
		ro.mylist = ls.lists;

	        ls.lists.prims[0] = ro;
		ls.prev = currLsOrdered[0];
		ls.next = null;
		currLsOrdered[0].next = ls;
		currLsOrdered[0] = ls;

		currRlOrdered[0] = ls.lists;
		currRoOrdered[0] = ro;

		// Update the other threads
		for (int i = 1; i < MAX_REND; i++) {
		    currLsOrdered[i] = currLsOrdered[0];
		    currRlOrdered[i] = currRlOrdered[0];
		    currRoOrdered[i] = currRoOrdered[0];
		}
	    }
	}

    }

    /**
     * Returns the next object to draw.  Puts the appropriate rendering
     * mode information in the canvas.  Returns null when no more objects
     * are left.
     */
    RenderObject nextOpaque(int cv, Canvas3D canvas) {

        // Returns, for canvas index cv, the next live object that is background-rendered or
        // intersects frustums[cv], or null when the queue is exhausted. Dead objects met on the
        // way are counted in numDeadObjects[cv].
        LightSet lightsetlist;

        lightsetlist = (isBackgroundRender[cv] ? bgOpaqueQueue : opaqueQueue);

        if (lightsetlist == null)
            return null;

	RenderObject r;
	RenderList rl;
	RenderObject[] prims;

	// First call of a pass starts at the head light set's first list, at chain currOpaqueList[cv],
	// which resetRender sets to 0.
	if (currentOpaque[cv] == null) {
	    rl = lightsetlist.lists;

	    prims = lightsetlist.lists.prims;
	    r = lightsetlist.lists.prims[currOpaqueList[cv]];

	    // Skip entries that are dead or out of frustum
	    while (r != null) {
	        if (r.isAlive) {
		    r.vwcBounds.getWithLock(vwcBounds[cv]);
		    if (isBackgroundRender[cv] ||
			vwcBounds[cv].intersect(frustums[cv])) {
			break;
		    }
		}
		else {
		    numDeadObjects[cv]++;
		}

		r = r.next;
	    }
	}
        else {

	    // Later calls continue after the previous object and record its light set, list,
	    // appearance, colour format and material as last-sent state for updateState.
	    r = currentOpaque[cv].next;
	    while (r != null) {
                if (r.isAlive) {
		    r.vwcBounds.getWithLock(vwcBounds[cv]);
		    if (isBackgroundRender[cv] ||
			vwcBounds[cv].intersect(frustums[cv])) {
			break;
		    }
		}
		else {
		    numDeadObjects[cv]++;
		}

		r = r.next;
	    }

	    rl = currentOpaque[cv].mylist;
	    lightsetlist = currentOpaque[cv].mylightset;

	    prims = currentOpaque[cv].mylist.prims;
	    lastLightSet[cv] = currentOpaque[cv].mylightset;
	    lastRenderList[cv] = currentOpaque[cv].mylist;
	    lastAppearance[cv] = currentOpaque[cv].appearance;
	    lastColorFormat[cv] =
		currentOpaque[cv].geometry.getVertexFormat() & 0xc;
	    if (currentOpaque[cv].appearance != null) {
		lastMaterial[cv] = currentOpaque[cv].appearance.material;
	    }
	    else {
		lastMaterial[cv] = null;
	    }
	}

	// Had to go to next primitive list or rl
	while (r == null) {
	    currOpaqueList[cv]++;

	    if (currOpaqueList[cv] == 17) {
		if (rl.next == null) {
		    if (lightsetlist.next == null) {
			return null; // We are finished
		    }
		    else {
			lightsetlist = lightsetlist.next;
			rl = lightsetlist.lists;
			prims = rl.prims;
		    }
		} else {
		    rl = rl.next;
		    prims = rl.prims;
		}

		currOpaqueList[cv] = 0;
	    }
	    for (r = prims[currOpaqueList[cv]];
		 r != null; r = r.next) {
		if (r.isAlive) {
		    r.vwcBounds.getWithLock(vwcBounds[cv]);
		    if (isBackgroundRender[cv] ||
			vwcBounds[cv].intersect(frustums[cv])) {
			break;
		    }
		}
		else {
		    numDeadObjects[cv]++;
		}
	    }
	}


	// setAllState false means only state that differs from the recorded last state is sent.
	updateState(cv, r, canvas, false);

        currentOpaque[cv] = r;

        return currentOpaque[cv];

    }

    /**
     * Same walk as nextOpaque, but only prims[0] of each render list is read, because
     * insertRoOrdered keeps every ordered object there; exhausting a chain moves straight to the
     * next list.
     */
    RenderObject nextOrdered(int cv, Canvas3D canvas) {

        LightSet lightsetlist;

        lightsetlist = (isBackgroundRender[cv] ? bgOrderedQueue : orderedQueue);

        if (lightsetlist == null)
            return null;

	RenderObject r;
	RenderList rl;
	RenderObject[] prims;

	if (currentOrdered[cv] == null) {
	    rl = lightsetlist.lists;

	    prims = lightsetlist.lists.prims;
	    r = lightsetlist.lists.prims[0];

	    // Skip entries that are dead or out of frustum
	    while (r != null) {
	        if (r.isAlive) {
		    r.vwcBounds.getWithLock(vwcBounds[cv]);
		    if (isBackgroundRender[cv] ||
			vwcBounds[cv].intersect(frustums[cv])) {
			break;
		    }
		}
		else {
		    numDeadObjects[cv]++;
		}

		r = r.next;
	    }
	}
        else {

	    r = currentOrdered[cv].next;
	    while (r != null) {
                if (r.isAlive) {
		    r.vwcBounds.getWithLock(vwcBounds[cv]);
		    if (isBackgroundRender[cv] ||
			vwcBounds[cv].intersect(frustums[cv])) {
			break;
		    }
		}
		else {
		    numDeadObjects[cv]++;
		}

		r = r.next;
	    }

	    rl = currentOrdered[cv].mylist;
	    lightsetlist = currentOrdered[cv].mylightset;

	    prims = currentOrdered[cv].mylist.prims; // unused

	    lastLightSet[cv] = currentOrdered[cv].mylightset;
	    lastRenderList[cv] = currentOrdered[cv].mylist;
	    lastAppearance[cv] = currentOrdered[cv].appearance;
	    lastColorFormat[cv] =
		currentOrdered[cv].geometry.getVertexFormat() & 0xc;

	    if (currentOrdered[cv].appearance != null) {
		lastMaterial[cv] = currentOrdered[cv].appearance.material;
	    }
	    else {
		lastMaterial[cv] = null;
	    }
	}

	// Had to go to next rl
	while (r == null) {

	    // Advances one render list at a time, then one light set at a time, returning null after
	    // the last.
	    if (rl.next == null) {
		if (lightsetlist.next == null) {
		    return null; // We are finished
		}
		else {

                    lightsetlist = lightsetlist.next;
                    rl = lightsetlist.lists;
                    prims = rl.prims;
                }
	    }
	    else {
		rl = rl.next;
		prims = rl.prims;
	    }

	    for (r = prims[0];
		 r != null; r = r.next) {
		if (r.isAlive) {
		    r.vwcBounds.getWithLock(vwcBounds[cv]);
		    if (isBackgroundRender[cv] ||
			vwcBounds[cv].intersect(frustums[cv])) {
			break;
		    }
		}
		else {
		    numDeadObjects[cv]++;
		}
	    }
	}


	updateState(cv, r, canvas, false);


        currentOrdered[cv] = r;
        return currentOrdered[cv];

    }

    /**
     * Same walk as nextOpaque over the transparent queue, using currTransparentList[cv] as the
     * chain index.
     */
    RenderObject nextTransparent(int cv, Canvas3D canvas) {

        LightSet lightsetlist;
        lightsetlist = (isBackgroundRender[cv] ? bgTransparentQueue : transparentQueue);

        if (lightsetlist == null)
            return null;

	RenderObject r;
	RenderList rl;
	RenderObject[] prims;

	if (currentTransparent[cv] == null) {
	    rl = lightsetlist.lists;

	    prims = lightsetlist.lists.prims;
	    r = lightsetlist.lists.prims[currTransparentList[cv]];
	    // Skip entries that are dead or out of frustum
	    while (r != null) {
	        if (r.isAlive) {
		    r.vwcBounds.getWithLock(vwcBounds[cv]);
		    if (isBackgroundRender[cv] ||
			vwcBounds[cv].intersect(frustums[cv])) {
			break;
		    }
		}
		else {
		    numDeadObjects[cv]++;
		}

		r = r.next;
	    }
	}
        else {

	    r = currentTransparent[cv].next;
	    while (r != null) {
                if (r.isAlive) {
		    r.vwcBounds.getWithLock(vwcBounds[cv]);
		    if (isBackgroundRender[cv] ||
			vwcBounds[cv].intersect(frustums[cv])) {
			break;
		    }
		}
		else {
		    numDeadObjects[cv]++;
		}

		r = r.next;
	    }

	    rl = currentTransparent[cv].mylist;
	    lightsetlist = currentTransparent[cv].mylightset;

	    prims = currentTransparent[cv].mylist.prims;
	    lastLightSet[cv] = currentTransparent[cv].mylightset;
	    lastRenderList[cv] = currentTransparent[cv].mylist;
	    lastAppearance[cv] = currentTransparent[cv].appearance;
	    lastColorFormat[cv] =
		currentTransparent[cv].geometry.getVertexFormat() & 0xc;
	    if (currentTransparent[cv].appearance != null) {
		lastMaterial[cv] = currentTransparent[cv].appearance.material;
	    }
	    else {
		lastMaterial[cv] = null;
	    }
	}

	// Had to go to next primitive list or rl
	while (r == null) {
	    currTransparentList[cv]++;
	    // Chain index 17 ends the current render list, exactly as in nextOpaque.
	    if (currTransparentList[cv] == 17) {
		if (rl.next == null) {
		    if (lightsetlist.next == null) {
			return null; // We are finished
		    }
		    else {
			lightsetlist = lightsetlist.next;
			rl = lightsetlist.lists;
			prims = rl.prims;
		    }
		}
		else {
		    rl = rl.next;
		    prims = rl.prims;
		}

		currTransparentList[cv] = 0;
	    }
	    for (r = prims[currTransparentList[cv]];
		 r != null; r = r.next) {
		if (r.isAlive) {
		    r.vwcBounds.getWithLock(vwcBounds[cv]);
		    if (isBackgroundRender[cv] ||
			vwcBounds[cv].intersect(frustums[cv])) {
			break;
		    }
		}
		else {
		    numDeadObjects[cv]++;
		}
	    }
	}


	updateState(cv, r, canvas, false);

	currentTransparent[cv] = r;

        return currentTransparent[cv];

    }

    // Used to remove a renderObject from the renderQueue list
    //
    void remove(RenderObject ro, boolean addToFreeList) {

	// Already been removed from the list
	if (!ro.inQueue) {
	    // Objects not in a queue are ignored, so a repeated remove is a no-op.
	    return;
	}

	ro.inQueue = false;

	assert_((ro.mylist != null),
		"Attempt to remove ro with null list");
	int prim;

	// Ordered objects are always kept in the first primitive list
	if (ro.renderQueueType == 1) {
	    // Ordered objects live in prims[0] and others in geoType - 1, matching the insert paths.
	    prim = 0;

	} else {
	    prim = ro.geometry.geoType - 1;
	}


	// Removing the head advances the chain start; an object that is not the head relies on its
	// prev link being set.
	if (ro.mylist.prims[prim] == ro) {
	    if (ro.next != null) {
		ro.next.prev = null;
	    }

	    ro.mylist.prims[prim] = ro.next;

	    if (ro.mylist.isEmpty()) {

		// The emptied list is the first of its light set, so the set's head advances; otherwise it
		// is spliced out through prev.
		if (ro.mylightset.lists == ro.mylist) {
		    ro.mylightset.lists = ro.mylist.next;
		    if (ro.mylist.next != null)
			ro.mylist.next.prev=null;

		    // A light set with no lists leaves its queue; the head to fix is chosen by
		    // ro.background and renderQueueType (0 transparent, 2 opaque, otherwise ordered).
		    if (ro.mylightset.lists == null) {
                        if (ro.background) {
                            if (ro.renderQueueType == 0) {
                                if (bgTransparentQueue == ro.mylightset) {
                                    bgTransparentQueue = ro.mylightset.next;
                                    if (ro.mylightset.next != null) {
                                        ro.mylightset.next.prev = null;
                                    }
                                } else {
                                    ro.mylightset.prev.next = ro.mylightset.next;
                                    if (ro.mylightset.next != null) {
                                        ro.mylightset.next.prev = ro.mylightset.prev;
                                    }
                                }
                            } else if (ro.renderQueueType == 2) {
                                if (bgOpaqueQueue == ro.mylightset) {
                                    bgOpaqueQueue = ro.mylightset.next;
                                    if (ro.mylightset.next != null) {
                                        ro.mylightset.next.prev = null;
                                    }
                                } else {
                                    ro.mylightset.prev.next = ro.mylightset.next;
                                    if (ro.mylightset.next != null) {
                                        ro.mylightset.next.prev = ro.mylightset.prev;
                                    }
                                }
                            } else {
                                // Sorted transparency
                                if (bgOrderedQueue == ro.mylightset) {
                                    bgOrderedQueue = ro.mylightset.next;
                                    if (ro.mylightset.next != null) {
                                        ro.mylightset.next.prev = null;
                                    }
                                } else {
                                    ro.mylightset.prev.next = ro.mylightset.next;
                                    if (ro.mylightset.next != null) {
                                        ro.mylightset.next.prev = ro.mylightset.prev;
                                    }
                                }
                            }
                        } else {
                            if (ro.renderQueueType == 0) {
                                if (transparentQueue == ro.mylightset) {
                                    transparentQueue = ro.mylightset.next;
                                    if (ro.mylightset.next != null) {
                                        ro.mylightset.next.prev = null;
                                    }
                                } else {
                                    ro.mylightset.prev.next = ro.mylightset.next;
                                    if (ro.mylightset.next != null) {
                                        ro.mylightset.next.prev = ro.mylightset.prev;
                                    }
                                }
                            } else if (ro.renderQueueType == 2) {
                                if (opaqueQueue == ro.mylightset) {
                                    opaqueQueue = ro.mylightset.next;
                                    if (ro.mylightset.next != null) {
                                        ro.mylightset.next.prev = null;
                                    }
                                } else {
                                    ro.mylightset.prev.next = ro.mylightset.next;
                                    if (ro.mylightset.next != null) {
                                        ro.mylightset.next.prev = ro.mylightset.prev;
                                    }
                                }
                            } else {
                                // Sorted transparency
                                if (orderedQueue == ro.mylightset) {
                                    orderedQueue = ro.mylightset.next;
                                    if (ro.mylightset.next != null) {
                                        ro.mylightset.next.prev = null;
                                    }
                                } else {
                                    ro.mylightset.prev.next = ro.mylightset.next;
                                    if (ro.mylightset.next != null) {
                                        ro.mylightset.next.prev = ro.mylightset.prev;
                                    }
                                }
                            }
                        }
			// Links are cleared before recycling so a reset light set starts with no neighbours.
			ro.mylightset.next = null;
			ro.mylightset.prev = null;


			if (addToFreeList) {
			    lsFreeList.addElement(ro.mylightset);
			}
		    }
		}
		else {
		    ro.mylist.prev.next = ro.mylist.next;
		    if (ro.mylist.next != null)
			ro.mylist.next.prev = ro.mylist.prev;
		}
		ro.mylist.prev = null;
		ro.mylist.next = null;

		if (addToFreeList) {
		    rlFreeList.addElement(ro.mylist);
		}
	    }
	}
	else {

	    ro.prev.next = ro.next;

	    if (ro.next != null) {
		ro.next.prev = ro.prev;
	    }

	}

	// A removed ordered tail moves the tail cursors back to its queue's new last object, so
	// insertRoOrdered does not append after an object that is no longer queued.
	if (ro.renderQueueType == 1 && currRoOrdered[0] == ro) {
	    LightSet ls = (ro.background ? bgOrderedQueue : orderedQueue);
	    if (ls != null) {
		// Walks to the last light set, its last render list and the last object in that list's
		// prims[0], which is O(queue length), and points every cursor entry there.
		while (ls.next != null)
		    ls = ls.next;
		RenderList rl = ls.lists;
		while (rl.next != null)
		    rl = rl.next;
		RenderObject r = rl.prims[0];
		while (r.next != null)
		    r = r.next;
		for (int i = 0; i < MAX_REND; i++) {
		    currLsOrdered[i] = ls;
		    currRlOrdered[i] = rl;
		    currRoOrdered[i] = r;
		}
	    }
	}

	// Cleared so the object carries no links into its next insert.
	ro.mylist = null;
	ro.mylightset = null;
	ro.prev = null;
	ro.next = null;

    }

    // Remove a renderObject from the list of non visible renderObjects
    void removeFromNonVisibleList(RenderObject ro){

	//This will only remove the first instance of this ro
	//i.e. all instances of this ro will not be removed

	if (nonVisibleRenderObjects.contains(ro)) {
	    // Removes the first occurrence by index and undoes the nonVisInQueue count for queued
	    // objects.
	    nonVisibleRenderObjects.remove(nonVisibleRenderObjects.indexOf(ro));

	    if (ro.inQueue) {
		nonVisInQueue--;
	    }
	}
    }

    // Remove a RenderObject from the master renderObjects list
    void removeFromROList(RenderObject ro) {
	int i;

	// Linear search for ro, then shifts later entries left by one so the master list keeps its
	// order.
	i = 0;
	while (i < renderObjectsLen) {
	    if (renderObjects[i] == ro)
		break;
	    i++;
	}

	for (; i < (renderObjectsLen - 1); i++) {
	    renderObjects[i] = renderObjects[i+1];
	}
	renderObjectsLen--;
    }

    /**
     * Marks every listed object dead; traversal then skips and counts them, and compact removes
     * them once its threshold is passed.
     */
    void reset() {
        for (int i = 0; i < renderObjectsLen; i++) {
	    renderObjects[i].isAlive = false;
        }
    }

    /**
     * Must run before a pass for cv: null cursors make the next* methods restart at the queue
     * heads, and cleared last-sent state makes the first object's light set and render list differ
     * from the recorded ones, so they are sent again.
     */
    void resetRender(int cv) {

	currentOpaque[cv] = null;
	currentTransparent[cv] = null;
	currentOrdered[cv] = null;
	currOpaqueList[cv] = 0;
	currTransparentList[cv] = 0;
	lastRenderList[cv] = null;
	lastAppearance[cv] = null;
	lastColorFormat[cv] = 0;
	lastMaterial[cv] = null;
	lastLightSet[cv] = null;
	numDeadObjects[cv] = 0;
    }



    /**
     * Builds appr.isDirty from scratch as a mask with one bit per attribute component (0x4 through
     * 0x200 for eight components) whose reference differs from the canvas copy in lastAppear or
     * that is itself dirty. The canvas copy is updated and the component's dirty flag cleared; for
     * example, a changed polygon attributes alone gives 0x80.
     */
    void setAppearanceDirtyBits(AppearanceRetained appr,
				AppearanceRetained lastAppear) {

        appr.isDirty = 0;

	if (appr.texCoordGeneration != lastAppear.texCoordGeneration ||
	    (appr.texCoordGeneration != null &&
	     appr.texCoordGeneration.isDirty != 0)) {

	    lastAppear.texCoordGeneration =
		appr.texCoordGeneration;
	    appr.isDirty |= 0x4;
	    if (appr.texCoordGeneration != null) {
		appr.texCoordGeneration.isDirty = 0;
	    }
	}
	if (appr.textureAttributes != lastAppear.textureAttributes ||
	    (appr.textureAttributes != null &&
	     appr.textureAttributes.isDirty != 0)) {

	    lastAppear.textureAttributes =
		appr.textureAttributes;
	    appr.isDirty |= 0x8;
	    if (appr.textureAttributes != null) {
		appr.textureAttributes.isDirty = 0;
	    }
	}
	if (appr.coloringAttributes != lastAppear.coloringAttributes ||
	    (appr.coloringAttributes != null &&
	     appr.coloringAttributes.isDirty != 0)) {

	    lastAppear.coloringAttributes =
		appr.coloringAttributes;
	    appr.isDirty |= 0x10;
	    if (appr.coloringAttributes != null) {
		appr.coloringAttributes.isDirty = 0;
	    }
	}
	if (appr.transparencyAttributes != lastAppear.transparencyAttributes ||
	    (appr.transparencyAttributes != null &&
	     appr.transparencyAttributes.isDirty != 0)) {

	    lastAppear.transparencyAttributes =
		appr.transparencyAttributes;
	    appr.isDirty |= 0x20;
	    if (appr.transparencyAttributes != null) {
		appr.transparencyAttributes.isDirty = 0;
	    }
	}
	if (appr.renderingAttributes != lastAppear.renderingAttributes ||
	    (appr.renderingAttributes != null &&
	     appr.renderingAttributes.isDirty != 0)) {

	    lastAppear.renderingAttributes =
		appr.renderingAttributes;
	    appr.isDirty |= 0x40;
	    if (appr.renderingAttributes != null) {
		appr.renderingAttributes.isDirty = 0;
	    }

	}
	if (appr.polygonAttributes != lastAppear.polygonAttributes ||
	    (appr.polygonAttributes != null &&
	     appr.polygonAttributes.isDirty != 0)) {

	    lastAppear.polygonAttributes =
		appr.polygonAttributes;
	    appr.isDirty |= 0x80;
	    if (appr.polygonAttributes != null) {
		appr.polygonAttributes.isDirty = 0;
	    }
	}
	if (appr.lineAttributes != lastAppear.lineAttributes ||
	    (appr.lineAttributes != null &&
	     appr.lineAttributes.isDirty != 0)) {

	    lastAppear.lineAttributes =
		appr.lineAttributes;
	    appr.isDirty |= 0x100;
	    if (appr.lineAttributes != null) {
		appr.lineAttributes.isDirty = 0;
	    }
	}
	if (appr.pointAttributes != lastAppear.pointAttributes ||
	    (appr.pointAttributes != null &&
	     appr.pointAttributes.isDirty != 0)) {

	    lastAppear.pointAttributes =
		appr.pointAttributes;
	    appr.isDirty |= 0x200;

	    if (appr.pointAttributes != null) {
		appr.pointAttributes.isDirty = 0;
	    }
	}
    }


   /**
    * Sets the background to the specified BackgroundRetained node's values.
    */
    void setBackground(BackgroundRetained newBg) {
        // Copies colour and geometry branch, and sets the image from the source of newBg's image,
        // or null when it has none.
        background.setColor(newBg.color);
        background.geometryBranch = newBg.geometryBranch;

        if (newBg.image == null) {
            background.setImage(null);
        } else {
            background.setImage((ImageComponent2D)newBg.image.source);

        }
    }

    final void setHasBackgroundGeometry(boolean status) {
        hasBackgroundGeometry = status;
    }

    final void setIsBackgroundRender(int cv, boolean status) {
        isBackgroundRender[cv] = status;
    }

    void setVFPlanes(int cv,  Vector4d viewFrustumPlanes[]) {
	frustums[cv].set(viewFrustumPlanes);
    }


    void setVpcToVworld(Transform3D t3d) {
	vpcToVworld.set(t3d);
    }

    void setVworldToVpc(Transform3D t3d) {

	// vpcChanged reflects only the latest call: a second call with the same transform sets it back
	// to false.
	if (!t3d.equals(vworldToVpc)) {

	    vworldToVpc.set(t3d);
	    vpcChanged = true;
	}
	else {
	    vpcChanged = false;
	}
    }

    final void updateGeometryAlpha(GeometryRetained gInfo,
                                   AppearanceRetained a) {

	// Alpha is 1 minus the transparency, so a transparency of 0.25 gives 0.75; alphaChanged is set
	// only when this differs from the cached lastAlpha.
	float alpha = 1.0f;

	if (a.transparencyAttributes != null) {
	    alpha = 1.0f - a.transparencyAttributes.transparency;
	}

        if (gInfo instanceof GeometryArrayRetained) {
            GeometryArrayRetained gr = (GeometryArrayRetained) gInfo;
            if (gr.lastAlpha != alpha) {
                gr.lastAlpha = alpha;
                gr.alphaChanged = true;
            }
            else {
                gr.alphaChanged = false;
            }
        } else if (gInfo instanceof RasterRetained) {
	    // if it is an image component 2D as raster type.
	    if (((RasterRetained)gInfo).image != null) {
			ImageComponentRetained ir = ((RasterRetained)gInfo).image;

			if (ir.lastAlpha != alpha) {
				ir.lastAlpha = alpha;
				ir.alphaChanged = true;
			}
			else {
				ir.alphaChanged = false;
			}
		}
	}
    }


    /**
     * Synchronized with compact. Sends, in order, the model matrix, the lights, the material, fog
     * checks, the texture and the attributes to the canvas, each only when it differs from the
     * last state recorded for cv or is dirty, unless setAllState forces the texture step.
     */
    synchronized void updateState(int cv, RenderObject ro, Canvas3D canvas, boolean setAllState) {

        long lightFlag = 0, lightEnables = 0;
        int colorFormat = 0;
		boolean updateFog = false, materialUpdate = false;


	// modelMatrix = vworldToVpc × localToVWorld, recomputed only when the view or the object's
	// transform changed.
	if (vpcChanged || ro.xformChanged) {
	    ro.modelMatrix.mul(vworldToVpc, ro.localToVWorld);
	}

	// Set up lights
	if ((ro.mylightset != lastLightSet[cv]) ||
	    (ro.mylightset.isDirty)) {

            double vworldToCoex;

	    ro.mylightset.isDirty = false;

	    // Clear isNeeded flags
	    for (int i = 0; i < canvas.currentLights.length; i++) {
		if (canvas.currentLights[i] != null)
		    canvas.currentLights[i].isNeeded = false;
	    }

            vworldToCoex = canvas.canvasViewCache.getVworldToCoexistenceScale();

	    // We are guaranteed that the lights associated with the renderobject
	    // will not overwrite, since they have had their isNeeded flag
            // set
	    for (int i = 0; i < ro.mylightset.nlights; i++) {
		ro.mylightset.lights[i].isNeeded = true;

		int lightSlot;
		// Each light is looked for in the canvas slots, then placed in a null slot, then in a slot
		// whose light is not needed. lightFlag gets a bit per slot whose data must be sent (new or
		// dirty); lightEnables gets a bit per slot holding a non-ambient light of this set. A new
		// directional light in slot 3 adds 8 to both; an ambient light in slot 0 adds 1 only to
		// lightFlag.
		for (lightSlot = 0; lightSlot < canvas.currentLights.length;
		     lightSlot++) {
		    // check for light match
		    if ((canvas.currentLights[lightSlot] != null) &&
			(canvas.currentLights[lightSlot] ==
			 ro.mylightset.lights[i])) {
			break;
		    }

		}
		// if no match, find a free slot to stick it in
		if (lightSlot == canvas.currentLights.length) {

		    for (lightSlot = 0;
			 lightSlot < canvas.currentLights.length; lightSlot++) {

			if (canvas.currentLights[lightSlot] == null) {

			    canvas.currentLights[lightSlot] =
				ro.mylightset.lights[i];
			    if (!(canvas.currentLights[lightSlot]
				  instanceof AmbientLightRetained)) {
				lightEnables |= (1 << lightSlot);
			    }
			    lightFlag |= (1 << lightSlot);
			    canvas.currentLights[lightSlot].lightDirty = 0;

			    if (canvas.currentLights[lightSlot]
				instanceof PointLightRetained) {

				((PointLightRetained)canvas.currentLights[lightSlot]).
				    validateAttenuationInEc(vworldToCoex);
			    }
			    break;
			}
		    }

		    if (lightSlot == canvas.currentLights.length) {
			// look for a slot that is not needed
			 for (lightSlot = 0;
                              lightSlot < canvas.currentLights.length; lightSlot++) {
			     // Every slot is non-null here, because the search for a null slot found none.
			     if (!canvas.currentLights[lightSlot].isNeeded) {
				 canvas.currentLights[lightSlot] =
				     ro.mylightset.lights[i];
				 if (!(canvas.currentLights[lightSlot]
				       instanceof AmbientLightRetained)) {
				     lightEnables |= (1 << lightSlot);
				 }
				 lightFlag |= (1 << lightSlot);
				 canvas.currentLights[lightSlot].lightDirty = 0;

				 if (canvas.currentLights[lightSlot]
				     instanceof PointLightRetained) {
				     ((PointLightRetained)canvas.currentLights[lightSlot]).
					 validateAttenuationInEc(vworldToCoex);
				 }
				 break;
			     }
			 }

		    }
		}
		else {
		    // A light already in its slot is resent only when dirty, but is still enabled.
		    if (canvas.currentLights[lightSlot].lightDirty != 0) {
			lightFlag |= (1 << lightSlot);

			// Clear the dirty flag
			canvas.currentLights[lightSlot].lightDirty = 0;

			if (canvas.currentLights[lightSlot]
			    instanceof PointLightRetained) {
			    ((PointLightRetained)canvas.currentLights[lightSlot]).
				validateAttenuationInEc(vworldToCoex);
			}
		    }
		    if (!(canvas.currentLights[lightSlot] instanceof
			  AmbientLightRetained)) {
			lightEnables |= (1 << lightSlot);
		    }
		}
	    }

	    // Light data go first for the flagged slots, then the enable mask, along with the set's
	    // lightingOn.
	    canvas.updateLights(canvas.currentLights,
				canvas.currentLights.length,
				Canvas3D.screen.renderer.vpcToEc.mat,
				vworldToVpc.mat,
				lightFlag);
	    canvas.updateLightEnables(lightEnables,
				      canvas.currentLights.length,
                                      ro.mylightset.lightingOn);
	    lastLightSet[cv] = ro.mylightset;
	    canvas.lightChanged = true;

		}



    	// Resends the material when its reference changes to a non-null material not equal to the
    	// last one, or when it is dirty; switching to a null material does not take this path.
    	// Transparency defaults to 0 and object colour to white, and materialUpdate stops the
    	// second material update below.
    	if (((ro.appearance.material != lastMaterial[cv]) &&
        	((ro.appearance.material != null) &&
         	!(ro.appearance.material.equals(lastMaterial[cv])))) ||
     		((ro.appearance.material != null) &&
      		(ro.appearance.material.isDirty != 0))) {

		float tmpTrans;
		if (ro.appearance.transparencyAttributes == null) {
    	    tmpTrans = 0.0f;
		}
		else {
    	    tmpTrans = ro.appearance.transparencyAttributes.transparency;
		}

		Color3f objectColor;
		if (ro.appearance.coloringAttributes == null)
    	objectColor = white;
		else
                    objectColor = ro.appearance.coloringAttributes.color;


		if (ro.appearance.material != null) {

		    canvas.updateMaterial(ro.appearance.material.ambientColor,
				ro.appearance.material.emissiveColor,
				ro.appearance.material.diffuseColor,
				ro.appearance.material.specularColor,
				ro.appearance.material.shininess,
				ro.appearance.material.lightingEnable,
		                tmpTrans,objectColor);

		    ro.appearance.material.isDirty = 0;

		}
		else {
		    canvas.updateMaterial(null,null,null,null,0,false,
					  tmpTrans, objectColor);
		}

		lastMaterial[cv] = ro.appearance.material;


		materialUpdate = true;
	    }


		// For linear fog, distances are revalidated when fog dirty bit 4 is set or the coexistence
		// scale changed, and the new scale is then recorded; updateFog marks the appearance as
		// dirty below.
		if (ro.fogEnabled == 1) {

	   if (ro.fog instanceof LinearFogRetained) {


			LinearFogRetained lfog = (LinearFogRetained)ro.fog;
			double coex = canvas.canvasViewCache.getVworldToCoexistenceScale();

		if ((ro.fog.isDirty & 4) != 0 ||
	    		lfog.vworldToCoexistenceScale != coex) {
	    		updateFog = true;
		    	lfog.validateDistancesInEc(coex);
				}

			if (lfog.vworldToCoexistenceScale != coex) {
		    	lfog.vworldToCoexistenceScale = coex;
			}
		}
		}

	// Set to true if the fog state has changed or is dirty.
	boolean hasDirtyAppearance = false;

	// Fog counts as changed when the canvas fog state differs from the object's, its distances
	// were revalidated, or the fog is dirty.
	if ((canvas.fogOn != ro.fogEnabled) || updateFog ||
	    ((ro.fog != null) && (ro.fog.isDirty != 0))) {

	    hasDirtyAppearance = true;
	}

	// Texture is resent only on a render list change, since insertRo keys each render list by
	// texture. texMode is 2 for Texture2DRetained and 3 otherwise.
	if (setAllState ||
	    ro.mylist != lastRenderList[cv]) {

	    // Set up textures
	    int texMode;

	    if (ro.appearance.texture instanceof Texture2DRetained ) {
		texMode = 2;
	    }
	    else {
		texMode = 3;
	    }


	    boolean enable = ((ro.appearance.texture != null) &&
			!(ro.geometry instanceof RasterRetained) &&
			ro.appearance.texture.enable);

	    // Texturing requires enabled texture coordinate generation or vertex format bit 0x20 or
	    // 0x40; otherwise an IllegalRenderingStateException is thrown.
	    if (enable) {
		int vfmt = ro.geometry.getVertexFormat();

		// Texturing needs texture coordinates or texture coordinate generation
		if ((ro.appearance.texCoordGeneration == null ||
		     !ro.appearance.texCoordGeneration.enable) &&
		    (vfmt & 0x20) == 0 &&
		    (vfmt & 0x40) == 0)
		    throw new IllegalRenderingStateException(J3dI18N.getString("RenderQueue2"));

		updateTextureAlpha(ro.appearance.texture,
				   texMode, ro.appearance);
	    }

	    canvas.updateTexture(ro.appearance.texture, enable, texMode);

	    lastRenderList[cv] = ro.mylist;
	}

	colorFormat = (ro.geometry.getVertexFormat() & 0xc);


	// Attributes are resent when the appearance changed to an unequal one, the colour format
	// changed to 0, fog changed, or the appearance or any of five components is dirty.
	if (((ro.appearance != lastAppearance[cv]) &&
	     !(ro.appearance.equals(lastAppearance[cv]))) ||
	    (colorFormat == 0 && colorFormat != lastColorFormat[cv]) ||
	    hasDirtyAppearance ||
	    (ro.appearance.isDirty != 0) ||
	    (ro.appearance.texCoordGeneration != null &&
	     ro.appearance.texCoordGeneration.isDirty != 0) ||
	    (ro.appearance.textureAttributes != null &&
	     ro.appearance.textureAttributes.isDirty != 0) ||
	    (ro.appearance.coloringAttributes != null &&
	     ro.appearance.coloringAttributes.isDirty != 0) ||
	    (ro.appearance.transparencyAttributes != null &&
	     ro.appearance.transparencyAttributes.isDirty != 0) ||
	    (ro.appearance.renderingAttributes != null &&
	     ro.appearance.renderingAttributes.isDirty != 0)) {


		// If the material or object color has changed then make sure
                // that object's material fields are used correctly.
		if (!materialUpdate &&
			(((ro.appearance.material != lastMaterial[cv]) &&
				(ro.appearance.material != null) &&
         			!(ro.appearance.material.equals(lastMaterial[cv]))) ||
			 (ro.appearance.isDirty != 0) ||
			 (((ro.appearance != lastAppearance[cv]) &&
			   !(ro.appearance.equals(lastAppearance[cv]))) ||
			  ((colorFormat == 0) &&
			   (colorFormat != lastColorFormat[cv]))) ||
			 ((ro.appearance.coloringAttributes != null) &&
			  (ro.appearance.coloringAttributes.isDirty != 0)) ||
			 ((ro.appearance.transparencyAttributes != null) &&
			  (ro.appearance.transparencyAttributes.isDirty != 0)))) {

		    float tmpTrans;
		    if (ro.appearance.transparencyAttributes == null) {
			tmpTrans = 0.0f;
		    }
		    else {
			tmpTrans = ro.appearance.transparencyAttributes.transparency;
		    }

		    Color3f objectColor;
		    if (ro.appearance.coloringAttributes == null) {
			objectColor = white;
		    }
		    else {
			objectColor = ro.appearance.coloringAttributes.color;
		    }

		    if (ro.appearance.material == null) {
			canvas.updateMaterial(null,null,null,null,0,false,
					      tmpTrans,
					      objectColor);
		    }
		    else {
			canvas.updateMaterial(ro.appearance.material.ambientColor,
					      ro.appearance.material.emissiveColor,
					      ro.appearance.material.diffuseColor,
					      ro.appearance.material.specularColor,
					      ro.appearance.material.shininess,
					      ro.appearance.material.lightingEnable,
					      tmpTrans,
					      objectColor);
		    }
		    lastMaterial[cv] = ro.appearance.material;
		}

		// Computes the per-component dirty mask against the canvas's current appearance before
		// updateAttributes receives it.
		setAppearanceDirtyBits(ro.appearance,
				       canvas.currentAppear);


	    canvas.updateAttributes(ro,
				ro.appearance.texCoordGeneration,
				ro.appearance.textureAttributes,
				ro.appearance.coloringAttributes,
				ro.appearance.transparencyAttributes,
				ro.appearance.renderingAttributes,
				ro.appearance.polygonAttributes,
				ro.appearance.lineAttributes,
				ro.appearance.pointAttributes,
				ro.fogEnabled,
				ro.appearance.isDirty,
				ro.geometry.geoType,
                Canvas3D.screen.renderer.vpcToEc.mat, vworldToVpc.mat);

	    // Dirty flags are cleared only after the canvas has the new state, and the appearance and
	    // colour format are recorded for the next comparison.
	    if (ro.fog != null) {
	        ro.fog.isDirty = 0;
			}

    	ro.appearance.isDirty = 0;


	    lastAppearance[cv] = ro.appearance;
	    lastColorFormat[cv] = colorFormat;

	}

	// Alpha is refreshed only for objects flagged as needing it.
	if (ro.isAlphaNeedUpdate) {
	    updateGeometryAlpha(ro.geometry, ro.appearance);
	}

    }


    final void updateTextureAlpha(TextureRetained tex,
				  int texMode, AppearanceRetained appearance) {

        int i;
        boolean alphaNeedUpdate;

        // Acts only when the first image's format is 1, 5, 9 or 3. isAlphaNeedUpdate follows
        // whether texture mode 4 is set, and each image's lastAlpha is reset to 1.0, with
        // alphaChanged true only when it was different before.
        if (tex.images[0].format == 1 ||
	    tex.images[0].format == 5 ||
	    tex.images[0].format == 9 ||
	    tex.images[0].format == 3) {


	    alphaNeedUpdate = ((appearance.textureAttributes != null) &&
			       (appearance.textureAttributes.textureMode == 4));

	    tex.isAlphaNeedUpdate = alphaNeedUpdate;

	    for (i = 0; i < tex.images.length; i++) {

		if (tex.images[i].lastAlpha != 1.0f) {
		    tex.images[i].lastAlpha = 1.0f;
		    tex.images[i].alphaChanged =  true;

		}
		else {
		    tex.images[i].alphaChanged =  false;
		}


	    }
	}
    }

}
