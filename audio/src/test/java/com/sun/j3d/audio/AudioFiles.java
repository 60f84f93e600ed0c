/*
 * Builds minimal WAV images, with one fmt chunk and one data chunk, and .au images, with a 32-byte
 * header. file() writes either to a temporary file and returns its URL for tests that load sounds
 * by URL.
 */
package com.sun.j3d.audio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Builds small WAV and .au inputs for the tests.
 */
class AudioFiles {

    static byte[] wav(int rate, int bits, int chans, byte data[]) {
	ByteArrayOutputStream o = new ByteArrayOutputStream();
	// Bytes per frame, e.g. 16-bit stereo gives 2 * 16 / 8 = 4.
	int frame = chans * bits / 8;
	o.writeBytes("RIFF".getBytes());
	// The RIFF size counts everything after this field: 4 bytes of "WAVE", 24 of fmt chunk and 8
	// of data header, 36 in all, plus the data.
	le(o, 36 + data.length, 4);
	o.writeBytes("WAVEfmt ".getBytes());
	le(o, 16, 4);
	le(o, 1, 2);
	le(o, chans, 2);
	le(o, rate, 4);
	le(o, rate * frame, 4);
	le(o, frame, 2);
	le(o, bits, 2);
	o.writeBytes("data".getBytes());
	le(o, data.length, 4);
	o.writeBytes(data);
	return o.toByteArray();
    }

    // size -1 writes the all-ones "unknown" size field
    static byte[] au(int encoding, int rate, int chans, int size,
		     byte data[]) {
	ByteArrayOutputStream o = new ByteArrayOutputStream();
	o.writeBytes(".snd".getBytes());
	// The data offset 32 is the header length, 4 magic bytes plus seven 4-byte fields; the two
	// zero words fill out the annotation.
	int fields[] = {32, size, encoding, rate, chans, 0, 0};
	// Each field goes out big-endian, high byte first, and write keeps only the low 8 bits of each
	// shifted value.
	for (int i = 0; i < fields.length; i++)
	    for (int s = 24; s >= 0; s -= 8)
		o.write(fields[i] >> s);
	o.writeBytes(data);
	return o.toByteArray();
    }

    /**
     * Writes the n low bytes of v, least significant first.
     */
    static void le(ByteArrayOutputStream o, int v, int n) {
	for (int i = 0; i < n; i++)
	    o.write(v >> (8 * i));
    }

    static URL file(byte b[], String suffix) throws IOException {
	File f = File.createTempFile("sound", suffix);
	f.deleteOnExit();
	FileOutputStream out = new FileOutputStream(f);
	out.write(b);
	out.close();
	return f.toURI().toURL();
    }
}
