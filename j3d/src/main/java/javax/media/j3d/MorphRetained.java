package javax.media.j3d;

import java.util.Hashtable;

/**
 * A morph: the weighted sum of geometry arrays of one layout, drawn with
 * an appearance. isDirty bit 8 means the weights or arrays changed, bit
 * 0x10 that its bounds must be taken again.
 */

class MorphRetained extends LeafRetained {

    GeometryArrayRetained geometryArrays[];
    double weights[];
    GeometryArray morphedGeometryArray;
    AppearanceRetained appearance;
    Bounds collisionBound = null;
    int isDirty = 0x18;

    // The render object of each view, display queue and instance
    Hashtable renderObjects = new Hashtable();

    MorphRetained(GeometryArrayRetained geometryArrays[], double weights[],
		  AppearanceRetained appearance) {
	nodeType = 10;
	this.geometryArrays = geometryArrays;
	this.weights = weights;
	this.appearance = appearance;
	GeometryArrayRetained g = geometryArrays[0];
	morphedGeometryArray = new GeometryArray(new GeometryArrayRetained(
		g.geoType, g.vertexFormat, new double[g.coordinates.length]));
    }

    RenderObject getRenderObject(int viewId, int displayQueue, HashKey key) {
	String k = viewId + "/" + displayQueue + "/" + key;
	RenderObject ro = (RenderObject) renderObjects.get(k);
	if (ro == null) {
	    ro = new RenderObject();
	    renderObjects.put(k, ro);
	}
	return ro;
    }

    // The morphed coordinates are the weighted sum of the arrays'
    void updateMorphedGeometryArray() {
	GeometryArrayRetained m =
	    (GeometryArrayRetained) morphedGeometryArray.retained;
	for (int i = 0; i < m.coordinates.length; i++) {
	    double c = 0.0;
	    for (int j = 0; j < geometryArrays.length; j++)
		c += weights[j] * geometryArrays[j].coordinates[i];
	    m.coordinates[i] = c;
	}
	m.computeBounds();
	isDirty = (isDirty & ~8) | 0x10;
    }

}
