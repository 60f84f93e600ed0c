/*
 * Stand-in for the outside vector math package: a vector of three
 * doubles, with only what this project calls.
 */
package javax.vecmath;

public class Vector3d {

    public double x, y, z;

    public Vector3d() {
    }

    public Vector3d(double x, double y, double z) {
	this.x = x;
	this.y = y;
	this.z = z;
    }
}
