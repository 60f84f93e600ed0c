package javax.media.j3d;

/**
 * A sound (nodeType 12 background, 13 point, 14 cone), scheduled where
 * its schedulingRegion is; soundDirty bits 0x40 and 0x80 mean the region
 * changed. The sound is its own mirror.
 */

class SoundRetained extends LeafRetained {

    Bounds schedulingRegion = null;
    int soundDirty = 0xc0;

    SoundRetained() {
	nodeType = 13;
    }

    SoundRetained getMirrorSound(HashKey key) {
	return this;
    }

    void setDirtyFlag(int flag) {
	soundDirty |= flag;
    }

}
