package javax.media.j3d;

/**
 * Geometry. geoType, 1 to 17, is the primitive type (16 is text);
 * geoBounds holds it in its own coordinates.
 */

class GeometryRetained {

    int geoType;
    BoundingBox geoBounds = new BoundingBox();

    /**
     * Bits: 2 normals, 4 and 8 colours, 0x20 and 0x40 texture
     * coordinates.
     */
    int getVertexFormat() {
	return 0;
    }

}
