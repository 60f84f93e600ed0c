package javax.media.j3d;

/**
 * What the render queue holds for one drawn instance of a shape, morph
 * or text character: its geometry and appearance, transform, vworld
 * bounds, the lights and fogs that may reach it, and its place in the
 * queue. isDirty bit 1 means the geometry changed, bit 2 the appearance.
 */

class RenderObject {

    // Drawn where a shape has no appearance
    static final AppearanceRetained defaultAppearance = new AppearanceRetained();

    GeometryRetained geometry = null;
    AppearanceRetained appearance = defaultAppearance;
    long isDirty = 0L;

    Transform3D localToVWorld = new Transform3D();
    Transform3D localToVWorldSrc = null;
    Transform3D modelMatrix = new Transform3D();
    boolean xformChanged = false;
    boolean isNonUniformScale = false;

    BoundingBox vwcBounds = new BoundingBox();
    BoundingBox workingGeoBounds = new BoundingBox();
    Bounds collBoundsVwc = null;
    Bounds workingBound = null;
    boolean validBounds = false;

    LightRetained potentialLights[] = new LightRetained[0];
    int numPotentialLights = 0;
    FogRetained potentialFogs[] = new FogRetained[0];
    int numPotentialFogs = 0;
    FogRetained fog = null;
    int fogEnabled = 0;

    boolean background = false;
    boolean ordered = false;
    int decalFlag = 0;
    boolean isAlphaNeedUpdate = false;

    // Place in the render queue
    boolean isAlive = false;
    boolean inQueue = false;
    boolean potentiallyVisible = false;
    int renderQueueType;
    LightSet mylightset = null;
    RenderList mylist = null;
    RenderObject next = null;
    RenderObject prev = null;

    /**
     * Takes the geometry and appearance to draw, marking what changed; a
     * null appearance draws with the default one.
     */
    void updateReferences(GeometryRetained g, AppearanceRetained a,
			  VirtualUniverse u) {
	if (a == null)
	    a = defaultAppearance;
	if (g != geometry) {
	    geometry = g;
	    isDirty |= 1L;
	}
	if (a != appearance) {
	    appearance = a;
	    isDirty |= 2L;
	}
    }

    // Copies the first n entries: the traverser's arrays are reused
    void setPotentialLights(LightRetained lights[], int n) {
	if (potentialLights.length < n)
	    potentialLights = new LightRetained[n];
	System.arraycopy(lights, 0, potentialLights, 0, n);
	numPotentialLights = n;
    }

    void setPotentialFogs(FogRetained fogs[], int n) {
	if (potentialFogs.length < n)
	    potentialFogs = new FogRetained[n];
	System.arraycopy(fogs, 0, potentialFogs, 0, n);
	numPotentialFogs = n;
    }

    boolean isTransparent() {
	return appearance.transparencyAttributes != null &&
	    appearance.transparencyAttributes.transparency > 0.0f;
    }

    // The geometry's alpha follows the appearance's transparency
    void evalAlphaUpdate() {
	isAlphaNeedUpdate = (appearance.transparencyAttributes != null);
    }

}
