package javax.media.j3d;

import javax.vecmath.Vector4d;

/**
 * The six planes of a view frustum, each (a, b, c, d) with its normal
 * pointing inward: a point is inside when a*x + b*y + c*z + d >= 0 for
 * every plane. Bounds.intersect(CachedFrustum) does the test.
 */

class CachedFrustum {

    double planes[][] = new double[6][4];

    void set(Vector4d p[]) {
	for (int i = 0; i < 6; i++) {
	    planes[i][0] = p[i].x;
	    planes[i][1] = p[i].y;
	    planes[i][2] = p[i].z;
	    planes[i][3] = p[i].w;
	}
    }

}
