package javax.media.j3d;

/**
 * A bounding volume. Spheres and boxes mix in every operation: a bounds
 * of the other kind is first taken as the smallest one of this kind that
 * holds it. An empty bounds meets nothing.
 */

abstract class Bounds {

    // Sets this to hold b
    abstract void set(Bounds b);

    abstract boolean isEmpty();

    // Grows this to hold b as well
    abstract void combine(Bounds b);

    // False for a null or empty b
    abstract boolean intersect(Bounds b);

    // True when this is at least partly inside the frustum
    abstract boolean intersect(CachedFrustum f);

    // Sets this to b transformed by t
    abstract void transform(Bounds b, Transform3D t);

    abstract void getCenter(double c[]);

    public abstract Object clone();

    synchronized void setWithLock(Bounds b) {
	set(b);
    }

    synchronized void getWithLock(Bounds b) {
	b.set(this);
    }

    /**
     * Of the bounds in list that meet this one, returns the one whose
     * center is closest to this center; null entries are skipped.
     */
    Bounds closestIntersection(Bounds list[]) {
	double c[] = new double[3];
	double o[] = new double[3];
	double min = Double.MAX_VALUE;
	Bounds closest = null;

	getCenter(c);
	for (int i = 0; i < list.length; i++) {
	    if (list[i] == null || !intersect(list[i]))
		continue;
	    list[i].getCenter(o);
	    double d = (o[0]-c[0])*(o[0]-c[0]) + (o[1]-c[1])*(o[1]-c[1]) +
		(o[2]-c[2])*(o[2]-c[2]);
	    if (d < min) {
		min = d;
		closest = list[i];
	    }
	}
	return closest;
    }

}
