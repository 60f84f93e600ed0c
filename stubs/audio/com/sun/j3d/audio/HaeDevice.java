/*
 * Stand-in for the audio mixer engine's device: there is no sound device
 * here. It hands out the one mixer.
 */
package com.sun.j3d.audio;

public
class HaeDevice {

    static HaeMixer systemMixer = new HaeMixer();

    public static HaeMixer getSystemMixer() {
	return systemMixer;
    }

}
