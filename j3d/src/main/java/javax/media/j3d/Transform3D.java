package javax.media.j3d;

import javax.vecmath.Vector3d;

/**
 * A 4x4 affine transform, held in mat as 16 doubles in row-major order.
 * A new transform is the identity.
 */

class Transform3D {

    /**
     * getType bit: the 3x3 part is a rotation times one uniform scale.
     */
    static final int CONGRUENT = 0x40;

    double mat[] = new double[16];

    Transform3D() {
	setIdentity();
    }

    void setIdentity() {
	for (int i = 0; i < 16; i++)
	    mat[i] = (i % 5 == 0) ? 1.0 : 0.0;
    }

    void set(Transform3D t) {
	System.arraycopy(t.mat, 0, mat, 0, 16);
    }

    synchronized void getWithLock(Transform3D t) {
	t.set(this);
    }

    // this = a * b; either may be this
    void mul(Transform3D a, Transform3D b) {
	double m[] = new double[16];
	for (int r = 0; r < 4; r++)
	    for (int c = 0; c < 4; c++)
		for (int k = 0; k < 4; k++)
		    m[4*r+c] += a.mat[4*r+k] * b.mat[4*k+c];
	mat = m;
    }

    // this = this * b
    void mul(Transform3D b) {
	mul(this, b);
    }

    void setTranslation(Vector3d v) {
	mat[3] = v.x;
	mat[7] = v.y;
	mat[11] = v.z;
    }

    // Length of column c of the 3x3 part: the scale along that axis
    double axisScale(int c) {
	return Math.sqrt(mat[c]*mat[c] + mat[4+c]*mat[4+c] + mat[8+c]*mat[8+c]);
    }

    /**
     * The largest scale along any axis, so a distance scaled by it is
     * never shorter than the transformed one.
     */
    double getDistanceScale() {
	return Math.max(axisScale(0), Math.max(axisScale(1), axisScale(2)));
    }

    /**
     * CONGRUENT when the 3x3 columns are orthogonal and of one length.
     */
    int getType() {
	double s = axisScale(0);
	double eps = 1e-9 * Math.max(1.0, s * s);
	if (Math.abs(axisScale(1) - s) > eps || Math.abs(axisScale(2) - s) > eps)
	    return 0;
	for (int a = 0; a < 3; a++) {
	    int b = (a + 1) % 3;
	    double dot = mat[a]*mat[b] + mat[4+a]*mat[4+b] + mat[8+a]*mat[8+b];
	    if (Math.abs(dot) > eps)
		return 0;
	}
	return CONGRUENT;
    }

    /**
     * Sets this to the inverse of the affine transform t.
     */
    void invert(Transform3D t) {
	double m[] = t.mat;
	double c00 = m[5]*m[10] - m[6]*m[9];
	double c01 = m[6]*m[8] - m[4]*m[10];
	double c02 = m[4]*m[9] - m[5]*m[8];
	double det = m[0]*c00 + m[1]*c01 + m[2]*c02;
	double r[] = new double[16];

	r[0] = c00 / det;
	r[1] = (m[2]*m[9] - m[1]*m[10]) / det;
	r[2] = (m[1]*m[6] - m[2]*m[5]) / det;
	r[4] = c01 / det;
	r[5] = (m[0]*m[10] - m[2]*m[8]) / det;
	r[6] = (m[2]*m[4] - m[0]*m[6]) / det;
	r[8] = c02 / det;
	r[9] = (m[1]*m[8] - m[0]*m[9]) / det;
	r[10] = (m[0]*m[5] - m[1]*m[4]) / det;
	for (int i = 0; i < 3; i++)
	    r[4*i+3] = -(r[4*i]*m[3] + r[4*i+1]*m[7] + r[4*i+2]*m[11]);
	r[15] = 1.0;
	mat = r;
    }

    /**
     * Transforms the point p[0..2] in place.
     */
    void transform(double p[]) {
	double x = p[0], y = p[1], z = p[2];
	for (int i = 0; i < 3; i++)
	    p[i] = mat[4*i]*x + mat[4*i+1]*y + mat[4*i+2]*z + mat[4*i+3];
    }

    public boolean equals(Object o) {
	return (o instanceof Transform3D) &&
	    java.util.Arrays.equals(mat, ((Transform3D) o).mat);
    }

    public int hashCode() {
	return java.util.Arrays.hashCode(mat);
    }

}
