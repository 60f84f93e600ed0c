/*
 * Sphere bounds given by a center and a radius; a negative radius marks the sphere empty, and an
 * empty sphere meets nothing. set, combine and transform take a BoundingBox as the sphere through
 * its corners. Intersection with a box goes to BoundingBox.intersectSphere.
 */
package javax.media.j3d;

/**
 * A bounding sphere. A negative radius is empty; a new sphere is empty.
 */

class BoundingSphere extends Bounds {

    double center[] = new double[3];
    double radius = -1.0;

    BoundingSphere() {
    }

    BoundingSphere(double x, double y, double z, double radius) {
	center[0] = x;
	center[1] = y;
	center[2] = z;
	this.radius = radius;
    }

    void setRadius(double r) {
	radius = r;
    }

    boolean isEmpty() {
	return radius < 0.0;
    }

    void getCenter(double c[]) {
	System.arraycopy(center, 0, c, 0, 3);
    }

    void set(Bounds b) {
	if (b instanceof BoundingSphere) {
	    BoundingSphere s = (BoundingSphere) b;
	    System.arraycopy(s.center, 0, center, 0, 3);
	    radius = s.radius;
	    return;
	}
	BoundingBox box = (BoundingBox) b;
	if (box.isEmpty()) {
	    radius = -1.0;
	    return;
	}
	double d = 0.0;
	for (int i = 0; i < 3; i++) {
	    center[i] = (box.lower[i] + box.upper[i]) / 2.0;
	    d += (box.upper[i] - box.lower[i]) * (box.upper[i] - box.lower[i]);
	}
	// The sphere through the box's corners has half the diagonal as radius, e.g. a box from 0 to 2
	// on each axis gives center (1,1,1) and radius sqrt(12)/2 ≈ 1.73.
	radius = Math.sqrt(d) / 2.0;
    }

    double distance(double c[]) {
	return Math.sqrt((c[0]-center[0])*(c[0]-center[0]) +
			 (c[1]-center[1])*(c[1]-center[1]) +
			 (c[2]-center[2])*(c[2]-center[2]));
    }

    void combine(Bounds b) {
	if (b == null || b.isEmpty())
	    return;
	if (isEmpty()) {
	    set(b);
	    return;
	}
	BoundingSphere s = new BoundingSphere();
	s.set(b);
	double d = s.distance(center);
	// s already lies inside this sphere.
	if (d + s.radius <= radius)
	    return;
	// This sphere lies inside s, so s is the result; together with the case above this catches d
	// == 0, so the division below never sees a zero distance.
	if (d + radius <= s.radius) {
	    set(s);
	    return;
	}
	// The result spans from the far side of this sphere to the far side of s along the line
	// between the centers, e.g. centers 0 and 4 on x with radii 1 give r = 3 and the center moves
	// 2 toward s, to x = 2, covering -1 to 5.
	double r = (d + radius + s.radius) / 2.0;
	for (int i = 0; i < 3; i++)
	    center[i] += (s.center[i] - center[i]) * (r - radius) / d;
	radius = r;
    }

    boolean intersect(Bounds b) {
	if (b == null || b.isEmpty() || isEmpty())
	    return false;
	if (b instanceof BoundingBox)
	    return ((BoundingBox) b).intersectSphere(center, radius);
	BoundingSphere s = (BoundingSphere) b;
	// Two spheres meet when their centers are no further apart than the sum of their radii.
	return s.distance(center) <= radius + s.radius;
    }

    boolean intersect(CachedFrustum f) {
	if (isEmpty())
	    return false;
	for (int i = 0; i < 6; i++) {
	    double p[] = f.planes[i];
	    // The plane normals need not be unit length, so the signed distance is compared with the
	    // radius scaled by the normal's length; the sphere is out only when it lies wholly behind
	    // some plane.
	    double len = Math.sqrt(p[0]*p[0] + p[1]*p[1] + p[2]*p[2]);
	    if (p[0]*center[0] + p[1]*center[1] + p[2]*center[2] + p[3] <
		-radius * len)
		return false;
	}
	return true;
    }

    void transform(Bounds b, Transform3D t) {
	set(b);
	if (isEmpty())
	    return;
	t.transform(center);
	// The center moves as a point, and the radius grows by the transform's distance scale.
	radius *= t.getDistanceScale();
    }

    public Object clone() {
	BoundingSphere s = new BoundingSphere();
	// set copies the center values, so the clone has its own center array.
	s.set(this);
	return s;
    }

}
