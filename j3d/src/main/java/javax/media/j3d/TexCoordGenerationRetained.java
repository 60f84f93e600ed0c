package javax.media.j3d;

/**
 * Texture coordinates generated instead of taken from the geometry.
 */

class TexCoordGenerationRetained extends NodeComponentRetained {

    boolean enable = true;

}
