package javax.media.j3d;

/**
 * The behavior thread's monitor: the traverser signals it when a view
 * platform or behavior is switched on or moved. It counts the signals
 * and wakes whoever waits for one.
 */

class BehaviorScheduler {

    int signals = 0;

    synchronized void runMonitor(int action) {
	signals++;
	notifyAll();
    }

}
