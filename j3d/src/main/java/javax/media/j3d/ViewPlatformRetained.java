package javax.media.j3d;

/**
 * The view platform: where a view stands in the virtual world. Its
 * scheduling sphere, of activationRadius in its own coordinates, is where
 * backgrounds, clips and behaviors apply.
 */

class ViewPlatformRetained extends LeafRetained {

    Locale locale = null;
    double activationRadius = 62.0;
    BoundingSphere schedSphere = new BoundingSphere(0.0, 0.0, 0.0, 62.0);

    Transform3D vpcToVworld = new Transform3D();
    Transform3D vworldToVpc = new Transform3D();

    ViewPlatformRetained() {
	nodeType = 16;
    }

    /**
     * Takes the platform's local-to-vworld transform, as the last pass set
     * it, as view platform coordinates to vworld, and places the
     * scheduling sphere there.
     */
    void evaluateViewPlatformTransform() {
	vpcToVworld.set(getLocalToVworld(""));
	vworldToVpc.invert(vpcToVworld);
	schedSphere.transform(new BoundingSphere(0.0, 0.0, 0.0,
						 activationRadius),
			      vpcToVworld);
    }

    Transform3D getVpcToVworld() {
	return vpcToVworld;
    }

    Transform3D getVworldToVpc() {
	return vworldToVpc;
    }

}
