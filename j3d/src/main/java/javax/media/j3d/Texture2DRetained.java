/*
 * A two-dimensional texture whose mipmap images the base class keeps as given.
 */
package javax.media.j3d;

/**
 * A two-dimensional texture.
 */

class Texture2DRetained extends TextureRetained {

    Texture2DRetained(ImageComponentRetained images[]) {
	super(images);
    }

}
