package javax.media.j3d;

/**
 * An image's pixels as the renderer takes them: format is the pixel
 * format, lastAlpha the alpha last applied to it. source is the
 * application's object for it.
 */

class ImageComponentRetained extends NodeComponentRetained {

    int format;
    float lastAlpha = 1.0f;
    boolean alphaChanged = false;
    SceneGraphObject source = null;

    ImageComponentRetained(int format) {
	this.format = format;
    }

}
