package javax.media.j3d;

import javax.vecmath.Color3f;

/**
 * The colour of an object that has no lighting or vertex colours.
 */

class ColoringAttributesRetained extends NodeComponentRetained {

    Color3f color = new Color3f(1.0f, 1.0f, 1.0f);

}
