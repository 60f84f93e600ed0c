/*
 * Replacement for the outside audio data class: the audio bytes of a
 * clip, read once and held in memory.
 */
package com.sun.j3d.audio;

public
class AudioData {

    byte buffer[];

    public AudioData(byte buffer[]) {
	this.buffer = buffer;
    }

}
