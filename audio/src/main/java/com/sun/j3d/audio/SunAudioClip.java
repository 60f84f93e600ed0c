package com.sun.j3d.audio;

import java.applet.AudioClip;
import java.io.IOException;
import java.io.InputStream;

/**
 * The default implementation of the audio clip interface.
 */

public class SunAudioClip implements AudioClip {

  AudioData data;
  AudioDataStream stream;
  boolean DEBUG = false;

  /**
   * Constructor.
   * @param s the InputStream from which to load the sound.
   */
  public SunAudioClip(InputStream s) throws IOException {
      if(DEBUG) System.out.println("Instantiating com.sun.j3d.audio.SunAudioClip");
      // The whole clip is read into memory once. Each play or loop then creates a fresh stream
      // over the same data.
      data = new AudioStream(s).getData();
  }

/**
 * Stops and closes the current stream.
 */
  protected void finalize() {
      if (stream != null) {
	AudioPlayer.player.stop(stream);
	  try {
	    stream.close();
	  }
	  catch(IOException e) {}
      }
  }

  /**
   * Plays the clip in a continuous loop.
   */
    public synchronized void loop() {
	if (data != null) {
		// Stopping first ensures that at most one stream per clip is playing.
		stop();
		stream = new ContinuousAudioDataStream(data);
		AudioPlayer.player.start(stream);
		if (DEBUG) System.err.println("Clip should be looping");
	  }
    }
  
  /**
   * Plays the clip once.
   */
    public synchronized void play() {
	if (data != null) {
		stop();
		stream = new AudioDataStream(data);
		AudioPlayer.player.start(stream);
		if (DEBUG) System.err.println("Clip should be playing");
	  }
    }    

  /**
   * Stops playing this clip.
   */
  public synchronized void stop() {

        // The stream is only stopped here. It is closed in finalize, or simply replaced by the
        // next play or loop.
        if (stream != null) {
	  AudioPlayer.player.stop(stream);
	}

	if (DEBUG) System.err.println("Clip should be stopped");
  }

  /**
   * Returns the name of the class
   */
  public String toString() {
    return getClass().toString();
  }
    }
