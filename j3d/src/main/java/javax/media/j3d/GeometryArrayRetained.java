package javax.media.j3d;

/**
 * Geometry given as an array of vertex coordinates, x, y, z each.
 * lastAlpha is the alpha last applied to its colours.
 */

class GeometryArrayRetained extends GeometryRetained {

    int vertexFormat;
    double coordinates[];
    float lastAlpha = 1.0f;
    boolean alphaChanged = false;

    GeometryArrayRetained(int geoType, int vertexFormat, double coordinates[]) {
	this.geoType = geoType;
	this.vertexFormat = vertexFormat;
	this.coordinates = coordinates;
	computeBounds();
    }

    int getVertexFormat() {
	return vertexFormat;
    }

    // The box around the coordinates; empty when there are none
    void computeBounds() {
	geoBounds = new BoundingBox();
	for (int i = 0; i + 2 < coordinates.length; i += 3) {
	    for (int j = 0; j < 3; j++) {
		if (i == 0 || coordinates[i+j] < geoBounds.lower[j])
		    geoBounds.lower[j] = coordinates[i+j];
		if (i == 0 || coordinates[i+j] > geoBounds.upper[j])
		    geoBounds.upper[j] = coordinates[i+j];
	    }
	}
    }

}
