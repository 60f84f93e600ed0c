package javax.media.j3d;

import java.util.Vector;

/**
 * A fog (nodeType 3 linear, 4 exponential). mirrorFog holds the switch
 * state and regions, sgFog the scopes; both are the fog itself. A fog
 * with empty lastScopes applies everywhere.
 */

class FogRetained extends LeafRetained {

    FogRetained mirrorFog = this;
    FogRetained sgFog = this;
    Vector lastScopes = new Vector();
    Bounds regionOfInfluence = null;
    int isDirty = 1;

    FogRetained() {
	nodeType = 4;
    }

}
