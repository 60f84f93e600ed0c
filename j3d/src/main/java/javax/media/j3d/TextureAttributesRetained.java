package javax.media.j3d;

/**
 * How a texture is applied; textureMode 4 blends the texture's alpha.
 */

class TextureAttributesRetained extends NodeComponentRetained {

    int textureMode = 0;

}
