package com.sun.j3d.audio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An AudioContainerInputStream reads the header of a RIFF WAVE (PCM) or an
 * .au (.snd) container and is then placed at the first byte of the audio
 * data. While filtering is on, the linear samples read through
 * read(byte[], int, int) pass a one-pole low-pass filter per channel.
 */

public
class AudioContainerInputStream extends MediaInputStream {

    // Bytes of header read before the audio data
    long dataPos = 0;

    // Bytes of audio data as the header gives them, 0 or less when unknown
    int totalBytes = -1;

    // .au data is big-endian and signed; 8-bit WAV data is unsigned
    boolean bigEndian = false;

    boolean lowPassFlag = false;
    float lowPassCutoff = 0.0f;

    // The filter's last output, one per channel
    float lastSample[] = null;

    AudioContainerInputStream(InputStream in) {
	super(in);
	f = new Format[1];
    }

    /**
     * Reads the container header of in and returns a stream placed at the
     * first byte of its audio data. Anything but WAV or .au is an
     * IOException.
     */
    public static AudioContainerInputStream getStream(InputStream in)
	throws IOException {

	AudioContainerInputStream s = new AudioContainerInputStream(in);
	String magic = new String(s.readHeader(4), "ISO-8859-1");

	if (magic.equals("RIFF"))
	    s.readWave();
	else if (magic.equals(".snd"))
	    s.readAu();
	else
	    throw new IOException("not a WAV or .au audio stream");
	return s;
    }

    // Reads exactly len header bytes
    byte[] readHeader(int len) throws IOException {
	byte b[] = new byte[len];
	int n = 0;
	while (n < len) {
	    int m = in.read(b, n, len - n);
	    if (m < 0)
		throw new EOFException("audio header ends early");
	    n += m;
	}
	dataPos += len;
	return b;
    }

    static int intLE(byte b[], int i) {
	return (b[i] & 0xff) | ((b[i+1] & 0xff) << 8) |
	    ((b[i+2] & 0xff) << 16) | (b[i+3] << 24);
    }

    static int shortLE(byte b[], int i) {
	return (b[i] & 0xff) | ((b[i+1] & 0xff) << 8);
    }

    static int intBE(byte b[], int i) {
	return (b[i] << 24) | ((b[i+1] & 0xff) << 16) |
	    ((b[i+2] & 0xff) << 8) | (b[i+3] & 0xff);
    }

    void readWave() throws IOException {
	readHeader(4);		// RIFF size
	if (!new String(readHeader(4), "ISO-8859-1").equals("WAVE"))
	    throw new IOException("RIFF stream is not WAVE");

	// Chunks are skipped up to the data chunk; chunk sizes are padded to even
	while (true) {
	    String id = new String(readHeader(4), "ISO-8859-1");
	    int size = intLE(readHeader(4), 0);
	    if (id.equals("data")) {
		if (fcount == 0)
		    throw new IOException("WAV data chunk before its format");
		totalBytes = size;
		return;
	    }
	    byte b[] = readHeader(size + (size & 1));
	    if (id.equals("fmt ")) {
		if (shortLE(b, 0) != 1)
		    throw new IOException("WAV data is not PCM");
		setFormat(new AudioFormat(AudioFormat.LINEAR, intLE(b, 4),
					  (shortLE(b, 14) + 7) / 8,
					  shortLE(b, 2)));
	    }
	}
    }

    void readAu() throws IOException {
	byte b[] = readHeader(20);
	int offset = intBE(b, 0);
	int encoding = intBE(b, 8);

	bigEndian = true;
	if (encoding == 1)
	    setFormat(new AudioFormat(AudioFormat.ULAW, intBE(b, 12), 1,
				      intBE(b, 16)));
	else if (encoding == 2 || encoding == 3)
	    setFormat(new AudioFormat(AudioFormat.LINEAR, intBE(b, 12),
				      encoding - 1, intBE(b, 16)));
	else
	    throw new IOException(".au encoding " + encoding + " not supported");

	// skip the annotation up to the data offset
	if (offset > 24)
	    readHeader(offset - 24);
	// a size field of all ones (-1) means the length is unknown
	totalBytes = intBE(b, 4);
    }

    public long getDataPos() {
	return dataPos;
    }

    public Format[] getFormat() {
	return f;
    }

    protected void setFormat(Format fmt) {
	f[0] = fmt;
	fcount = 1;
    }

    public int getTotalBytes() {
	return totalBytes;
    }

    public void setFiltering(boolean lowPassFlag, float lowPassCutoff) {
	this.lowPassFlag = lowPassFlag;
	this.lowPassCutoff = lowPassCutoff;
	lastSample = null;
    }

    /**
     * Reads audio data; while filtering is on, whole frames of linear 8- or
     * 16-bit samples are read and low-pass filtered.
     */
    public int read(byte b[], int off, int len) throws IOException {
	AudioFormat af = (AudioFormat) f[0];
	int size = af.getSampleSize();

	if (!lowPassFlag || size > 2 ||
	    !AudioFormat.LINEAR.equals(af.getEncoding()))
	    return in.read(b, off, len);

	int chans = af.getChannels();
	int frame = size * chans;
	if (len >= frame)
	    len -= len % frame;
	int n = in.read(b, off, len);
	// complete a frame that the stream below split
	while (n > 0 && n < len && n % frame != 0) {
	    int m = in.read(b, off + n, len - n);
	    if (m < 0)
		break;
	    n += m;
	}

	if (lastSample == null)
	    lastSample = new float[chans];
	float a = (float) (1.0 - Math.exp(-2.0 * Math.PI * lowPassCutoff /
					   af.getSampleRate()));
	int end = off + n - n % frame;
	for (int p = off, c = 0; p < end; p += size, c = (c + 1) % chans) {
	    int x;
	    if (size == 1)
		x = bigEndian ? b[p] : (b[p] & 0xff) - 128;
	    else if (bigEndian)
		x = (b[p] << 8) | (b[p+1] & 0xff);
	    else
		x = (b[p+1] << 8) | (b[p] & 0xff);

	    lastSample[c] += a * (x - lastSample[c]);
	    int y = Math.round(lastSample[c]);

	    if (size == 1)
		b[p] = (byte) (bigEndian ? y : y + 128);
	    else if (bigEndian) {
		b[p] = (byte) (y >> 8);
		b[p+1] = (byte) y;
	    } else {
		b[p] = (byte) y;
		b[p+1] = (byte) (y >> 8);
	    }
	}
	return n;
    }

}
