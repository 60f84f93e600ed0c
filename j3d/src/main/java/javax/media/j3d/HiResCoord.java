package javax.media.j3d;

import javax.vecmath.Vector3d;

/**
 * The position of a locale in the virtual universe.
 */

class HiResCoord {

    double x, y, z;

    HiResCoord() {
    }

    HiResCoord(double x, double y, double z) {
	this.x = x;
	this.y = y;
	this.z = z;
    }

    public boolean equals(Object o) {
	if (!(o instanceof HiResCoord))
	    return false;
	HiResCoord h = (HiResCoord) o;
	return x == h.x && y == h.y && z == h.z;
    }

    public int hashCode() {
	return Double.hashCode(x) ^ Double.hashCode(y) * 31 ^ Double.hashCode(z) * 961;
    }

    /**
     * Sets v to this position less h.
     */
    void difference(HiResCoord h, Vector3d v) {
	v.x = x - h.x;
	v.y = y - h.y;
	v.z = z - h.z;
    }

}
