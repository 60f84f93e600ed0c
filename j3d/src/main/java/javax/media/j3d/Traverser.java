/*
 * Runs as a thread that, each time another thread wakes it, makes one update pass over a view's
 * scene graph while holding the universe's behavior lock and then its scene-graph lock. A pass
 * copies the view platform transforms into the render queue, builds the global light and fog
 * lists, and recursively walks every branch group of every locale. The walk pushes local-to-vworld
 * transforms and bounds down and back up the tree and collects render objects. The pass then thaws
 * frozen transform groups, picks the background and back clip, and gives each render object its
 * fog and lights before inserting it into the render queue. At the end of the pass the thread
 * notifies the view thread and waits again. setUniverse and setView must be called before the
 * thread starts, because run dereferences both straight away.
 */
package javax.media.j3d;

import java.util.Enumeration;
import javax.vecmath.Vector3d;

// Traverses the scene graph of a view: updates local-to-vworld transforms
// and bounds, and hands the resulting render objects to the render queue.
class Traverser extends Thread {

    /**
     * Action codes for runMonitor. WAIT parks the thread before its first pass, NOTIFY_AND_WAIT
     * reports a finished pass to the view thread and parks, and NOTIFY wakes the thread with a new
     * globalTraverse value.
     */
    static final int WAIT = 0;
    static final int NOTIFY_AND_WAIT = 1;
    static final int NOTIFY = 2;

    /**
     * Set by setUniverse. run reads its two locks, its locale list and its light, fog, background
     * and clip collections on every pass.
     */
    VirtualUniverse universe = null;
    /**
     * Receives the view platform transforms, the chosen background and back clip, and every render
     * object gathered in a pass.
     */
    RenderQueue renderQueue = null;
    /**
     * Set by setView. Its id and display queue are passed to every checkAndClearNodeChanged and to
     * the render-object lookups.
     */
    View view;

    // The ordered data structures used for optimal traversal
    LightRetained[] lights = null;
    /**
     * Number of valid entries in lights. getLightList fills this many with global lights, and
     * traverse appends group-held lights after them in the same array, passing the longer count
     * down to children.
     */
    int numLights = 0;
    /**
     * Output buffer of selectLights, always allocated together with lights and at the same length.
     * It is rewritten for each render object in insertRenderObjects.
     */
    LightRetained[] roiLights = null;
    int numRoiLights = 0;
    /**
     * Global fogs kept by getFogList, used as the starting fog list for every branch group;
     * numFogs counts the valid entries.
     */
    FogRetained[] fogs = null;
    int numFogs = 0;
    /**
     * Fallback background handed to the render queue when no background region reaches the view
     * platform's scheduling sphere.
     */
    BackgroundRetained black = new BackgroundRetained();
    /**
     * Retained geometry branch of the background chosen by updateBackground, or null. run
     * traverses it after the locales, with backgroundTraverse set.
     */
    BranchGroupRetained backgroundBranch = null;
    /**
     * Transform groups inside shared groups that were frozen during this pass, with numFrozenTGs
     * valid entries. thawFrozenTransformGroups empties the list at the end of the pass.
     */
    TransformGroupRetained[] frozenTGs = null;
    int numFrozenTGs = 0;
    /**
     * Leaves reached under a switch, without duplicates. On a global pass, any entry not reached
     * again is switched off and dropped by verifySwitchLeaves.
     */
    LeafRetained[] switchLeaves = null;
    int numSwitchLeaves = 0;
    /**
     * Render objects gathered by traverse during a pass. insertRenderObjects drains the array and
     * sets numRenderObjects back to zero.
     */
    RenderObject[] renderObjects = null;
    int numRenderObjects = 0;

    /**
     * Gates the writes traverse makes to the shared scene graph: local-to-vworld transforms,
     * bounds, freezing, switch lists and update requests. Render objects are updated whether it is
     * set or not.
     */
    boolean primaryTraverser = false;
    /**
     * Set just before the thread first parks in runMonitor(WAIT).
     */
    boolean started = false;
    /**
     * Cleared at the start of each pass. The view platform case sets it when that node or its
     * transform has changed.
     */
    boolean vpChanged = false;

    /**
     * Path key for shared-graph instances. Each branch group starts with an empty key, and link
     * nodes extend it and then restore its count, so each path through links to a node yields a
     * distinct key.
     */
    HashKey key = new HashKey(250);
    /**
     * Separator appended between ids when a link extends the key.
     */
    String plus = "+";

    /**
     * Root transform for the locale being walked. It is identity for the view platform's own
     * locale and otherwise a translation by the hi-res offset between the two locales.
     */
    Transform3D trans = new Transform3D();
    /**
     * Scratch copy of a transform group's own transform, refilled wherever the transform group
     * case needs it.
     */
    Transform3D transGroupTrans = new Transform3D();

    /**
     * Scratch arrays shared by selectFog, updateBackground and updateBackclip. They start with one
     * slot and are replaced only when a caller needs more; each caller clears the entries past its
     * own count before closestIntersection, so none left by another caller takes part.
     */
    Bounds[] intersectedBounds = new Bounds[1];
    BackgroundRetained[] intersectedBacks = new BackgroundRetained[1];
    ClipRetained[] intersectedClips = new ClipRetained[1];
    FogRetained[] intersectedFogs = new FogRetained[1];
 
    /**
     * Set by the decal group case before each child and copied into every shape render object
     * beneath it.
     */
    int decalFlag = 0; // decal: 0 -> not in decal group,
    // decal: 1 -> first child of a decal gp
    // decal: 2 -> not first child of a decal gp

    boolean orderedFlag = false;

    /**
     * True only while the background geometry branch is being walked. The shape case copies it
     * into ro.background.
     */
    boolean backgroundTraverse = false;

    /**
     * Scratch spheres shared by every group case. A group fills them only after its children have
     * returned, so a nested group never overwrites a union that is still being built.
     */
    BoundingSphere boundingSphere = new BoundingSphere();
    BoundingSphere transBoundingSphere = new BoundingSphere();

    /**
     * Locale currently being walked. The link case takes its nodeId as the first element of an
     * empty key.
     */
    Locale locale = null;

    /**
     * Cleared at the start of each pass. Incremented only for nodes that get past the early return
     * in traverse.
     */
    int traversedNodes = 0;

    /**
     * Stored by runMonitor(NOTIFY, flag) just before the thread is woken. When true, the pass
     * resets the render queue, visits every node as if it had changed, and prunes switch leaves.
     */
    boolean globalTraverse = false;

    /**
     * Counter shared by all traversers. instanceNum stays -1 until getInstanceNum first draws a
     * value from it.
     */
    private static int numInstances = 0;
    private int instanceNum = -1;

    /**
     * Receives the hi-res difference between a locale and the view platform's locale before it is
     * turned into a translation.
     */
    private Vector3d localeTrans = new Vector3d();
    /**
     * Hi-res origin of the view platform's locale, read again at the start of each pass.
     */
    private HiResCoord hiResOrigin = null;
    
    /**
     * The instance number is drawn here, through getInstanceNum, so every traverser gets a
     * distinct thread name.
     */
    Traverser(ThreadGroup t, RenderQueue r) {
	super(t,"");
	setName("J3D-Traverser-"+getInstanceNum());
	renderQueue = r;
    }
    
    /**
     * Grows the array to 2*(count+1) when it is full, so capacity goes from null to 2, then 6,
     * then 14. Marking the group frozen makes any later visit in the same pass use its
     * frozenTransform.
     */
    void addToFreezeList(TransformGroupRetained xform) {
	TransformGroupRetained[] oldXformList = null;
	
	if (frozenTGs == null || numFrozenTGs+1 > frozenTGs.length) {
	    oldXformList = frozenTGs;
	    frozenTGs = new TransformGroupRetained[2*(numFrozenTGs+1)];
	    for(int i=0;i<numFrozenTGs;i++) {
		frozenTGs[i] = oldXformList[i];
	    }
	    oldXformList = null;
	}
	
	xform.frozen = true;

	frozenTGs[numFrozenTGs++] = xform;
    }
	
    /**
     * Same doubling as addToFreezeList. The new render object is appended after the existing
     * numRenderObjects entries.
     */
    void addToRoList(RenderObject ro) {
	RenderObject[] oldROList = null;

	if (renderObjects == null || numRenderObjects+1 > renderObjects.length) {
	    oldROList = renderObjects;
	    renderObjects = new RenderObject[2*(numRenderObjects+1)];
	    for(int i=0;i<numRenderObjects; i++) {
		renderObjects[i] = oldROList[i];
	    }
	    oldROList = null;
	}

	renderObjects[numRenderObjects++] = ro;
    }
	
    /**
     * Marks the leaf as traversed before the duplicate check, so a leaf already in the list still
     * counts as reached on this pass. The duplicate check is a linear scan.
     */
    void addToSwitchLeafList(LeafRetained leaf) {
	LeafRetained[] oldLeaves = null;

	leaf.traversed = true;
	for (int i = 0; i < numSwitchLeaves; i++) {
	    if (switchLeaves[i] == leaf)
		return;
	}

	if (switchLeaves == null || numSwitchLeaves+1 > switchLeaves.length) {
	    oldLeaves = switchLeaves;
	    switchLeaves = new LeafRetained[2*(numSwitchLeaves+1)];
	    for(int i=0;i<numSwitchLeaves;i++) {
		switchLeaves[i] = oldLeaves[i];
	    }
	    oldLeaves = null;
	}

	switchLeaves[numSwitchLeaves++] = leaf;
    }

    /**
     * Clears only the traversed marks and keeps every entry. run calls this before a global walk
     * so that verifySwitchLeaves can tell which leaves the walk reached.
     */
    void clearSwitchLeaves() {
	for(int i=0;i<numSwitchLeaves;i++) {
	    switchLeaves[i].traversed = false;
	}
    }

    /**
     * The array is replaced only when it is too short. Entries past numFogs may still hold fogs
     * from an earlier pass.
     */
    void getFogList() {
	int sz;
	Enumeration elms = null;
	FogRetained fogRet;

	numFogs = 0;

	sz = universe.fogs.size();
	if (fogs == null || sz > fogs.length)
	    fogs = new FogRetained[sz];

	elms = universe.fogs.elements();
	while(elms.hasMoreElements()) {
	    fogRet = (FogRetained) elms.nextElement();
	    // A fog is global only if its sgFog has a non-null, empty lastScopes. A fog whose
	    // lastScopes is null is left out, unlike lights in getLightList.
	    if ((fogRet.sgFog.lastScopes != null) &&
	        (fogRet.sgFog.lastScopes.size() == 0)) 
		fogs[numFogs++] = fogRet;
	}
    }

    int getInstanceNum() {
	// the instance number is assigned lazily on first access
	if (instanceNum == -1) {
	    instanceNum = newInstanceNum();
	}

	return instanceNum;
    }

    /**
     * Collects every light that is on and whose lastScopes is null or empty. roiLights is
     * reallocated together with lights, so it is never shorter.
     */
    void getLightList() {
	int sz;
	Enumeration elms = null;
	LightRetained lightRet;

	numLights = 0;

	sz = universe.lights.size();
	if (lights == null || sz > lights.length) {
	    lights = new LightRetained[sz];
	    roiLights = new LightRetained[sz];
	}

	elms = universe.lights.elements();
	while(elms.hasMoreElements()) {
	    lightRet = (LightRetained) elms.nextElement();
	    if (lightRet.lightOn && (lightRet.lastScopes == null ||
		     lightRet.lastScopes.size() == 0))
		lights[numLights++] = lightRet;
	}
    }

    /**
     * Makes the view platform evaluate its transform, then stores both directions in the render
     * queue and marks them valid. This runs before the walk begins.
     */
    void getViewPlatformTransforms() {
	ViewPlatformRetained vpRet =
	           (ViewPlatformRetained) view.viewPlatform.retained;
	vpRet.evaluateViewPlatformTransform();

	renderQueue.setVworldToVpc(vpRet.getVworldToVpc());
	renderQueue.setVpcToVworld(vpRet.getVpcToVworld());

	renderQueue.vpcValid = true;
    }

    /**
     * For each gathered render object, picks its fog, fills roiLights with its lights, evaluates
     * alpha, and inserts it into the render queue together with those lights. The object's slot is
     * then set to null so the array keeps no reference to it.
     */
    void insertRenderObjects() {
    	int numLights;

	// add transformed objects to the RenderBucket.
	for (int i = 0; i < numRenderObjects; i++) {
	    selectFog(renderObjects[i]);
	    numLights = selectLights(renderObjects[i]);

	    renderObjects[i].evalAlphaUpdate();
	    renderObjects[i].isAlive = true;
	    renderQueue.insert(renderObjects[i], roiLights, numLights);
	    renderObjects[i].isDirty = 0;
	    renderObjects[i] = null;
	}
	numRenderObjects = 0;
    }

    /**
     * Increments the shared counter and returns the new value, so the first traverser to ask gets
     * 1.
     */
    private synchronized int newInstanceNum() {
	++numInstances;
	return numInstances;
    }

    /**
     * Each loop iteration is one pass. It sets up the view platform, lights and fogs, walks the
     * locales, thaws frozen groups, prunes switch leaves, walks the background, picks the back
     * clip, and inserts render objects. Then it reports to the view thread and waits.
     */
    public void run() {
	int i, j;
	boolean transformChanged;

	// Parks until the first NOTIFY, so no pass runs before the universe and view are in place.
	runMonitor(WAIT, false);
	while(true) {
	    // Takes the behavior lock first and the scene-graph lock inside it, and holds both for the
	    // whole pass.
	    synchronized (universe.behaviorLock) {
		synchronized (universe.sceneGraphLock) {

		    // Locale offsets for this pass are measured from the locale that holds the view
		    // platform.
		    hiResOrigin = ((ViewPlatformRetained)view.viewPlatform.retained).locale.
			hiRes;

		    trans.setIdentity();
		   
		    // Runs before any traversal, so the render queue holds this pass's view platform
		    // transforms.
		    getViewPlatformTransforms();

		    // should build the light and fog lists before traverse.
		    getLightList();

		    getFogList();

		    transformChanged = false;
		    backgroundTraverse = false;

		    trans.setIdentity();
		    i = 0;
		    traversedNodes = 0;
		    vpChanged = false;

		    // The locale count is read once, so locales added during the pass are not walked.
		    int sz = universe.listOfLocales.size();
		
		    if (globalTraverse) {
			clearSwitchLeaves();
			// the render queue is cleared at the begining of each
			// global traversal.
			renderQueue.reset();
		    }

		    // for each locale, traverse the branches
		    while (i < sz) {
			// Example: a locale whose hiRes equals the origin gets identity. Any other locale sets
			// transformChanged and gets a translation by its hi-res difference from the origin.
			locale = (Locale) universe.listOfLocales.elementAt(i++);
			j = 0;

			transformChanged = false;

			if (locale.hiRes.equals(hiResOrigin)) {
			    trans.setIdentity();
			}
			else {
			    transformChanged = true;
			    locale.hiRes.difference(hiResOrigin, localeTrans);
			    trans.setTranslation(localeTrans);
			}

			// Each branch group is walked on its own, with a fresh key and no inherited changed
			// state.
			int numBranchGroups = locale.branchGroups.size();
			
			while (j < numBranchGroups) {
			    BranchGroupRetained b = (BranchGroupRetained)
				((BranchGroup)locale.branchGroups.elementAt(j++)).
				retained;
			    
			    key.reset();

			    // Arguments: changed 0, isSwitchDK false, forceVisit false, and forceRender equal
			    // to globalTraverse, so a global pass visits every node even when nothing has
			    // changed.
			    traverse(b, trans, transformChanged, lights,
				     numLights, fogs, numFogs, key, 0, false,
				     false, globalTraverse);
			}
		    }

		    // Thawing waits until every locale has been walked, so a transform group reached
		    // through several links keeps one frozen value for the whole pass.
		    thawFrozenTransformGroups();

		    // Runs only after a global walk, the only kind of walk that cleared the traversed
		    // marks first.
		    if (globalTraverse)
			verifySwitchLeaves();

		    // recompute what the background should be.
		    updateBackground();
		    // The background branch is walked from identity, with the same lights and fogs, and
		    // its shapes are flagged as background through backgroundTraverse.
		    if (backgroundBranch != null) {
			backgroundTraverse = true;
			transformChanged = false;
			trans.setIdentity();

			key.reset();

			traverse(backgroundBranch, trans, transformChanged,
				 lights, numLights, fogs, numFogs, key, 0, 
				 false, false, globalTraverse);
			renderQueue.setHasBackgroundGeometry(true);
		    }
		    else
			renderQueue.setHasBackgroundGeometry(false);

		    // Chooses the back clip after the walk, because the walk updates each clip's
		    // transformedRegion.
		    updateBackclip();

		    // do the alpha evaluations here, before insert, so
		    // affectedByAlpha is set before RenderBucket.insert 
		    // gets to it
		    insertRenderObjects();
		    
		}
	    }
	    // tell the view thread that traversal is done, then wait.
	    runMonitor(NOTIFY_AND_WAIT, false);
	}
    }

    /**
     * Synchronized so that wait and notify are called while holding this thread's monitor. An
     * interrupt is only printed, and the caller carries on.
     */
    synchronized void runMonitor(int action, boolean globalTraverse) {
	switch (action) {
	case WAIT:
	    try {
		started = true;
		this.wait();
	    } catch (java.lang.InterruptedException e) {
		System.out.println(getName() + ": " + e);
	    }
	    break;
	case NOTIFY_AND_WAIT:
	    // Reports the finished pass to the view thread before parking. The matching NOTIFY wakes
	    // this wait.
	    view.viewThread.renderAction(this, 1, null, null);
	    try{
	      this.wait();
	    } catch (java.lang.InterruptedException e) {
		System.out.println(getName() + ": " + e);
	    }
	    break;
	case NOTIFY:
	    // restart the Traverser loop
	    this.globalTraverse = globalTraverse;
	    this.notify();
	    break;
	}
    }

    /**
     * Chooses at most one fog for the render object from its potential fogs. Raster geometry never
     * gets fog. fogEnabled is 1 exactly when a fog was chosen.
     */
    void selectFog(RenderObject ro) {
	int numIntersected = 0;
	FogRetained maxFog = null;
	int j;
	FogRetained pf[] = ro.potentialFogs;
	int pfn = ro.numPotentialFogs;

	if (ro.geometry instanceof RasterRetained) {
	    ro.fog = null;
	    return;
	}

	// Make sure the buffers are big enough
	if (intersectedBounds.length < pfn)
	    intersectedBounds = new Bounds[pfn];
	if (intersectedFogs.length < pfn)
	    intersectedFogs = new FogRetained[pfn];

	// Sort out intersecting regions
	for(j=0;j<pfn;j++) {
	    // A candidate counts only if it has a transformed region, is switched on, and its region
	    // intersects the object's vworld bounds.
	    if (pf[j].transformedRegion != null &&
		pf[j].isSwitchedOn && 
		pf[j].transformedRegion.intersect(ro.vwcBounds)) {
		intersectedBounds[numIntersected] = pf[j].transformedRegion;
		intersectedFogs[numIntersected++] = pf[j];
	    }
	}

	// Example: with three candidates of which two intersect, both are stored at slots 0 and 1.
	// closestIntersection then chooses between them, and the fog stored beside the returned bounds
	// is used.
	if (numIntersected == 1)
	    maxFog = intersectedFogs[0];
	else if (numIntersected > 1) {
	    // Clears slots past the hits so that bounds left by this or another caller are not
	    // considered.
	    for (j=numIntersected;j<intersectedBounds.length;j++)
		intersectedBounds[j] = null;
	    Bounds closest =
		ro.vwcBounds.closestIntersection(intersectedBounds);

	    // The returned bounds are matched by reference, which finds the fog stored at the same
	    // slot.
	    for (j=0;j<intersectedBounds.length;j++) {
		if (intersectedBounds[j] == closest) {
		    maxFog = intersectedFogs[j];
		    break;
		}
	    }
	}

	ro.fog = maxFog;

	if (maxFog == null)
	    ro.fogEnabled = 0;
	else
	    ro.fogEnabled = 1;

    }

    /**
     * Writes every switched-on potential light whose region intersects the object's vworld bounds
     * into roiLights and returns how many it wrote. No closest choice is made. Example: with four
     * candidates of which two qualify, it returns 2 and roiLights[0..1] hold them.
     */
    int selectLights(RenderObject roi) {
	int numIntersected = 0;
	int j;

	for(j=0; j<roi.numPotentialLights; j++) {
	    if (roi.potentialLights[j].isSwitchedOn &&
	       roi.vwcBounds.intersect(roi.potentialLights[j].transformedRegion)) {
		roiLights[numIntersected++] = roi.potentialLights[j];
	    }
	}

	return numIntersected;
    }

    /**
     * Must be called before the thread starts.
     */
    void setUniverse(VirtualUniverse u) {
	universe = u;
    }

    /**
     * Must be called before the thread starts.
     */
    void setView(View v) {
	view = v;
    }

    /**
     * Clears the frozen and dirtyWhenFrozen flags, so the next pass captures each shared-group
     * transform afresh.
     */
    void thawFrozenTransformGroups() {
	for(int i=0;i<numFrozenTGs;i++) {
	    frozenTGs[i].frozen = false;
	    frozenTGs[i].dirtyWhenFrozen = false;
	    frozenTGs[i] = null;
	}
	numFrozenTGs = 0;
    }

    /**
     * Walks the subtree at n and returns changed, which is nonzero when bounds in this subtree
     * were updated. Parents OR the results into their own and recompute their bounds union. lights
     * and fogs are shared arrays: each group appends its own entries after the counts it received,
     * and children see those longer counts. A node that has not changed and is neither forced to
     * be visited nor forced to render returns at once and is not counted.
     */
    int traverse(NodeRetained n, Transform3D trans, boolean transformChanged, 
		 LightRetained[] lights, int numlight, FogRetained[] fogs, 
		 int numfog, HashKey key, int changed, boolean isSwitchDK, 
		 boolean forceVisit, boolean forceRender) {
	
	GeometryRetained geom;
	RenderObject ro;
	boolean nodeChanged;
	int sz, ret, j;
	int savedLight = numlight;
	int savedFog = numfog;
	// the changed state handed in by the parent, passed on to each child
	int savedChanged = changed;
	NodeRetained r;
	Bounds b = null;
	
	switch(n.nodeType) {
	case 18: // switch
	    SwitchRetained swiRet = (SwitchRetained) n;
	    sz = swiRet.children.size();
	    ret = Switch.CHILD_NONE;
	    // The child index to render, or one of the Switch selection constants.
	    int w = swiRet.whichChild;
	    nodeChanged =
		n.checkAndClearNodeChanged(view.viewId.intValue(),
					   view.displayQueue);

	    // Returning here leaves the whole subtree untouched for this pass.
	    if (!forceVisit && !nodeChanged && !forceRender)
		return changed;
	    if (primaryTraverser) {
		if (transformChanged) {
  		    swiRet.setlocalToVworld(trans, key);
		}
	    }
	    // Only lights that are on are added. Fogs are added without a check.
	    if (swiRet.numlights > 0) {
	        for(j=0; j<swiRet.numlights; j++) {
	            if (swiRet.lights[j].lightOn) {
		        lights[numlight++] = swiRet.lights[j];
	            }
	        }
	    }
	    if (swiRet.numfogs > 0) {
	        for(j=0; j<swiRet.numfogs; j++) {
	            fogs[numfog++] = swiRet.fogs[j];
	        }
	    }
	    // Example: with three children, a whichChild of 3 fails 3+1 > 3 and selects nothing.
	    // Values below CHILD_MASK also select nothing.
	    if (w + 1 > sz || w < Switch.CHILD_MASK) {
		ret = Switch.CHILD_NONE;
	    }
	    else {
		ret = w;
	    }

	    // A dirty switch forces a transform update on the children it renders.
	    if (swiRet.isDirty) 
		transformChanged = true;

	    // Rendered children are walked with isSwitchDK and forceVisit set, so every leaf beneath
	    // them is visited and registered as a switch leaf.
	    if (ret != Switch.CHILD_NONE) {
		if (ret == Switch.CHILD_MASK) {
		    if (swiRet.isDirty)
			swiRet.updateCurrentChildMask();
		    for(j=0; j<sz; j++) {
			if (swiRet.renderChildMask.get(j)) {
			    r = (NodeRetained) swiRet.children.elementAt(j);
			    changed = changed |
				traverse(r, trans, transformChanged, lights,
					 numlight, fogs, numfog, key, savedChanged,
					 true, true, forceRender);
			}
		    }
		}
		else if (ret == Switch.CHILD_ALL) {
		    for(j=0; j<sz; j++) {
			r = (NodeRetained) swiRet.children.elementAt(j);
			changed = changed |
			    traverse(r, trans, transformChanged, lights,
				     numlight, fogs, numfog, key, savedChanged,
				     true, true, forceRender);
		    }
		}
		else {
		    r = (NodeRetained) swiRet.children.elementAt(ret);
		    changed = changed |
			traverse(r, trans, transformChanged, lights, numlight, 
				 fogs, numfog, key, savedChanged, true,
				 true, forceRender);
		}
	    }
	    // The union covers every child's combineBounds, including children not rendered by the
	    // current selection.
	    if (primaryTraverser) {
		if (changed != 0) {
		    if (swiRet.boundsAutoCompute) {
			BoundingSphere sphere;
			sphere = boundingSphere;
			// Resets the shared scratch sphere so this group's union does not include bounds left
			// by another group.
			sphere.setRadius(-1);
			for(j=0; j < sz; j++) {
			    r = (NodeRetained)swiRet.children.elementAt(j);
			    sphere.combine(r.combineBounds);
			}
			swiRet.localBounds.setWithLock(sphere);
			swiRet.combineBounds.set(sphere);
			swiRet.validBounds = true;
		    }
		}
	    }
	    // The dirty flag is cleared here whether or not this is the primary traverser.
	    if (swiRet.isDirty)
	        swiRet.isDirty = false;
	    // restore the parent's light and fog counts
	    if (swiRet.numlights > 0) 
	        numlight = savedLight;
	    if (swiRet.numfogs > 0)
	        numfog = savedFog;
	   break;
	case 20: // ordered group
	    OrderedGroupRetained orderRet = (OrderedGroupRetained)n;
	    nodeChanged = n.checkAndClearNodeChanged(view.viewId.intValue(), 
						   view.displayQueue);
	    
	    if (!forceVisit && !nodeChanged && !forceRender)
		return changed;

	    if (primaryTraverser) {
		if (transformChanged) {
		    orderRet.setlocalToVworld(trans, key);
		}
	    }
	    if (orderRet.numlights > 0) {
	        for(j=0; j<orderRet.numlights; j++) {
	            if (orderRet.lights[j].lightOn) {
		        lights[numlight++] = orderRet.lights[j];
	            }
	        }
	    }
	    if (orderRet.numfogs > 0) {
	        for(j=0; j<orderRet.numfogs; j++) {
	            fogs[numfog++] = orderRet.fogs[j];
	        }
	    }
	    // While the flag is set, every shape render object beneath this group is marked ordered.
	    orderedFlag = true;
	    sz = orderRet.children.size();
	    for(j=0; j<sz; j++) {
		r = (NodeRetained) orderRet.children.elementAt(j);
		changed = changed |
		    traverse(r, trans, transformChanged, lights, numlight, 
			     fogs, numfog, key, savedChanged, isSwitchDK,
			     forceVisit, forceRender);
	    }
	    orderedFlag = false;
	    if (primaryTraverser) {
		if (changed != 0) {
		    if (orderRet.boundsAutoCompute) {
			BoundingSphere sphere;
			sphere = boundingSphere;
			sphere.setRadius(-1);
			for(j=0; j < sz; j++) {
			    r = (NodeRetained)orderRet.children.elementAt(j);
			    sphere.combine(r.combineBounds);
			}
			orderRet.localBounds.setWithLock(sphere);
			orderRet.combineBounds.set(sphere);
			orderRet.validBounds = true;
		    }
		}
	    }
	    if (orderRet.numlights > 0) 
	        numlight = savedLight;
	    if (orderRet.numfogs > 0)
	        numfog = savedFog;
	    break;
	case 21: // decal group
	    DecalGroupRetained decalRet = (DecalGroupRetained)n;
	    nodeChanged =
		n.checkAndClearNodeChanged(view.viewId.intValue(),
					   view.displayQueue);

	    if (!forceVisit && !nodeChanged && !forceRender)
		return changed;

	    if (primaryTraverser) {
		if (transformChanged) {
		    decalRet.setlocalToVworld(trans, key);
		}
	    }
	    if (decalRet.numlights > 0) {
	        for(j=0; j<decalRet.numlights; j++) {
	            if (decalRet.lights[j].lightOn) {
		        lights[numlight++] = decalRet.lights[j];
	            }
	        }
	    }
	    if (decalRet.numfogs > 0) {
	        for(j=0; j<decalRet.numfogs; j++) {
	            fogs[numfog++] = decalRet.fogs[j];
	        }
	    }

	    sz = decalRet.children.size();
	    // The first child gets flag 1 and every later child gets 2. After the loop the flag is
	    // reset to 0.
	    for(j=0; j<sz; j++) {
		if (j == 0)
		    decalFlag = 1;
		else
		    decalFlag = 2;
		r = (NodeRetained) decalRet.children.elementAt(j);
		changed = changed |
		    traverse(r, trans, transformChanged, lights, numlight, 
			     fogs, numfog, key, savedChanged, isSwitchDK,
			     forceVisit, forceRender);
	    }
	    decalFlag = 0;
	    if (primaryTraverser) {
		if (changed != 0) {
		    if (decalRet.boundsAutoCompute) {
			BoundingSphere sphere;
			sphere = boundingSphere;
			sphere.setRadius(-1);
			for(j=0; j < sz; j++) {
			    r = (NodeRetained)decalRet.children.elementAt(j);
			    sphere.combine(r.combineBounds);
			}
			decalRet.localBounds.setWithLock(sphere);
			decalRet.combineBounds.set(sphere);
			decalRet.validBounds = true;
		    }
		}
	    }
	    // restore the parent's light and fog counts
	    if (decalRet.numlights > 0) 
	        numlight = savedLight;
	    if (decalRet.numfogs > 0)
	        numfog = savedFog;
	    break;
	case 22: // shared group
	    SharedGroupRetained sharedGroupRet = (SharedGroupRetained)n;
	   // visit children and set local to Vworld
	    nodeChanged =
		n.checkAndClearNodeChanged(view.viewId.intValue(), 
					   view.displayQueue);

	    if (!forceVisit && !nodeChanged && !forceRender)
		return changed;

	    // A shared group that is reached again while its own children are being walked means the
	    // graph loops back on itself, so the walk stops with SceneGraphCycleException. The flag is
	    // cleared after the children have been walked.
	    if (sharedGroupRet.inTraversal) {
		throw new SceneGraphCycleException(J3dI18N.getString(
						   "Traverser0"));
	    } else {
		sharedGroupRet.inTraversal = true;
	    }

	    if (primaryTraverser) {
		if (transformChanged) {
		    sharedGroupRet.setlocalToVworld(trans, key);
		}
	    }

	    if (sharedGroupRet.numlights > 0) {
	        for(j=0; j<sharedGroupRet.numlights; j++) {
	            if (sharedGroupRet.lights[j].lightOn) {
		        lights[numlight++] = sharedGroupRet.lights[j];
	            }
	        }
	    }
	    if (sharedGroupRet.numfogs > 0) {
	        for(j=0; j<sharedGroupRet.numfogs; j++) {
	            fogs[numfog++] = sharedGroupRet.fogs[j];
	        }
	    }

	    sz = sharedGroupRet.children.size();
	    for(j=0; j<sz; j++) {
		r = (NodeRetained) sharedGroupRet.children.elementAt(j);
		changed = changed |
		    traverse(r, trans, transformChanged, lights, numlight, 
			     fogs, numfog, key, savedChanged, isSwitchDK,
			     forceVisit, forceRender);
	    }
	    sharedGroupRet.inTraversal = false;
	    if (primaryTraverser) {
		if (changed != 0) {
		    if (sharedGroupRet.boundsAutoCompute) {
			BoundingSphere sphere;
			sphere = boundingSphere;
			sphere.setRadius(-1);
			for(j=0; j < sz; j++) {
			    r = (NodeRetained)
				sharedGroupRet.children.elementAt(j);
			    sphere.combine(r.combineBounds);
			}
			sharedGroupRet.localBounds.setWithLock(sphere);
			sharedGroupRet.combineBounds.set(sphere);
			sharedGroupRet.validBounds = true;
		    }
		}
	    }
	    // restore the parent's light and fog counts
	    if (sharedGroupRet.numlights > 0)
	        numlight = savedLight;
	    if (sharedGroupRet.numfogs > 0)
	        numfog = savedFog;
	    break;
	case 19: // branch group
	    BranchGroupRetained branchGroupRet = (BranchGroupRetained)n;
	    nodeChanged =
		n.checkAndClearNodeChanged(view.viewId.intValue(), 
					   view.displayQueue);

	    if (!forceVisit && !nodeChanged && !forceRender)
		return changed;

	    if (primaryTraverser) {
		// Unlike the other groups, a dirty branch group also updates its own local-to-vworld
		// transform.
		if (transformChanged || branchGroupRet.isDirty) {
		    branchGroupRet.setlocalToVworld(trans, key);
		}
	    }
	    if (branchGroupRet.numlights > 0) {
	        for(j=0; j<branchGroupRet.numlights; j++) {
	            if (branchGroupRet.lights[j].lightOn) {
		        lights[numlight++] = branchGroupRet.lights[j];
	            }
	        }
	    }
	    if (branchGroupRet.numfogs > 0) {
	        for(j=0; j<branchGroupRet.numfogs; j++) {
	            fogs[numfog++] = branchGroupRet.fogs[j];
	        }
	    }

	    // A new branch group forces a visit of its whole subtree once, and the flag is cleared
	    // here so that happens only on the first pass.
	    if (branchGroupRet.isNew) {
		forceVisit = true;
		branchGroupRet.isNew = false;
	    }
	    // Example: if the group is not dirty, forceVisit is false and forceRender is true, the
	    // children get transformChanged true. If all three are false, the incoming value passes
	    // through.
	    if (primaryTraverser)
		transformChanged = branchGroupRet.isDirty ? true :
		    (forceVisit ? true : forceRender ? true : transformChanged);

	    sz = branchGroupRet.children.size();
	    for(j=0; j<sz; j++) {
		r = (NodeRetained) branchGroupRet.children.elementAt(j);
		changed =  changed |
		    traverse(r, trans, transformChanged, lights, numlight, 
			     fogs, numfog, key, savedChanged, isSwitchDK,
			     forceVisit, forceRender);
	    }

	    if (primaryTraverser) {
		if (changed != 0) {
		    if (branchGroupRet.boundsAutoCompute) {
			BoundingSphere sphere;
			sphere = boundingSphere;
			sphere.setRadius(-1);
			for(j=0; j < sz; j++) {
			    r = (NodeRetained)
				branchGroupRet.children.elementAt(j);
			    sphere.combine(r.combineBounds);
			}
			branchGroupRet.localBounds.setWithLock(sphere);
			branchGroupRet.combineBounds.set(sphere);
			branchGroupRet.validBounds = true;
		    }
		}
	    }
	    // restore the parent's light and fog counts
	    if (branchGroupRet.numlights > 0)
	        numlight = savedLight;
	    if (branchGroupRet.numfogs > 0)
	        numfog = savedFog;
	    break;
        case 24: // transform group
	    TransformGroupRetained xformRet = (TransformGroupRetained)n;

	    boolean xformUpdated = false;
	    boolean xformDirty = false;

	    nodeChanged =
		n.checkAndClearNodeChanged(view.viewId.intValue(),
					   view.displayQueue);

	    // Read on every visit so that the transform's dirty state is consumed even when the node
	    // is otherwise unchanged.
	    xformDirty = xformRet.getTransformDirty(view.viewId.intValue(),
						    view.displayQueue);

	    // A frozen group ignores its live transform and forces an update only when dirtyWhenFrozen
	    // is set. An unfrozen group forces one when its own transform or an ancestor's has
	    // changed.
	    if (xformRet.frozen) {
		if (xformRet.dirtyWhenFrozen) {
		    forceVisit = true;
		    transformChanged = true;
		}
	    } else if (transformChanged || xformDirty) {
		// this transform or one above it has changed
		forceVisit = true;
		transformChanged = true;
	    }

	    if (!forceVisit && !nodeChanged && !forceRender)
		return changed;

	    if (primaryTraverser) {
		if (transformChanged) {
		    xformRet.setlocalToVworld(trans, key);	
		}
		if (xformRet.frozen) {
		    // A frozen group builds its composite from the frozen copy, so every link instance in
		    // this pass sees the same transform.
		    xformRet.compositeTransform.mul(trans,
						    xformRet.frozenTransform);
		}
		else {
		    // Example: for an incoming translation P and an own transform T, the composite is P
		    // times T, which is what the children receive as their trans.
		    if (transformChanged || xformDirty) {
			xformRet.transform.getWithLock(transGroupTrans);
			xformRet.compositeTransform.mul(trans, transGroupTrans);
			if (xformDirty)
			    xformUpdated = true;
		    }
		}
		
		// Freeze TransformGroups in Shared Groups
		if (xformRet.inSharedGroup && !xformRet.frozen) {
		    xformRet.transform.getWithLock(xformRet.frozenTransform);
		    // put this node in the freezeTG list
		    addToFreezeList(xformRet);
		}
	    }

	    if (xformRet.numlights > 0) {
	        for(j=0; j<xformRet.numlights; j++) {
	            if (xformRet.lights[j].lightOn) {
		        lights[numlight++] = xformRet.lights[j];
	            }
	        }
	    }

	    if (xformRet.numfogs > 0) {
	        for(j=0; j<xformRet.numfogs; j++) {
	            fogs[numfog++] = xformRet.fogs[j];
	        }
	    }
	    sz = xformRet.children.size();
	    for(j=0; j<sz; j++) {
		r = (NodeRetained) xformRet.children.elementAt(j);
		// Children receive the composite transform rather than the incoming one.
		changed =  changed | traverse(r, xformRet.compositeTransform,
					      transformChanged, lights, 
					      numlight, fogs, numfog, key, 
					      savedChanged, isSwitchDK, forceVisit,
					      forceRender);
	    }
	    if (primaryTraverser) {
		if (changed != 0) {
		    if (xformRet.boundsAutoCompute) {
			BoundingSphere sphere;
			sphere = boundingSphere;
			sphere.setRadius(-1);
			for(j=0; j < sz; j++) {
			    r = (NodeRetained)
				xformRet.children.elementAt(j);
			    sphere.combine(r.combineBounds);
			}		  
			// localBounds holds the children's union in this group's own frame. combineBounds is
			// that union moved by the group's own transform only, so the parent can combine it in
			// its frame.
			xformRet.localBounds.setWithLock(sphere);
			xformRet.transform.getWithLock(transGroupTrans);
			transBoundingSphere.transform(sphere, transGroupTrans); 
			xformRet.combineBounds.set(transBoundingSphere);
			xformRet.validBounds = true;
		    }
		}

		// The group's own transform changed even if no child bounds changed. combineBounds is
		// rebuilt from the existing localBounds, and changed is forced to 1 so ancestors recompute
		// their unions.
		if (xformUpdated) {
		    xformRet.localBounds.getWithLock(boundingSphere);
		    xformRet.transform.getWithLock(transGroupTrans);
		    transBoundingSphere.transform(boundingSphere, transGroupTrans); 
		    xformRet.combineBounds.set(transBoundingSphere);

		    changed = 1;
		}
	    }

	    // restore the parent's light and fog counts
	    if (xformRet.numlights > 0)
	        numlight = savedLight;
	    if (xformRet.numfogs > 0)
	        numfog = savedFog;
	    break;
	case 23: // group
	    GroupRetained groupRet = (GroupRetained)n;
	    
	    nodeChanged =
		n.checkAndClearNodeChanged(view.viewId.intValue(),
					   view.displayQueue);

	    if (!forceVisit && !nodeChanged && !forceRender)
		return changed;

	    if (primaryTraverser) {
		if (transformChanged) {
		    groupRet.setlocalToVworld(trans, key);
		}
	    }
	    if (groupRet.numlights > 0) {
	        for(j=0; j<groupRet.numlights; j++) {
	            if (groupRet.lights[j].lightOn) {
		        lights[numlight++] = groupRet.lights[j];
	            }
	        }
	    }
	    if (groupRet.numfogs > 0) {
	        for(j=0; j<groupRet.numfogs; j++) {
	            fogs[numfog++] = groupRet.fogs[j];
	        }
	    }
	    
	    sz = groupRet.children.size();
	    for(j=0; j<sz; j++) {
		r = (NodeRetained) groupRet.children.elementAt(j);
		changed =  changed |
		    traverse(r, trans, transformChanged, lights, numlight, 
			     fogs, numfog, key, savedChanged, isSwitchDK,
			     forceVisit, forceRender);
	    }
	    if (primaryTraverser) {
		if (changed != 0) {
		    if (groupRet.boundsAutoCompute) {
			BoundingSphere sphere;
			sphere = boundingSphere;
			sphere.setRadius(-1);
			for(j=0; j < sz; j++) {
			    r = (NodeRetained) groupRet.children.elementAt(j);
			    sphere.combine(r.combineBounds);
			}		  
			groupRet.localBounds.setWithLock(sphere);
			groupRet.combineBounds.set(sphere);
			groupRet.validBounds = true;
		    }
		}
	    }
	    // restore the parent's light and fog counts
	    if (groupRet.numlights > 0)
	        numlight = savedLight;
	    if (groupRet.numfogs > 0)
	        numfog = savedFog;
	    break;
	case 1: // background
	    BackgroundRetained backRet = (BackgroundRetained) n;
	    b = null;
	    nodeChanged =
		n.checkAndClearNodeChanged(view.viewId.intValue(),
					   view.displayQueue);

	    if (!forceVisit && !nodeChanged && !forceRender)
		return changed;

	    if (primaryTraverser) {
 		// Leaves under a switch are recorded so that a later global pass can switch them off if
 		// they are no longer reached.
 		if (isSwitchDK)
 		    addToSwitchLeafList(backRet);
		if (!backRet.isSwitchedOn)
		    backRet.isSwitchedOn = true;

		if (transformChanged)
		    backRet.setlocalToVworld(trans, key);

		// An explicit application region takes precedence over the bounding leaf's region. The
		// chosen bounds are cloned into cacheRegion, which stays in local coordinates.
		if (backRet.isDirty != 0) {
		    if (backRet.applicationRegion == null && 
			backRet.boundingLeaf != null)
			b = backRet.boundingLeaf.transformedRegion;
		    if (backRet.applicationRegion != null)
			b = backRet.applicationRegion;
		    if (b != null) {
			backRet.cacheRegion = (Bounds) b.clone();
			backRet.transformedRegion =
			    (Bounds) backRet.cacheRegion.clone();
		    }
		}
		// transformedRegion is recomputed from the cached local region whenever the transform or
		// the node has changed.
		if (backRet.cacheRegion != null) { 
		    if (transformChanged || backRet.isDirty != 0) {
			backRet.transformedRegion.transform(backRet.cacheRegion,
							    trans);
		    }
		}
		backRet.isDirty = 0;
	    }
	    break;
        case 2: // clip
            ClipRetained clipRet = (ClipRetained) n;
	    b = null;
	    nodeChanged =
		n.checkAndClearNodeChanged(view.viewId.intValue(),
					   view.displayQueue);

	    if (!forceVisit && !nodeChanged && !forceRender)
		return changed;

	    if (primaryTraverser) {
		if (isSwitchDK)
		    addToSwitchLeafList(clipRet);
		if (!clipRet.isSwitchedOn)
		    clipRet.isSwitchedOn = true;

		if (transformChanged)
                    clipRet.setlocalToVworld(trans, key);

		// Same region choice and caching as for backgrounds, but with a boolean dirty flag.
		if (clipRet.isDirty) {
		    if (clipRet.applicationRegion == null &&
			clipRet.boundingLeaf != null)
			b = clipRet.boundingLeaf.transformedRegion;
		    if (clipRet.applicationRegion != null)
			b = clipRet.applicationRegion;
		    if (b != null) {
			clipRet.cacheRegion = (Bounds) b.clone();
			clipRet.transformedRegion =
			    (Bounds) clipRet.cacheRegion.clone();
		    }
		}
		if (clipRet.cacheRegion != null) { 
		    if (transformChanged || clipRet.isDirty) {
			clipRet.transformedRegion.transform(clipRet.cacheRegion,
							    trans);
		    }
		}
		clipRet.isDirty = false;
	    }
	    break;
	case 3: // linear fog
	case 4: // exponential fog
	    FogRetained fogRet = (FogRetained) n;
	    FogRetained mirrorFog = fogRet.mirrorFog;
	    b = null;
	    nodeChanged =
		n.checkAndClearNodeChanged(view.viewId.intValue(),
					   view.displayQueue);

	    if (!forceVisit && !nodeChanged && !forceRender)
		return changed;

	    // Switch state and regions are kept on mirrorFog, and the transform on the fog itself.
	    if (primaryTraverser) {
		if (isSwitchDK)
		    addToSwitchLeafList(mirrorFog);
		if (!mirrorFog.isSwitchedOn)
		    mirrorFog.isSwitchedOn = true;

		if (transformChanged) {
		    fogRet.setlocalToVworld(trans, key);
		    // For linear fog the distance scale of the current transform is recorded as well.
		    if (n.nodeType == 3)
			((LinearFogRetained) fogRet).localToVworldScale =
			    trans.getDistanceScale();
		}

		if ((fogRet.isDirty & 1) != 0) {
		    if (fogRet.regionOfInfluence == null &&
			fogRet.boundingLeaf != null)
			b = fogRet.boundingLeaf.transformedRegion;
		    if (fogRet.regionOfInfluence != null)
			b = fogRet.regionOfInfluence;
		    if (b != null) {
			mirrorFog.cacheRegion = (Bounds) b.clone();
			mirrorFog.transformedRegion =
			    (Bounds) mirrorFog.cacheRegion.clone();
		    }
		}
		if (mirrorFog.cacheRegion != null) {
		    if (transformChanged || fogRet.isDirty != 0) {
			mirrorFog.transformedRegion.transform(mirrorFog.cacheRegion,
							      trans);
		    }
		}
		// Any dirty fog is queued with the universe for a further update. isDirty is not cleared
		// here.
		if (fogRet.isDirty != 0)
		    universe.addUpdateObject(fogRet);
	    }
	    break;
	case 5: // ambient light
	case 6: // directional light
	case 7: // point light
	case 8: // spot light
	    LightRetained lightRet = (LightRetained) n;
	    b = null;
	    nodeChanged =
		n.checkAndClearNodeChanged(view.viewId.intValue(),
					   view.displayQueue);

	    if (!forceVisit && !nodeChanged && !forceRender)
		return changed;

	    if (primaryTraverser) {
		// The mirror light is looked up by the path key, so each instance reached through links
		// keeps its own region and switch state.
		LightRetained mirrorLight = lightRet.getMirrorLight(key);

		if (isSwitchDK)
		    addToSwitchLeafList(mirrorLight);
		if (!mirrorLight.isSwitchedOn)
		    mirrorLight.isSwitchedOn = true;

		if (transformChanged)
		    lightRet.setlocalToVworld(trans, key);

		if ((lightRet.lightDirty & 4) != 0) {
		    if (lightRet.regionOfInfluence == null &&
			lightRet.boundingLeaf != null)
			b = lightRet.boundingLeaf.transformedRegion;
		    if (lightRet.regionOfInfluence != null)
			b = lightRet.regionOfInfluence;
		    if (b != null) {
			mirrorLight.cacheRegion = (Bounds) b.clone();
			mirrorLight.transformedRegion =
			    (Bounds) mirrorLight.cacheRegion.clone();
		    }
		}
		// When the transform changes or any dirty bit is set, the mirror is queued for update, its
		// region is moved, and it takes over the scene-graph light's dirty bits.
		if (transformChanged || lightRet.lightDirty != 0) {
		    universe.addUpdateObject(mirrorLight);
		    if (mirrorLight.cacheRegion != null) {
			mirrorLight.transformedRegion.transform(
				mirrorLight.cacheRegion, trans);
		    }
		    mirrorLight.sgLightDirty = lightRet.lightDirty;
		}
	    }
	    break;
	case 12: // background sound
	case 13: // point sound
	case 14: // cone sound
	    SoundRetained snd = (SoundRetained)n;
	    b = null;
	    nodeChanged =
		n.checkAndClearNodeChanged(view.viewId.intValue(),
					   view.displayQueue);

	    if (!forceVisit && !nodeChanged && !forceRender)
		return changed;

	    if (primaryTraverser) {
		// As with lights, each path key has its own mirror sound.
		SoundRetained mirrorSnd = snd.getMirrorSound(key);

		if (isSwitchDK)
		    addToSwitchLeafList(mirrorSnd);

		if (!mirrorSnd.isSwitchedOn)
		    mirrorSnd.isSwitchedOn = true;

		if (transformChanged)
                    mirrorSnd.setlocalToVworld(trans, key);

		if ((snd.soundDirty & 0xc0) != 0) {
		    if ((snd.schedulingRegion == null) &&
			(snd.boundingLeaf != null))
			b = snd.boundingLeaf.transformedRegion;
		    if (snd.schedulingRegion != null)
			b = snd.schedulingRegion;
		    if (b != null) {
			mirrorSnd.cacheRegion = (Bounds) b.clone();
			mirrorSnd.workingRegion =
			    (Bounds) mirrorSnd.cacheRegion.clone();
			mirrorSnd.transformedRegion =
			    (Bounds) mirrorSnd.cacheRegion.clone();
		    }
		}
		// The region is transformed into workingRegion and then copied into transformedRegion with
		// setWithLock, so transformedRegion is never itself the target of the transform.
		if (transformChanged || snd.soundDirty != 0) {
                    snd.setlocalToVworld(trans, key);
		    snd.setDirtyFlag(32768);

		    if (mirrorSnd.cacheRegion != null) {
			mirrorSnd.workingRegion.transform(
				mirrorSnd.cacheRegion, trans);
			mirrorSnd.transformedRegion.setWithLock(
				mirrorSnd.workingRegion);
		    }
		}
		// The mirror takes over the sound's dirty bits and is queued for update.
		if (snd.soundDirty != 0) {
		    mirrorSnd.setDirtyFlag(snd.soundDirty);
		    universe.addUpdateObject(mirrorSnd);
		}
	    }
	    break;
	case 15: // soundscape
	    SoundscapeRetained soundscape = (SoundscapeRetained)n;
	    b = null;
	    nodeChanged =
		n.checkAndClearNodeChanged(view.viewId.intValue(),
					   view.displayQueue);

	    if (!forceVisit && !nodeChanged && !forceRender)
		return changed;

	    if (primaryTraverser) {
		if (isSwitchDK)
		    addToSwitchLeafList(soundscape);

		if (!soundscape.isSwitchedOn)
		    soundscape.isSwitchedOn = true;
		
		if (transformChanged)
		    soundscape.setlocalToVworld(trans, key);
		
		// The bounding leaf is used only when there is no application region. Otherwise the
		// application region is used.
		if ((soundscape.isDirty & 2) != 0) {
		    if ((soundscape.applicationRegion == null) &&
			(soundscape.boundingLeaf != null))
			b = soundscape.boundingLeaf.transformedRegion;
		    else if (soundscape.applicationRegion != null)
			b = soundscape.applicationRegion;
		    if (b != null) {
			soundscape.cacheRegion = (Bounds) b.clone();
			soundscape.workingRegion =
			    (Bounds) soundscape.cacheRegion.clone();
			soundscape.transformedRegion =
			    (Bounds) soundscape.cacheRegion.clone();
		    }  
		}
		
		if (soundscape.cacheRegion != null) { 
		    if (transformChanged ||  soundscape.isDirty != 0) {
			soundscape.workingRegion.transform(soundscape.cacheRegion, 
						      trans);
			soundscape.transformedRegion.setWithLock(
					    soundscape.workingRegion);
		    }
		}
		// Queued for update when the tested dirty bit is set or when its attributes report
		// aaDirty.
		if ((soundscape.isDirty & 1) != 0 || 
		    ((soundscape.attributes != null) && soundscape.attributes.aaDirty)) {
		    universe.addUpdateObject(soundscape);
		}
		
		soundscape.isDirty = 0;
	    }
	    break;
	case 9: // link
	    LinkRetained link = (LinkRetained)n;
	    nodeChanged =
		n.checkAndClearNodeChanged(view.viewId.intValue(),
					   view.displayQueue);

	    if (!forceVisit && !nodeChanged && !forceRender)
		return changed;
	    if (transformChanged && primaryTraverser)
		link.setlocalToVworld(trans, key);

	    // Example: for locale id A and link id B, an empty key becomes A+B. A link nested inside
	    // the shared group appends +C to give A+B+C. Restoring the count afterwards stops later
	    // siblings from inheriting the extension.
	    int saveCount = key.count;

	    if (key.count == 0) {
	    	key.append(locale.nodeId);
	    }

	    // The shared group is always walked with transformChanged true, so its nodes get a
	    // transform for this key.
	    changed = traverse(link.sharedGroup, trans, true, lights, numlight,
			       fogs, numfog, key.append(plus).append(link.nodeId),
			       changed, isSwitchDK, forceVisit,
			       forceRender);
	    key.count = saveCount;

	    if (primaryTraverser) {
		if (changed != 0) {
		    if (link.boundsAutoCompute) {
			link.localBounds.setWithLock(link.sharedGroup.
						     combineBounds);
			link.combineBounds.set(link.sharedGroup.combineBounds);
		    }
		}
	    }
	    break;
	case 25: // bounding leaf
	    BoundingLeafRetained blRet = (BoundingLeafRetained) n;
	    b = null;
	    nodeChanged =
		n.checkAndClearNodeChanged(view.viewId.intValue(),
					   view.displayQueue);

	    if (!forceVisit && !nodeChanged && !forceRender)
		return changed;

	    if (primaryTraverser) {
		if (isSwitchDK)
		    addToSwitchLeafList(blRet);

		if (!blRet.isSwitchedOn)
		    blRet.isSwitchedOn = true;

		if (transformChanged)
                    blRet.setlocalToVworld(trans, key);

		// A dirty bounding leaf with no region clears both cached regions, so nodes that use it
		// see a null transformedRegion.
		if (blRet.isDirty) {
		    if (blRet.region != null)
			b = blRet.region;
		    if (b != null) {
			blRet.cacheRegion = (Bounds) b.clone();
			blRet.transformedRegion =
			    (Bounds) blRet.cacheRegion.clone();
		    }
		    else {
			blRet.cacheRegion = null;
			blRet.transformedRegion = null;
		    }
		}
		if ((transformChanged || blRet.isDirty) && blRet.cacheRegion != null) { 
		    blRet.transformedRegion.transform(blRet.cacheRegion, trans);
		}
		blRet.isDirty = false;
	    }
	    break;
	case 10: // morph
	    MorphRetained morph = (MorphRetained) n;
	    nodeChanged =
		n.checkAndClearNodeChanged(view.viewId.intValue(),
					   view.displayQueue);

	    if (!forceVisit && !nodeChanged && !forceRender)
		return changed;

	    // Each morph has one render object per view, display queue and path key.
	    ro = morph.getRenderObject(view.viewId.intValue(),
		    	 view.displayQueue, key);

	    if (primaryTraverser) {
		// The morph's local-to-vworld transform is set on every primary visit, not only when the
		// transform has changed.
		morph.setlocalToVworld(trans, key);
	    }
	    if (transformChanged) {
		ro.localToVWorld.set(trans);
		ro.xformChanged = true;
	    }

	    // A transform without the CONGRUENT type bit is flagged as having non-uniform scale.
	    if ((ro.localToVWorld.getType() & Transform3D.CONGRUENT) == 0) {
		ro.isNonUniformScale = true;
	    }
	    else {
		ro.isNonUniformScale = false;
	    }


	    // A morph without a morphed geometry array produces no render object in this pass.
	    if (morph.morphedGeometryArray != null) {
		if ((morph.isDirty & 8) != 0) {
		    morph.updateMorphedGeometryArray();
		}

		geom = (GeometryRetained)morph.morphedGeometryArray.retained;

		if (primaryTraverser) {
		    if ((morph.isDirty & 0x10) != 0) {
			if (morph.boundsAutoCompute) {
			    morph.localBounds.setWithLock(geom.geoBounds);
			    morph.combineBounds.set(geom.geoBounds);
			} else
			    morph.localBounds.getWithLock(
					morph.combineBounds);
		    }
		}

	    	// Set Bounds for Vwc coordinates

            	if (morph.collisionBound != null) {
		    // The collision bounds are cloned on the first use for this render object and
		    // transformed into vworld on every visit.
		    if (ro.collBoundsVwc == null) {
			ro.workingBound = (Bounds)
			    morph.collisionBound.clone();
			ro.collBoundsVwc = (Bounds)
			    morph.collisionBound.clone();
		    }
		    ro.workingBound.transform(
			morph.collisionBound, trans);
		    ro.collBoundsVwc.setWithLock(ro.workingBound);
		}

		if ((morph.isDirty & 0x10) != 0 ||
		    transformChanged) {
		    ro.workingGeoBounds.
			transform(morph.combineBounds, trans);
		    ro.vwcBounds.
			setWithLock(ro.workingGeoBounds);
		}
		
		// Once the bounds change has been reported to the parent through changed, the tested bit
		// is cleared. It is set again below if updateReferences leaves the render object dirty, so
		// the next pass recomputes.
		if (primaryTraverser && 
		    (morph.isDirty & 0x10) != 0) {
		    changed = 1;
		    morph.isDirty &= ~0x10;
		}

		ro.validBounds = true;

		ro.updateReferences(geom, morph.appearance, universe);

		if (primaryTraverser && (ro.isDirty & 1L) != 0L) {
		    morph.isDirty |= 0x10;
		}

		// The render object takes the lights and fogs in scope at this node, meaning the first
		// numlight and numfog entries.
		ro.setPotentialFogs(fogs, numfog);
		ro.setPotentialLights(lights, numlight);

		addToRoList(ro);
	    }
	    break;
	case 11: // shape
	    Shape3DRetained shape = (Shape3DRetained) n;
	    Font3D f3d = null;
	    int[] charIndex = null;
	    boolean text = false;
	    
	    // Geometry with type code 16 is then treated as Text3DRetained, with one render object per
	    // character.
	    text = ((shape.geometry != null) &&
		    (shape.geometry.geoType == 16));
	    nodeChanged =
		n.checkAndClearNodeChanged(view.viewId.intValue(),
					   view.displayQueue);

	    if (!forceVisit && !nodeChanged && !forceRender)
		return changed;

	    RenderObject[] roa = shape.getRenderObjects(
		    	 view.viewId.intValue(), view.displayQueue, key);

	    if (primaryTraverser && transformChanged) {
		shape.setlocalToVworld(trans, key);
	    }

	    if (text) {
		f3d = ((Text3DRetained)shape.geometry).font3D;
		charIndex = ((Text3DRetained)shape.geometry).charIndex;
	    }

	    for (int q = 0; q < roa.length; q++) {
		ro = roa[q];

		// A character with no font data gets no render object.
		if (text && (f3d == null || charIndex == null ||
			     f3d.fontData[charIndex[q]] == null)) {
		    continue;
		}

		if (transformChanged) {
		    ro.localToVWorld.set(trans);
		    ro.xformChanged = true;
		    // Inside a shared group the transform depends on the path, so no source transform is
		    // recorded.
		    ro.localToVWorldSrc = shape.inSharedGroup ? null :
					    trans;
		}

		if ((ro.localToVWorld.getType() & Transform3D.CONGRUENT) == 0) {
		    ro.isNonUniformScale = true;
		}
		else {
		    ro.isNonUniformScale = false;
		}

		// With no geometry the per-object loop ends, so the shape adds no render objects.
		if (shape.geometry == null) {
		    break;
		}

		if (primaryTraverser) {
		    if ((shape.isDirty & 8) != 0) {
			if (shape.boundsAutoCompute) {
			    shape.localBounds.setWithLock(shape.geometry.geoBounds);
			    shape.combineBounds.set(shape.geometry.geoBounds);
			} else
			    shape.localBounds.getWithLock(
				shape.combineBounds);
		    }
		}

	    // Set Bounds for Vwc coordinates

		if (shape.collisionBound != null) {
		    if (ro.collBoundsVwc == null) {
			ro.collBoundsVwc = (Bounds)
			    shape.collisionBound.clone();
			ro.workingBound = (Bounds)
			    shape.collisionBound.clone();
		    }
		    ro.workingBound.transform(
			shape.collisionBound, trans);
		    ro.collBoundsVwc.setWithLock(ro.workingBound);
		}

		if ((shape.isDirty & 8) != 0 ||
		    transformChanged) {
		    ro.workingGeoBounds.
			transform(shape.combineBounds, trans);
		    ro.vwcBounds.
			setWithLock(ro.workingGeoBounds);
		}
		
		if (primaryTraverser && 
		    (shape.isDirty & 8) != 0) {
		    changed = 1;
		    shape.isDirty &= ~8;
		}

		if (transformChanged && text)
		{
		    Text3DRetained t3d = (Text3DRetained)shape.geometry;

		    // Text is a special case, because we need to
		    // re-compute the local-to-vworld transform for
		    // each character.

		    ro.localToVWorld.mul(t3d.charTransforms[q]);
		    ro.localToVWorldSrc = null;
		}

		ro.validBounds = true;

		if (!text) {
		    ro.updateReferences(shape.geometry,
				shape.appearance, universe);
		}
		else {
		    ro.updateReferences((GeometryRetained)
					      f3d.fontData[charIndex[q]].
					      retained,
					      shape.appearance, universe);
		}

		if (primaryTraverser && (ro.isDirty & 1L) != 0L) {
		    shape.isDirty |= 8;
		}

		ro.setPotentialFogs(fogs, numfog);
		ro.setPotentialLights(lights, numlight);
		ro.background = backgroundTraverse;
		ro.decalFlag = decalFlag;
		// A shape is marked ordered under an ordered group or under any child of a decal group.
		if (orderedFlag || decalFlag != 0)
		    ro.ordered = true;

		addToRoList(ro);
	    }
	    break;
	case 16: // view platform
	    ViewPlatformRetained vpRet = (ViewPlatformRetained) n;
	    nodeChanged =
		n.checkAndClearNodeChanged(view.viewId.intValue(),
					   view.displayQueue);

	    // Set before the early return, so vpChanged reflects this node even when it is skipped.
	    vpChanged = nodeChanged | transformChanged;

	    if (!forceVisit && !nodeChanged && !forceRender) {
		return changed;
	    }
	    if (primaryTraverser) {
		if (isSwitchDK)
		    addToSwitchLeafList(vpRet);

		if (!vpRet.isSwitchedOn) {
		    vpRet.isSwitchedOn = true;
		    universe.behaviorThread.runMonitor(3);
		}

		if (transformChanged) {
                    vpRet.setlocalToVworld(trans, key);
		    universe.behaviorThread.runMonitor(3);
		}
	    }
	    break;
	case 17: // behavior
	    BehaviorRetained behavior = (BehaviorRetained) n;
	    b = null;
	    nodeChanged =
		n.checkAndClearNodeChanged(view.viewId.intValue(),
					   view.displayQueue);

	    if (!forceVisit && !nodeChanged && !forceRender)
		return changed;


	    if (primaryTraverser) {
		if (isSwitchDK)
		    addToSwitchLeafList(behavior);
		if (!behavior.isSwitchedOn) {
		    behavior.isSwitchedOn = true;
		    universe.behaviorThread.runMonitor(3);
		}

		if (transformChanged)
                    behavior.setlocalToVworld(trans, key);

		if (behavior.isDirty != 0) {
		    if (behavior.schedulingRegion == null &&
			behavior.boundingLeaf != null)
			b = behavior.boundingLeaf.transformedRegion;
		    if (behavior.schedulingRegion != null)
			b = behavior.schedulingRegion;
		    if (b != null) {
			behavior.cacheRegion = (Bounds) b.clone();
			behavior.workingRegion =
			    (Bounds) behavior.cacheRegion.clone();
			behavior.transformedRegion =
			    (Bounds) behavior.cacheRegion.clone();
		    }
		}
		if (behavior.cacheRegion != null) { 
		    if (transformChanged || behavior.isDirty != 0) {
			behavior.workingRegion.
			    transform(behavior.cacheRegion, trans);
			behavior.transformedRegion.setWithLock(
				   behavior.workingRegion);
			universe.behaviorThread.runMonitor(3);
		    }
		}
		behavior.isDirty = 0;
	    }
	    break;
	}
	// Nodes that returned early are not counted.
	traversedNodes++;
	return changed;
    }

 
    /**
     * Uses the same selection as updateBackground, but over clips. If no switched-on clip region
     * reaches the view platform's scheduling sphere, the back clip stays inactive.
     */
    void updateBackclip() {
	ClipRetained clRet;
        int sz;

	sz = universe.clips.size();

        if (intersectedBounds.length < sz)
            intersectedBounds = new Bounds[sz];
        if (intersectedClips.length < sz)
            intersectedClips = new ClipRetained[sz];

        // Cleared first, so the back clip is active only when this pass chooses a clip.
        renderQueue.backClipActive = false;

        if (sz > 0) {
            int numIntersected = 0;

            ViewPlatformRetained vpr =
                    (ViewPlatformRetained) view.viewPlatform.retained;

            int j;

            for (j=0; j<sz; j++) {
                clRet = (ClipRetained) universe.clips.elementAt(j);
                if (clRet.transformedRegion != null && clRet.isSwitchedOn &&
                            clRet.transformedRegion.intersect(vpr.schedSphere)) {
                        intersectedBounds[numIntersected] = clRet.transformedRegion;
                        intersectedClips[numIntersected++] = clRet;
                }
            }
            if (numIntersected == 1) {
                renderQueue.backClipDistanceInVworld =
                                intersectedClips[0].backDistanceInVworld;
                renderQueue.backClipActive = true;
            }
            else if (numIntersected > 1) {
                // Clears slots past the hits so that bounds left by another caller are not
                // considered.
                for (j=numIntersected;j<intersectedBounds.length;j++)
                    intersectedBounds[j] = null;
                Bounds closest =
                        vpr.schedSphere.closestIntersection(intersectedBounds);
                for (j=0;j<intersectedBounds.length;j++) {
                    if (intersectedBounds[j] == closest) {
                        renderQueue.backClipDistanceInVworld =
                             intersectedClips[j].backDistanceInVworld;
                        renderQueue.backClipActive = true;
                        break;
                    }
                }
            }
	}
    }

    /**
     * Chooses the switched-on background whose region reaches the view platform's scheduling
     * sphere. When several qualify, closestIntersection decides, and when none qualify black is
     * used.
     */
    void updateBackground() {
	BackgroundRetained backRet;
	int j;

	int sz = universe.backgrounds.size();

	if (intersectedBounds.length < sz)
	    intersectedBounds = new Bounds[sz];
	if (intersectedBacks.length < sz)
	    intersectedBacks = new BackgroundRetained[sz];
	
	if (sz > 0) {
    	    int numIntersected = 0;

	    ViewPlatformRetained vpr = 
		(ViewPlatformRetained) view.viewPlatform.retained;

            for (j=0; j<sz; j++) {
	    	backRet = (BackgroundRetained) universe.backgrounds.elementAt(j);
		if (backRet.transformedRegion != null &&
		   backRet.isSwitchedOn &&
		   backRet.transformedRegion.intersect(vpr.schedSphere)) {
		    intersectedBounds[numIntersected] = backRet.transformedRegion;
		    intersectedBacks[numIntersected++] = backRet;
		}
	    }
	    if (numIntersected == 0) {
		renderQueue.setBackground(black);
	    }
	    else if (numIntersected == 1) {
		renderQueue.setBackground(intersectedBacks[0]);
	    }
	    else {
		// Example: if two of five backgrounds intersect, slots 2 to 4 are cleared before
		// closestIntersection so leftover bounds cannot be chosen.
		for (j=numIntersected;j<intersectedBounds.length;j++)
		    intersectedBounds[j] = null;
		Bounds closest =
		    vpr.schedSphere.closestIntersection(intersectedBounds);

		for (j=0;j<intersectedBounds.length;j++) {
		    if (intersectedBounds[j] == closest) {
			renderQueue.setBackground(intersectedBacks[j]);
			break;
		    }
		}
	    }
	} else {
	    renderQueue.setBackground(black);
	}

	// Records the chosen background's geometry branch, which run walks next, or null when the
	// background has none.
	if (renderQueue.background.geometryBranch != null) {
	    backgroundBranch = (BranchGroupRetained)
		renderQueue.background.geometryBranch.retained;
	} else {
	    backgroundBranch = null;
	}
    }

    // This method goes through the switch leaves, if a switch leaf was not
    // traversed in the last traverse, it removes the switch leaf from the
    // list and sets its isSwitchedOn to false.
    void verifySwitchLeaves() {
	int i=0;
	int j;

	
	while (i < numSwitchLeaves) {
	    if (!switchLeaves[i].traversed) {   
		switchLeaves[i].isSwitchedOn = false;
		// Example: for [A, B, C] with B not reached, C moves down and the list becomes [A, C] with
		// a count of 2. i stays the same, so C is checked next.
		for (j = i; j < numSwitchLeaves - 1; j++)
		   switchLeaves[j] = switchLeaves[j+1];
		numSwitchLeaves--;
	    }
	    else {
		i++;
	    }
	}
    }
}
