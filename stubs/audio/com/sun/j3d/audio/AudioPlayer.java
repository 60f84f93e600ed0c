/*
 * Stand-in for the outside audio player: there is no sound device here.
 * It keeps the set of streams that are playing and makes no sound.
 */
package com.sun.j3d.audio;

import java.io.InputStream;
import java.util.Vector;

public
class AudioPlayer {

    public static final AudioPlayer player = new AudioPlayer();

    Vector streams = new Vector();

    public synchronized void start(InputStream in) {
	if (!streams.contains(in))
	    streams.addElement(in);
    }

    public synchronized void stop(InputStream in) {
	streams.removeElement(in);
    }

}
