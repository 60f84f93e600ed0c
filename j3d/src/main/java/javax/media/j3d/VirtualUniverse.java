package javax.media.j3d;

import java.util.Vector;

/**
 * The virtual universe: its locales, and the lights, fogs, backgrounds
 * and clips of their branch graphs that the traverser reads.
 */

class VirtualUniverse {

    Vector listOfLocales = new Vector();
    Vector lights = new Vector();
    Vector fogs = new Vector();
    Vector backgrounds = new Vector();
    Vector clips = new Vector();

    // Changed leaves waiting for the other schedulers
    Vector updateObjects = new Vector();

    Object behaviorLock = new Object();
    Object sceneGraphLock = new Object();
    BehaviorScheduler behaviorThread = new BehaviorScheduler();

    synchronized void addUpdateObject(Object o) {
	if (!updateObjects.contains(o))
	    updateObjects.addElement(o);
    }

}
