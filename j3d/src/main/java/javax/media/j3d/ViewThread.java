package javax.media.j3d;

/**
 * The thread of a view that draws once its traversers are done: it
 * records each finished pass and wakes whoever waits for one.
 */

class ViewThread {

    int passes = 0;

    synchronized void renderAction(Traverser traverser, int action,
				   Object arg1, Object arg2) {
	passes++;
	notifyAll();
    }

    // Waits until n passes have been reported in all
    synchronized void waitForPasses(int n) throws InterruptedException {
	while (passes < n)
	    wait();
    }

}
