/*
 * Drives J3DHaeStream's static API with a temporary WAV file and a temporary .au file. It checks
 * that loading gives consecutive indexes and durations in milliseconds, and that single and paired
 * start, pause, unpause and stop change the HaeAudioStream held at the index. It also checks that
 * bad indexes give -1 and that reverb, gain, rate and filtering reach the mixer or the stream. The
 * mixer is initialized once for the class and every test shares soundSamples, so each test takes
 * its indexes from loadSound.
 */
package com.sun.j3d.audio;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.URL;
import org.junit.BeforeClass;
import org.junit.Test;

public class J3DHaeStreamTest {

    static URL wav, au;

    @BeforeClass
    public static void files() throws IOException {
	// one second of 16-bit stereo at 44.1 kHz; half a second of mu-law at 8 kHz
	wav = AudioFiles.file(AudioFiles.wav(44100, 16, 2, new byte[176400]), ".wav");
	// 176400 bytes are 44100 frames of 4 bytes, 1000 ms; 4000 one-byte mu-law samples at 8000 Hz
	// are 500 ms.
	au = AudioFiles.file(AudioFiles.au(1, 8000, 1, 4000, new byte[4000]), ".au");
	J3DHaeStream.initialize();
    }

    static HaeAudioStream sample(int index) {
	// Looks the stream up directly in soundSamples so a test can inspect the fields a call
	// changed.
	return (HaeAudioStream) J3DHaeStream.soundSamples.elementAt(index);
    }

    @Test
    public void loadSoundGivesIndexAndDuration() throws IOException {
	int w = J3DHaeStream.loadSound(wav);
	int a = J3DHaeStream.loadSound(au);
	// Consecutive loads take consecutive indexes.
	assertEquals(w + 1, a);
	assertEquals(1000, J3DHaeStream.getSampleDuration(w));
	assertEquals(500, J3DHaeStream.getSampleDuration(a));
	// Neither a file without an audio header nor a null URL gets an index.
	assertEquals(-1, J3DHaeStream.loadSound(AudioFiles.file("text".getBytes(), ".txt")));
	assertEquals(-1, J3DHaeStream.loadSound(null));
    }

    @Test
    public void playOneSound() {
	int i = J3DHaeStream.loadSound(wav);
	HaeAudioStream s = sample(i);
	assertEquals(0, J3DHaeStream.startSample(i, 0, 0.5f));
	assertTrue(s.playing);
	assertEquals(0.5, s.gain, 0.0);
	assertTrue(J3DHaeStream.getStartTime(i) > 0);
	assertEquals(0, J3DHaeStream.pauseSample(i));
	assertTrue(s.paused);
	assertEquals(0, J3DHaeStream.unpauseSample(i));
	assertFalse(s.paused);
	// Stopping closes the stream and puts a new, unplayed stream at the same index, so the start
	// time drops to 0 and the index can be started again.
	assertEquals(0, J3DHaeStream.stopSample(i));
	assertTrue(s.closed && !s.playing);
	assertNotSame(s, sample(i));
	assertEquals(0, J3DHaeStream.getStartTime(i));
	assertEquals(0, J3DHaeStream.startSample(i, 0, 1.0f));
	assertEquals(HaeMixer.VOICES, J3DHaeStream.getTotalChannels());
	// close disengages the mixer; initialize is called again because later tests share it.
	assertTrue(J3DHaeStream.close());
	assertFalse(J3DHaeStream.mixer.engaged);
	J3DHaeStream.initialize();
	assertTrue(J3DHaeStream.mixer.engaged);
    }

    @Test
    public void playAStereoPair() {
	int l = J3DHaeStream.loadSound(wav);
	int r = J3DHaeStream.loadSound(au);
	HaeAudioStream left = sample(l), right = sample(r);
	assertEquals(0, J3DHaeStream.startSamples(l, r, 0, 0.5f, 0.7f, 1, 2));
	assertTrue(left.playing && right.playing);
	// In a started pair, the first index is panned fully left and the second fully right.
	assertEquals(-1.0, left.pan, 0.0);
	assertEquals(1.0, right.pan, 0.0);
	assertEquals(0.7, right.gain, 1e-6);
	assertTrue(J3DHaeStream.getStartTime(l) > 0);
	assertEquals(0, J3DHaeStream.pauseSamples(l, r));
	assertTrue(left.paused && right.paused);
	assertEquals(0, J3DHaeStream.unpauseSamples(l, r));
	assertFalse(left.paused || right.paused);
	assertEquals(0, J3DHaeStream.stopSamples(l, r));
	assertTrue(left.closed && right.closed);
	assertNotSame(left, sample(l));
	assertNotSame(right, sample(r));
	assertEquals(0, J3DHaeStream.getStartTime(l));
    }

    @Test
    public void changeASound() {
	int i = J3DHaeStream.loadSound(au);
	HaeAudioStream s = sample(i);
	J3DHaeStream.setSampleGain(i, 0.25f);
	assertEquals(0.25f, s.volume, 0.0f);
	J3DHaeStream.scaleSampleRate(i, 0.5f);
	J3DHaeStream.scaleSampleRate(i, 0.5f);
	// Two scalings by 0.5 take the .au rate from 8000 to 4000.
	assertEquals(4000.0f, s.sampleRate, 0.0f);
	J3DHaeStream.setReverb(i, 2, true);
	// Per these asserts, the mixer receives the reverb type plus one: 2 gives 3, 4 gives 5 and 1
	// gives 2.
	assertEquals(3, J3DHaeStream.mixer.reverbType);
	assertTrue(s.reverb);
	J3DHaeStream.setFiltering(i, true, 1000.0f);
	assertTrue(s.acis.lowPassFlag);
	assertEquals(1000.0f, s.acis.lowPassCutoff, 0.0f);
    }

    @Test
    public void badIndexesGiveMinusOne() {
	int n = J3DHaeStream.soundSamples.size();
	assertEquals(-1, J3DHaeStream.getSampleDuration(-1));
	assertEquals(-1, J3DHaeStream.getSampleDuration(n));
	assertEquals(-1, J3DHaeStream.startSample(-1, 0, 1.0f));
	assertEquals(-1, J3DHaeStream.startSample(n, 0, 1.0f));
	assertEquals(-1, J3DHaeStream.stopSample(n));
	assertEquals(-1, J3DHaeStream.startSamples(0, -1, 0, 1.0f, 1.0f, 0, 0));
	assertEquals(-1, J3DHaeStream.startSamples(n, 0, 0, 1.0f, 1.0f, 0, 0));
	assertEquals(-1, J3DHaeStream.stopSamples(-1, 0));
	assertEquals(-1, J3DHaeStream.stopSamples(0, n));
	// A bad index gives a start time of 0 rather than -1, and setSampleGain with one must simply
	// return.
	assertEquals(0, J3DHaeStream.getStartTime(n));
	J3DHaeStream.setSampleGain(n, 1.0f);
    }

    @Test
    public void reverbIsSetOnlyWhenItChanges() {
	int i = J3DHaeStream.loadSound(wav);
	HaeAudioStream s = sample(i);
	J3DHaeStream.setReverb(i, 4, false);
	assertEquals(5, J3DHaeStream.mixer.reverbType);

	// same type and flag: neither mixer nor stream is touched
	J3DHaeStream.mixer.reverbType = 0;
	s.reverb = true;
	J3DHaeStream.setReverb(i, 4, false);
	assertEquals(0, J3DHaeStream.mixer.reverbType);
	assertTrue(s.reverb);

	// same type, new flag: only the stream changes
	J3DHaeStream.setReverb(i, 4, true);
	assertEquals(0, J3DHaeStream.mixer.reverbType);
	assertTrue(s.reverb);
	J3DHaeStream.setReverb(i, 4, false);
	assertFalse(s.reverb);

	// a new type sets the flag again even when it has not changed
	s.reverb = true;
	J3DHaeStream.setReverb(i, 1, false);
	assertEquals(2, J3DHaeStream.mixer.reverbType);
	assertFalse(s.reverb);
    }

    @Test
    public void aPairStartsTheLowerUsageFirst() {
	// a closed left stream fails to start: the right one has started only when it went first
	int l = J3DHaeStream.loadSound(wav);
	int r = J3DHaeStream.loadSound(wav);
	// A closed stream cannot start, so any start of the left sound fails.
	sample(l).close();
	// With counts 1 and 2 the left sound goes first and fails, so the right never starts; with 2
	// and 2 the right goes first and is already playing when the left fails.
	assertEquals(-1, J3DHaeStream.startSamples(l, r, 0, 1.0f, 1.0f, 1, 2));
	assertFalse(sample(r).playing);
	assertEquals(0, J3DHaeStream.getStartTime(l));
	assertEquals(-1, J3DHaeStream.startSamples(l, r, 0, 1.0f, 1.0f, 2, 2));
	assertTrue(sample(r).playing);
	// The closed stream still sits at its index, so a single start fails too.
	assertEquals(-1, J3DHaeStream.startSample(l, 0, 1.0f));
    }
}
