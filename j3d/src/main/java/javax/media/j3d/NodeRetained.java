package javax.media.j3d;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The retained state of a scene graph node. nodeType tells the
 * traverser which kind of node it is.
 */

class NodeRetained {

    private static int nodeCount = 0;

    int nodeType;
    String nodeId = newNodeId();

    Bounds localBounds = new BoundingSphere();
    Bounds combineBounds = new BoundingSphere();
    boolean boundsAutoCompute = true;
    boolean validBounds = false;
    boolean inSharedGroup = false;

    // The local-to-vworld transform of each instance, by instance key
    Hashtable localToVworld = new Hashtable();

    // The views and queues that have seen this node since it last changed
    Vector changeSeen = new Vector();

    static synchronized String newNodeId() {
	return String.valueOf(++nodeCount);
    }

    /**
     * True the first time a view and display queue ask after a change in
     * seen; a new seen list counts as changed.
     */
    static boolean checkAndClear(Vector seen, int viewId, int displayQueue) {
	String k = viewId + "/" + displayQueue;
	synchronized (seen) {
	    if (seen.contains(k))
		return false;
	    seen.addElement(k);
	}
	return true;
    }

    boolean checkAndClearNodeChanged(int viewId, int displayQueue) {
	return checkAndClear(changeSeen, viewId, displayQueue);
    }

    void setNodeChanged() {
	changeSeen.removeAllElements();
    }

    // Keeps a copy of t for the instance that key names
    void setlocalToVworld(Transform3D t, HashKey key) {
	Transform3D copy = new Transform3D();
	copy.set(t);
	localToVworld.put(key.toString(), copy);
    }

    // The local-to-vworld transform of an instance, the identity before
    // the traverser has set it
    Transform3D getLocalToVworld(String key) {
	Transform3D t = (Transform3D) localToVworld.get(key);
	return (t == null) ? new Transform3D() : t;
    }

}
