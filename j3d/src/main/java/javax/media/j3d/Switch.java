package javax.media.j3d;

/**
 * Values of a switch's whichChild besides a child index: none (-1), all
 * children (-2), or the children set in its child mask (-3).
 */

class Switch {

    static final int CHILD_NONE = -1;
    static final int CHILD_ALL = -2;
    static final int CHILD_MASK = -3;

}
