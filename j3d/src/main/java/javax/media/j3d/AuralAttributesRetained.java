package javax.media.j3d;

/**
 * The acoustics of a soundscape; aaDirty means they changed.
 */

class AuralAttributesRetained extends NodeComponentRetained {

    boolean aaDirty = true;

}
