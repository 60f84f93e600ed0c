/*
 * Replacement for the outside looping stream over AudioData: at the end
 * of the data it starts again from the beginning, for ever.
 */
package com.sun.j3d.audio;

public
class ContinuousAudioDataStream extends AudioDataStream {

    public ContinuousAudioDataStream(AudioData data) {
	super(data);
    }

    public synchronized int read() {
	if (pos == count)
	    pos = 0;
	return super.read();
    }

    public synchronized int read(byte b[], int off, int len) {
	if (pos == count)
	    pos = 0;
	return super.read(b, off, len);
    }

}
