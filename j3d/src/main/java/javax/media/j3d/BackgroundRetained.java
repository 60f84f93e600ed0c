package javax.media.j3d;

import javax.vecmath.Color3f;

/**
 * A background: a colour, an image, or geometry, used where its
 * applicationRegion meets the view platform's scheduling sphere.
 */

class BackgroundRetained extends LeafRetained {

    Color3f color = new Color3f(0.0f, 0.0f, 0.0f);
    ImageComponentRetained image = null;
    BranchGroup geometryBranch = null;
    Bounds applicationRegion = null;
    int isDirty = 1;

    BackgroundRetained() {
	nodeType = 1;
    }

    void setColor(Color3f c) {
	color = new Color3f(c.x, c.y, c.z);
    }

    void setImage(ImageComponent2D img) {
	image = (img == null) ? null : (ImageComponentRetained) img.retained;
    }

}
