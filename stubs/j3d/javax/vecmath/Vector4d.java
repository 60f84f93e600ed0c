/*
 * Stand-in for the outside vector math package: a vector of four
 * doubles, with only what this project calls.
 */
package javax.vecmath;

public class Vector4d {

    public double x, y, z, w;

    public Vector4d(double x, double y, double z, double w) {
	this.x = x;
	this.y = y;
	this.z = z;
	this.w = w;
    }
}
