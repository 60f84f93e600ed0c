package com.sun.j3d.audio;

/**
 * The format of a media stream; holds its encoding name.
 */

public
class Format {

    String encoding;

    public Format(String encoding) {
	this.encoding = encoding;
    }

    public String getEncoding() {
	return encoding;
    }

}
