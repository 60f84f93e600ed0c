package javax.media.j3d;

/**
 * Geometry given as arrays of vertices.
 */

class GeometryArray extends SceneGraphObject {

    GeometryArray(GeometryArrayRetained r) {
	retained = r;
    }

}
