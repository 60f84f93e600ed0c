package javax.media.j3d;

/**
 * A back clip distance, used where its applicationRegion meets the view
 * platform's scheduling sphere.
 */

class ClipRetained extends LeafRetained {

    Bounds applicationRegion = null;
    boolean isDirty = true;
    double backDistance = 100.0;
    double backDistanceInVworld = 100.0;

    ClipRetained() {
	nodeType = 2;
    }

    // The back distance scales with the clip's local-to-vworld transform
    void setlocalToVworld(Transform3D t, HashKey key) {
	super.setlocalToVworld(t, key);
	backDistanceInVworld = backDistance * t.getDistanceScale();
    }

}
