/*
 * Checks that SunAudioClip plays its data once through a plain AudioDataStream and loops it
 * through a ContinuousAudioDataStream. The clip keeps its current stream registered with
 * AudioPlayer.player and takes it out on loop or stop, and input without an audio header fails in
 * the constructor.
 */
package com.sun.j3d.audio;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import org.junit.Test;

public class SunAudioClipTest {

    @Test
    public void playLoopAndStop() throws IOException {
	byte data[] = {1, 2, 3};
	SunAudioClip clip = new SunAudioClip(new ByteArrayInputStream(AudioFiles.wav(8000, 8, 1, data)));
	clip.play();
	AudioDataStream once = clip.stream;
	assertSame(AudioDataStream.class, once.getClass());
	assertTrue(AudioPlayer.player.streams.contains(once));
	byte b[] = new byte[4];
	// The three data bytes come back, then the end of the stream.
	assertEquals(3, once.read(b, 0, 4));
	assertEquals(-1, once.read());

	clip.loop();
	// loop takes the one-shot stream out of the player before adding its looping stream.
	assertFalse(AudioPlayer.player.streams.contains(once));
	AudioDataStream loop = clip.stream;
	assertTrue(loop instanceof ContinuousAudioDataStream);
	assertTrue(AudioPlayer.player.streams.contains(loop));
	int got[] = new int[7];
	for (int i = 0; i < got.length; i++)
	    got[i] = loop.read();
	// After the last byte the looping stream starts over, so seven reads give 1, 2, 3 twice and
	// then 1.
	assertArrayEquals(new int[] {1, 2, 3, 1, 2, 3, 1}, got);

	clip.stop();
	assertFalse(AudioPlayer.player.streams.contains(loop));
    }

    @Test(expected = IOException.class)
    public void aStreamThatIsNotAudioFails() throws IOException {
	// Plain text carries no WAV or .au header.
	new SunAudioClip(new ByteArrayInputStream("plain text".getBytes()));
    }
}
