/*
 * Parses the wrapped input stream as an audio container when constructed, so getLength can report
 * the container's total byte count.
 */
package com.sun.j3d.audio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NativeAudioStream extends FilterInputStream {

    AudioContainerInputStream acis;

    public NativeAudioStream(InputStream in) throws IOException {
	super(in);
	acis = AudioContainerInputStream.getStream(in);
    }

    public int getLength() {
	return acis.getTotalBytes();
    }

}
