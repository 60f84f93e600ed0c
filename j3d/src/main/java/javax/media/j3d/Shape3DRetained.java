package javax.media.j3d;

import java.util.Hashtable;

/**
 * A shape: geometry drawn with an appearance. isDirty bit 8 means its
 * bounds must be taken again from the geometry.
 */

class Shape3DRetained extends LeafRetained {

    GeometryRetained geometry;
    AppearanceRetained appearance;
    Bounds collisionBound = null;
    int isDirty = 8;

    // The render objects of each view, display queue and instance
    Hashtable renderObjects = new Hashtable();

    Shape3DRetained(GeometryRetained geometry, AppearanceRetained appearance) {
	nodeType = 11;
	this.geometry = geometry;
	this.appearance = appearance;
    }

    /**
     * One render object for the shape, or one for each character of its
     * text, kept for the view, display queue and instance key.
     */
    RenderObject[] getRenderObjects(int viewId, int displayQueue, HashKey key) {
	int n = 1;
	if (geometry instanceof Text3DRetained &&
	    ((Text3DRetained) geometry).charIndex != null)
	    n = ((Text3DRetained) geometry).charIndex.length;

	String k = viewId + "/" + displayQueue + "/" + key;
	RenderObject roa[] = (RenderObject[]) renderObjects.get(k);
	if (roa == null || roa.length != n) {
	    roa = new RenderObject[n];
	    for (int i = 0; i < n; i++)
		roa[i] = new RenderObject();
	    renderObjects.put(k, roa);
	}
	return roa;
    }

}
