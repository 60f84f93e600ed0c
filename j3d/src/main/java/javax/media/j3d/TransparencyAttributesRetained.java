/*
 * Holds an appearance's transparency value, which starts at zero (opaque).
 */
package javax.media.j3d;

/**
 * Transparency, 0 (opaque) to 1.
 */

class TransparencyAttributesRetained extends NodeComponentRetained {

    float transparency = 0.0f;

}
