/*
 * Replacement for the outside audio stream class that SunAudioClip loads
 * a clip through: it reads the header with AudioContainerInputStream and
 * gives all the audio data as AudioData.
 */
package com.sun.j3d.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public
class AudioStream {

    AudioContainerInputStream acis;

    public AudioStream(InputStream in) throws IOException {
	acis = AudioContainerInputStream.getStream(in);
    }

    /**
     * Reads the audio data: as many bytes as the header gives, or up to
     * the end of the stream when it gives none.
     */
    public AudioData getData() throws IOException {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	int total = acis.getTotalBytes();
	byte buf[] = new byte[MediaInputStream.MAX_READ_LIMIT];
	int len = buf.length;

	while (total <= 0 || out.size() < total) {
	    if (total > 0)
		len = Math.min(buf.length, total - out.size());
	    int n = acis.read(buf, 0, len);
	    if (n < 0)
		break;
	    out.write(buf, 0, n);
	}
	return new AudioData(out.toByteArray());
    }

}
