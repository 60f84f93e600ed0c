package javax.media.j3d;

/**
 * The base of the scene graph objects that an application holds; the
 * state that the traverser works on is in retained.
 */

class SceneGraphObject {

    Object retained;

}
