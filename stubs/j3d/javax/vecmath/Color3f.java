/*
 * Stand-in for the outside vector math package: an RGB colour, with only
 * what this project calls.
 */
package javax.vecmath;

public class Color3f {

    public float x, y, z;

    public Color3f(float x, float y, float z) {
	this.x = x;
	this.y = y;
	this.z = z;
    }

    public boolean equals(Object o) {
	if (!(o instanceof Color3f))
	    return false;
	Color3f c = (Color3f) o;
	return x == c.x && y == c.y && z == c.z;
    }

    public int hashCode() {
	return Float.floatToIntBits(x) ^ Float.floatToIntBits(y) * 31 ^
	    Float.floatToIntBits(z) * 961;
    }

    public String toString() {
	return "(" + x + ", " + y + ", " + z + ")";
    }
}
