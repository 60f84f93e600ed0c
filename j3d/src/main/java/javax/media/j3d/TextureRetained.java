package javax.media.j3d;

/**
 * A texture: its images, one a mipmap level.
 */

class TextureRetained extends NodeComponentRetained {

    boolean enable = true;
    ImageComponentRetained images[];
    boolean isAlphaNeedUpdate = false;

    TextureRetained(ImageComponentRetained images[]) {
	this.images = images;
    }

}
