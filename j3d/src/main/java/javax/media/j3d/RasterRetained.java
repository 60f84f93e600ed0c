package javax.media.j3d;

/**
 * An image drawn at a point; it gets no fog, lighting or texture.
 */

class RasterRetained extends GeometryRetained {

    ImageComponentRetained image;

    RasterRetained(double x, double y, double z, ImageComponentRetained image) {
	geoType = 17;
	this.image = image;
	geoBounds = new BoundingBox(x, y, z, x, y, z);
    }

}
