/*
 * Checks bounds arithmetic: spheres and boxes moved by a Transform3D, combined with each other,
 * tested for overlap with other bounds, with null and with a six-plane CachedFrustum, and searched
 * for the closest hit. It also checks the Transform3D type bit and distance scale that follow a
 * uniform or non-uniform scale.
 */
package javax.media.j3d;

import static org.junit.Assert.*;

import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;
import org.junit.Test;

public class BoundsTest {

    /**
     * Builds a pure translation by (x, y, z) on an identity Transform3D.
     */
    static Transform3D translation(double x, double y, double z) {
	Transform3D t = new Transform3D();
	t.setTranslation(new Vector3d(x, y, z));
	return t;
    }

    // The box -1..1 in x and y, 0..10 in z
    static CachedFrustum frustum() {
	CachedFrustum f = new CachedFrustum();
	// Each plane (a, b, c, d) keeps a*x + b*y + c*z + d >= 0, so (1, 0, 0, 1) gives x >= -1 and
	// (0, 0, -1, 10) gives z <= 10.
	f.set(new Vector4d[] {new Vector4d(1, 0, 0, 1), new Vector4d(-1, 0, 0, 1),
			      new Vector4d(0, 1, 0, 1), new Vector4d(0, -1, 0, 1),
			      new Vector4d(0, 0, 1, 0), new Vector4d(0, 0, -1, 10)});
	return f;
    }

    @Test
    public void aSphereUnderATranslationMoves() {
	BoundingSphere s = new BoundingSphere();
	s.transform(new BoundingSphere(0, 0, 0, 1), translation(5, 0, 0));
	assertArrayEquals(new double[] {5, 0, 0}, s.center, 0.0);
	assertEquals(1.0, s.radius, 0.0);
    }

    @Test
    public void aBoxThroughARotationHoldsTheTurnedCorners() {
	// 90 degrees about z: (x, y) -> (-y, x), then up 1 in z
	Transform3D t = translation(0, 0, 1);
	// mat is row-major here, with the translation in mat[3]; entries 0, 1, 4 and 5 are the
	// upper-left 2x2, set to the quarter turn.
	t.mat[0] = 0; t.mat[1] = -1; t.mat[4] = 1; t.mat[5] = 0;
	BoundingBox b = new BoundingBox();
	b.transform(new BoundingBox(0, 0, 0, 1, 2, 3), t);
	// The corners map as x' = -y in [-2, 0], y' = x in [0, 1] and z' = z + 1 in [1, 4].
	assertArrayEquals(new double[] {-2, 0, 1}, b.lower, 1e-12);
	assertArrayEquals(new double[] {0, 1, 4}, b.upper, 1e-12);
    }

    @Test
    public void spheresAndBoxesMix() {
	BoundingSphere s = new BoundingSphere();
	s.combine(new BoundingBox(0, 0, 0, 2, 2, 2));
	// This is the enclosing sphere of the 2-unit cube: its middle, and half its diagonal,
	// sqrt(12)/2 = sqrt(3).
	assertArrayEquals(new double[] {1, 1, 1}, s.center, 0.0);
	assertEquals(Math.sqrt(3), s.radius, 1e-12);
	s.combine(new BoundingSphere(-9, 0, 0, 1));
	assertTrue(s.intersect(new BoundingSphere(-9.5, 0, 0, 0.1)));
	assertTrue(s.intersect(new BoundingBox(2, 2, 2, 3, 3, 3)));

	BoundingBox b = new BoundingBox();
	b.transform(new BoundingSphere(0, 0, 0, 1), translation(5, 0, 0));
	assertArrayEquals(new double[] {4, -1, -1}, b.lower, 0.0);
	// The face is at x = 6. A radius of 1.01 from x = 7 reaches 5.99, while 0.99 stops at 6.01.
	assertTrue(b.intersect(new BoundingSphere(7, 0, 0, 1.01)));
	assertFalse(b.intersect(new BoundingSphere(7, 0, 0, 0.99)));
	// Each axis gap to the corner (6, 1, 1) is 1, under 1.5, but the true distance sqrt(3), about
	// 1.73, is larger, so the sphere misses.
	assertFalse(new BoundingSphere(7, 2, 2, 1.5).intersect(b));
	b.combine(new BoundingSphere());
	assertArrayEquals(new double[] {6, 1, 1}, b.upper, 0.0);
	assertFalse(b.intersect(new BoundingBox()));
	assertFalse(b.intersect((Bounds) null));
    }

    @Test
    public void frustumInAndOut() {
	CachedFrustum f = frustum();
	assertTrue(new BoundingBox(-0.5, -0.5, 1, 0.5, 0.5, 2).intersect(f));
	// The box overlaps the frustum only in the slab x, y in [0.5, 1], z in [9, 10], which is
	// enough for a hit.
	assertTrue(new BoundingBox(0.5, 0.5, 9, 3, 3, 12).intersect(f));
	assertFalse(new BoundingBox(1.5, -0.5, 1, 3, 0.5, 2).intersect(f));
	assertFalse(new BoundingBox(-0.5, -0.5, -3, 0.5, 0.5, -1).intersect(f));
	// From z = 11, radius 1.5 reaches z = 9.5, inside the far plane; radius 0.5 stops at 10.5.
	assertTrue(new BoundingSphere(0, 0, 11, 1.5).intersect(f));
	assertFalse(new BoundingSphere(0, 0, 11, 0.5).intersect(f));
	assertFalse(new BoundingBox().intersect(f));
    }

    @Test
    public void closestIntersectionSkipsNullsAndMisses() {
	BoundingSphere near = new BoundingSphere(1, 0, 0, 1);
	BoundingBox far = new BoundingBox(2, -1, -1, 4, 1, 1);
	Bounds list[] = {null, far, new BoundingSphere(20, 0, 0, 1), near, null};
	// Nulls and the miss at x = 20 are skipped, and of the two hits near is the one returned; with
	// no hit at all, the next line gets null.
	assertSame(near, new BoundingSphere(0, 0, 0, 2).closestIntersection(list));
	assertNull(new BoundingSphere(-10, 0, 0, 1).closestIntersection(list));
    }

    @Test
    public void congruentBitForUniformScaleOnly() {
	Transform3D t = translation(1, 2, 3);
	assertEquals(0x40, t.getType() & 0x40);
	// rotation about z by 90 degrees with scale 2
	t.mat[0] = 0; t.mat[1] = -2; t.mat[4] = 2; t.mat[5] = 0; t.mat[10] = 2;
	assertEquals(0x40, t.getType() & 0x40);
	assertEquals(2.0, t.getDistanceScale(), 0.0);
	// Making the z scale 3 while x and y stay 2 clears the bit, and the reported distance scale
	// becomes 3.
	t.mat[10] = 3;
	assertEquals(0, t.getType() & 0x40);
	assertEquals(3.0, t.getDistanceScale(), 0.0);
    }
}
