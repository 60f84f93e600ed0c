package javax.media.j3d;

/**
 * The render lists of the objects lit by one set of lights, with
 * lighting on or off.
 */

class LightSet {

    LightRetained lights[] = new LightRetained[0];
    int nlights;
    boolean lightingOn;
    boolean isDirty;
    RenderList lists;
    LightSet next = null;
    LightSet prev = null;

    LightSet(RenderQueue rq, RenderObject ro, LightRetained lights[], int n,
	     boolean useNormals) {
	reset(rq, ro, lights, n, useNormals);
    }

    /**
     * Takes its own copy of the first n lights, and a first render list
     * holding ro where remove() looks for it.
     */
    void reset(RenderQueue rq, RenderObject ro, LightRetained lights[], int n,
	       boolean useNormals) {
	if (this.lights.length < n)
	    this.lights = new LightRetained[n];
	System.arraycopy(lights, 0, this.lights, 0, n);
	nlights = n;
	lightingOn = useNormals;
	isDirty = false;
	next = null;
	prev = null;
	lists = rq.getRenderList(ro);
	lists.prims[ro.renderQueueType == 1 ? 0 : ro.geometry.geoType - 1] = ro;
    }

    // The same lights, in any order, and the same lighting
    boolean equals(RenderQueue rq, LightRetained lights[], int n,
		   boolean useNormals) {
	if (n != nlights || useNormals != lightingOn)
	    return false;
	for (int i = 0; i < n; i++) {
	    int j = 0;
	    while (j < nlights && this.lights[j] != lights[i])
		j++;
	    if (j == nlights)
		return false;
	}
	return true;
    }

}
