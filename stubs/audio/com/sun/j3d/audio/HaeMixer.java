/*
 * Stand-in for the audio mixer engine's mixer: it keeps the state it is
 * given and makes no sound.
 */
package com.sun.j3d.audio;

public
class HaeMixer {

    static final int VOICES = 32;

    boolean engaged = false;
    int reverbType = 0;

    public void reengageAudio() {
	engaged = true;
    }

    public void disengageAudio() {
	engaged = false;
    }

    public int getSoundVoiceCount() {
	return VOICES;
    }

    public void setReverbType(int type) {
	reverbType = type;
    }

}
