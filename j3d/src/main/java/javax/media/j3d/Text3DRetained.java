package javax.media.j3d;

/**
 * Text: the glyphs of font3D for the characters charIndex, each placed
 * by its charTransforms entry.
 */

class Text3DRetained extends GeometryRetained {

    Font3D font3D;
    int charIndex[];
    Transform3D charTransforms[];

    Text3DRetained(Font3D font3D, int charIndex[], Transform3D charTransforms[]) {
	geoType = 16;
	this.font3D = font3D;
	this.charIndex = charIndex;
	this.charTransforms = charTransforms;

	// The box around each placed glyph
	BoundingBox b = new BoundingBox();
	for (int i = 0; i < charIndex.length; i++) {
	    GeometryArray g = font3D.fontData[charIndex[i]];
	    if (g != null) {
		b.transform(((GeometryRetained) g.retained).geoBounds,
			    charTransforms[i]);
		geoBounds.combine(b);
	    }
	}
    }

}
