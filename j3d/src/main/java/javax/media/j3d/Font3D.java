package javax.media.j3d;

/**
 * A 3D font: the glyph geometry of each character, indexed by the
 * character; a null entry has no glyph.
 */

class Font3D {

    GeometryArray fontData[];

    Font3D(GeometryArray fontData[]) {
	this.fontData = fontData;
    }

}
