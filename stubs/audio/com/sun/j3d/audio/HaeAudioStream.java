/*
 * Stand-in for the audio mixer engine's stream over a container stream:
 * it keeps its rate and reverb flag, closes the container stream on
 * close, and makes no sound.
 */
package com.sun.j3d.audio;

import java.io.IOException;

public
class HaeAudioStream extends HaeWaveStream {

    AudioContainerInputStream acis;
    String name;
    float sampleRate;

    public HaeAudioStream(AudioContainerInputStream acis, String name) {
	this.acis = acis;
	this.name = name;
	sampleRate = ((AudioFormat) acis.getFormat()[0]).getSampleRate();
    }

    public void setSampleRate(float rate) {
	sampleRate = rate;
    }

    public void setReverb(boolean reverb) {
	this.reverb = reverb;
    }

    public void close() {
	super.close();
	try {
	    acis.close();
	} catch (IOException e) {
	}
    }

}
