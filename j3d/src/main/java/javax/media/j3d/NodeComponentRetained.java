package javax.media.j3d;

/**
 * A component of an appearance; isDirty is nonzero after it changed,
 * until the render queue has sent it. The rendering, polygon, line and
 * point attributes have no more than that here.
 */

class NodeComponentRetained {

    int isDirty = 0;

}
