package javax.media.j3d;

/**
 * A 2D image, as used by backgrounds, rasters and textures.
 */

class ImageComponent2D extends SceneGraphObject {

    ImageComponent2D(ImageComponentRetained r) {
	retained = r;
	r.source = this;
    }

}
