package com.sun.j3d.audio;

/**
 * The format of an audio stream. The sample size is in bytes per sample
 * of one channel, so one second of data is
 * sampleSize * channels * sampleRate bytes.
 */

public
class AudioFormat extends Format {

    public static final String LINEAR = "LINEAR";
    public static final String ULAW = "ULAW";

    int sampleRate;
    int sampleSize;
    int channels;

    public AudioFormat(String encoding, int sampleRate, int sampleSize,
		       int channels) {
	super(encoding);
	this.sampleRate = sampleRate;
	this.sampleSize = sampleSize;
	this.channels = channels;
    }

    public int getSampleRate() {
	return sampleRate;
    }

    public int getSampleSize() {
	return sampleSize;
    }

    public int getChannels() {
	return channels;
    }

}
