package javax.media.j3d;

/**
 * An axis-aligned bounding box. It is empty when a lower corner value
 * is above the upper one; a new box is empty.
 */

class BoundingBox extends Bounds {

    double lower[] = {1.0, 1.0, 1.0};
    double upper[] = {-1.0, -1.0, -1.0};

    BoundingBox() {
    }

    BoundingBox(double lx, double ly, double lz,
		double ux, double uy, double uz) {
	lower[0] = lx;
	lower[1] = ly;
	lower[2] = lz;
	upper[0] = ux;
	upper[1] = uy;
	upper[2] = uz;
    }

    boolean isEmpty() {
	return lower[0] > upper[0] || lower[1] > upper[1] || lower[2] > upper[2];
    }

    void getCenter(double c[]) {
	for (int i = 0; i < 3; i++)
	    c[i] = (lower[i] + upper[i]) / 2.0;
    }

    // An empty sphere gives lower above upper, so an empty box
    void set(Bounds b) {
	if (b instanceof BoundingBox) {
	    BoundingBox box = (BoundingBox) b;
	    System.arraycopy(box.lower, 0, lower, 0, 3);
	    System.arraycopy(box.upper, 0, upper, 0, 3);
	    return;
	}
	BoundingSphere s = (BoundingSphere) b;
	for (int i = 0; i < 3; i++) {
	    lower[i] = s.center[i] - s.radius;
	    upper[i] = s.center[i] + s.radius;
	}
    }

    void combine(Bounds b) {
	if (b == null || b.isEmpty())
	    return;
	if (isEmpty()) {
	    set(b);
	    return;
	}
	BoundingBox box = new BoundingBox();
	box.set(b);
	for (int i = 0; i < 3; i++) {
	    lower[i] = Math.min(lower[i], box.lower[i]);
	    upper[i] = Math.max(upper[i], box.upper[i]);
	}
    }

    boolean intersectSphere(double c[], double r) {
	if (isEmpty() || r < 0.0)
	    return false;
	double d = 0.0;
	for (int i = 0; i < 3; i++) {
	    double v = Math.max(lower[i], Math.min(c[i], upper[i])) - c[i];
	    d += v * v;
	}
	return d <= r * r;
    }

    boolean intersect(Bounds b) {
	if (b == null || b.isEmpty() || isEmpty())
	    return false;
	if (b instanceof BoundingSphere)
	    return b.intersect(this);
	BoundingBox box = (BoundingBox) b;
	for (int i = 0; i < 3; i++)
	    if (box.lower[i] > upper[i] || box.upper[i] < lower[i])
		return false;
	return true;
    }

    // Out only when the corner furthest along a plane's normal is outside it
    boolean intersect(CachedFrustum f) {
	if (isEmpty())
	    return false;
	for (int i = 0; i < 6; i++) {
	    double p[] = f.planes[i];
	    double d = p[3];
	    for (int j = 0; j < 3; j++)
		d += p[j] * (p[j] >= 0.0 ? upper[j] : lower[j]);
	    if (d < 0.0)
		return false;
	}
	return true;
    }

    // The box that holds the eight transformed corners of b
    void transform(Bounds b, Transform3D t) {
	set(b);
	if (isEmpty())
	    return;
	double lo[] = lower.clone();
	double hi[] = upper.clone();
	double p[] = new double[3];
	for (int k = 0; k < 8; k++) {
	    for (int i = 0; i < 3; i++)
		p[i] = ((k >> i) & 1) == 0 ? lo[i] : hi[i];
	    t.transform(p);
	    for (int i = 0; i < 3; i++) {
		if (k == 0 || p[i] < lower[i])
		    lower[i] = p[i];
		if (k == 0 || p[i] > upper[i])
		    upper[i] = p[i];
	    }
	}
    }

    public Object clone() {
	BoundingBox b = new BoundingBox();
	b.set(this);
	return b;
    }

}
