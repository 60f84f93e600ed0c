/*
 * Replacement for the outside stream over AudioData: it reads the data
 * once. Its close() may throw IOException, as SunAudioClip expects.
 */
package com.sun.j3d.audio;

import java.io.ByteArrayInputStream;

public
class AudioDataStream extends ByteArrayInputStream {

    public AudioDataStream(AudioData data) {
	super(data.buffer);
    }

}
