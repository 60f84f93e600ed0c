/*
 * Stand-in for the audio mixer engine's playing stream: it keeps the state
 * it is given (playing, paused, gain, pan, reverb, volume) and makes no
 * sound.
 */
package com.sun.j3d.audio;

public
class HaeWaveStream {

    boolean playing = false;
    boolean paused = false;
    boolean closed = false;
    boolean reverb = false;
    double gain = 1.0;
    double pan = 0.0;	// -1 full left, 0 centre, 1 full right
    float volume = 1.0f;

    // A closed stream cannot be started again, as on the engine
    public void start(double gain, double pan, boolean reverb) {
	if (closed)
	    throw new IllegalStateException("stream is closed");
	this.gain = gain;
	this.pan = pan;
	this.reverb = reverb;
	playing = true;
	paused = false;
    }

    public void stop(boolean fade) {
	playing = false;
	paused = false;
    }

    public void pause() {
	paused = true;
    }

    public void resume() {
	paused = false;
    }

    public void close() {
	stop(false);
	closed = true;
    }

    public void setVolume(float volume) {
	this.volume = volume;
    }

}
