package javax.media.j3d;

/**
 * The render objects of one light set that share a texture, chained per
 * primitive type in prims[geoType - 1] (ordered ones all in prims[0]).
 */

class RenderList {

    RenderObject prims[] = new RenderObject[17];
    TextureRetained texture;
    RenderList next = null;
    RenderList prev = null;

    RenderList(RenderObject ro) {
	texture = ro.appearance.texture;
    }

    boolean isEmpty() {
	for (int i = 0; i < prims.length; i++)
	    if (prims[i] != null)
		return false;
	return true;
    }

}
