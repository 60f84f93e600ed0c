/*
 * Tests AudioContainerInputStream.getStream on WAV and .au images built in memory by AudioFiles.
 * They check the format, data position and length it reports, plain and low-pass filtered reads of
 * the audio data, and that other input fails with an IOException.
 */
package com.sun.j3d.audio;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import org.junit.Test;

public class AudioContainerInputStreamTest {

    static AudioContainerInputStream stream(byte b[]) throws IOException {
	return AudioContainerInputStream.getStream(new ByteArrayInputStream(b));
    }

    @Test
    public void nativeStreamGivesDataLengthOfWavAndAu() throws IOException {
	// The WAV holds 400 data bytes and the .au header gives a size field of 300, so each length
	// comes from the container header.
	byte wav[] = AudioFiles.wav(8000, 16, 2, new byte[400]);
	byte au[] = AudioFiles.au(1, 8000, 1, 300, new byte[300]);
	assertEquals(400, new NativeAudioStream(new ByteArrayInputStream(wav)).getLength());
	assertEquals(300, new NativeAudioStream(new ByteArrayInputStream(au)).getLength());
    }

    @Test
    public void readIntAndReadFullyGiveTheAudioData() throws IOException {
	byte data[] = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
	AudioContainerInputStream s = stream(AudioFiles.wav(8000, 8, 1, data));
	int buf[] = new int[2];
	// Six bytes go into two ints, packed high byte first: bytes 1..4 fill the first int as
	// 0x01020304 and bytes 5..6 give 0x0506.
	assertEquals(6, s.read(buf, 6));
	assertEquals(0x01020304, buf[0]);
	assertEquals(0x0506, buf[1]);
	byte rest[] = new byte[4];
	assertEquals(4, s.readFully(rest, 0, 4));
	assertArrayEquals(new byte[] {7, 8, 9, 10}, rest);
	// All ten data bytes are consumed by now, so readFully reports the end with -1.
	assertEquals(-1, s.readFully(rest, 0, 4));
    }

    @Test
    public void filteringSmoothsASquareWave() throws IOException {
	// 16-bit mono: 8 samples at 0, then 8 at 10000, little-endian
	byte data[] = new byte[32];
	for (int i = 8; i < 16; i++) {
	    // Each sample from index 8 on is 10000, written low byte first.
	    data[2*i] = (byte) 10000;
	    data[2*i+1] = (byte) (10000 >> 8);
	}
	AudioContainerInputStream s = stream(AudioFiles.wav(8000, 16, 1, data));
	byte out[] = new byte[32];
	// Without filtering, read hands back the data bytes unchanged.
	assertEquals(32, s.read(out, 0, 32));
	assertArrayEquals(data, out);

	s = stream(AudioFiles.wav(8000, 16, 1, data));
	// At 8000 Hz a 500 Hz cutoff gives a = 1 - exp(-2π·500/8000) ≈ 0.325, so the first high output
	// is about 3250 and the eighth about 9570, rising each step but never reaching 10000.
	s.setFiltering(true, 500.0f);
	assertEquals(32, s.read(out, 0, 32));
	int last = 0;
	for (int i = 8; i < 16; i++) {
	    // Rebuilds each signed 16-bit little-endian sample from its two bytes.
	    int y = (short) ((out[2*i+1] << 8) | (out[2*i] & 0xff));
	    assertTrue(y > last && y < 10000);
	    last = y;
	}
    }

    @Test
    public void headersGiveFormatPositionAndLength() throws IOException {
	// The WAV header is 12 bytes of RIFF and WAVE, 24 of fmt chunk and 8 of data chunk header, so
	// the data starts at 44; 16 bits give a sample size of 2 bytes.
	AudioContainerInputStream s = stream(AudioFiles.wav(44100, 16, 2, new byte[8]));
	AudioFormat af = (AudioFormat) s.getFormat()[0];
	assertEquals(AudioFormat.LINEAR, af.getEncoding());
	assertEquals(44100, af.getSampleRate());
	assertEquals(2, af.getSampleSize());
	assertEquals(2, af.getChannels());
	assertEquals(44, s.getDataPos());

	// The .au header is 32 bytes: readAu reads 24 and skips the 8 up to the offset of 32.
	s = stream(AudioFiles.au(1, 8000, 1, 5, new byte[] {9, 8, 7, 6, 5}));
	af = (AudioFormat) s.getFormat()[0];
	assertEquals(AudioFormat.ULAW, af.getEncoding());
	assertEquals(1, af.getSampleSize());
	assertEquals(32, s.getDataPos());
	assertEquals(9, s.read());

	// Encoding 3 maps to a sample size of 2, and a size field of -1 leaves the total unknown.
	s = stream(AudioFiles.au(3, 8000, 2, -1, new byte[4]));
	assertEquals(2, ((AudioFormat) s.getFormat()[0]).getSampleSize());
	assertTrue(s.getTotalBytes() <= 0);
    }

    @Test
    public void anythingElseIsAnIOException() {
	// The inputs are a wrong magic word, an .au encoding that readAu rejects, and two bytes, too
	// short for the four-byte magic.
	byte bad[][] = {"not audio at all".getBytes(), AudioFiles.au(27, 8000, 1, 0, new byte[0]), new byte[2]};
	for (int i = 0; i < bad.length; i++) {
	    try {
		stream(bad[i]);
		fail("no IOException for input " + i);
	    } catch (IOException e) {
	    }
	}
    }
}
