package com.sun.j3d.audio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * MediaInputStream is a FilterInputStream that also can return
 * Format information.
 */

abstract
class MediaInputStream extends FilterInputStream {

/**
 * The maximum size of each buffer (in bytes) passed to the InputStream
 * to be filled. 2048 = 512 32-bit words.  MAX_READ_LIMIT is used
 * to distribute the filling of very large buffers.
 */

    protected final static int MAX_READ_LIMIT = 2048;


/**
 * An array of format objects found in the media file.
 * The actual number of Format objects found in the array is given by
 * fcount.
 */

    protected Format[] f;


/**
 * The number of format objects in the f[] array.
 */

    protected int fcount;


/**
 * Creates an MediaInputStream from a InputStream.
 * @param in The input stream from which the MediaInputStream is created.
 */

    public MediaInputStream(InputStream in) {
	super(in);
    }


/**
 * Returns the position of the audio data in the stream.
 */

    public abstract long getDataPos();


/**
 * Returns the formats of the stream.
 */

    public abstract Format[] getFormat();


/**
 * Sets the format of the stream.
 */

    protected abstract void setFormat(Format f);


/**
 * read the audio buffer and return as an array.
 * Bytes are packed four to an int, most significant byte first.
 * @param buf integer buffer to be filled with audio data
 * @param len number of bytes to be read
 */

    public synchronized int read(int[] buf, int len) throws IOException {
	// Bytes from in.read() are packed most significant byte first. With len 6, buf[0] holds four
	// bytes and buf[1] holds two bytes in its low 16 bits. buf needs (len+3)/4 elements. The
	// return value equals len.
	int nsample = 0;
	int lenLong = len/4;
	int lenByte = 0;

	for (int i=0; i < lenLong; i++) {
	    buf[i] = 0;
	    for (int j=0; j<4; j++) {
		buf[i] = (buf[i] << 8) | in.read();
		nsample++;
	    }
	}
	lenByte = len - lenLong*4;
	if (lenByte == 0) return nsample;

	// The 1 to 3 trailing bytes are right-aligned in the last int, not shifted to the top.
	buf[lenLong] = 0;
	for (int i=0; i<lenByte; i++) {
	    buf[lenLong] = (buf[lenLong] << 8) | in.read();
	    nsample++;
	}
	return nsample;
    }


/**
 * Fill the buffer from the input stream. This call is wrapped
 * around a single call to the input stream read() method. The
 * read method is called until the exact number requested 'len'
 * is read.
 */

    public synchronized int readFully(byte b[], int off, int len) throws IOException {
	// Reads in chunks of at most MAX_READ_LIMIT. With len 5000 and full reads, the chunks are
	// 2048, 2048 and 904. Returns len, fewer bytes if the stream ends early, or -1 if it ends
	// before any byte is read.
	int reslen = 0;
	try {
//	    ** Call yield before returning buffer to distribute the
//	    ** fill across threads in higher priority threads.
	    int read_len = 0, n ;
	    if ( len >= MAX_READ_LIMIT ) read_len = MAX_READ_LIMIT;
	    else read_len = len;
	    int read_off = off;
	    while ( reslen<len) {
	   	n = in.read(b,read_off,read_len); 
		//**  Return -1 if the stream ends before anything was read.
		if (n==-1) {
		    if (reslen == 0) return -1;
		    return reslen;
		}
		reslen += n;
		Thread.yield();
		read_off = off+reslen;
    		if ( len-reslen >= MAX_READ_LIMIT) read_len = MAX_READ_LIMIT;
    		else read_len = len-reslen;
	    }
	    return reslen;
	} catch (IOException e) {
	    reslen = -1;
	    // The new exception carries only the message, not the original cause.
	    throw new IOException(e.getMessage());
	}
    }

}
