package javax.media.j3d;

/**
 * A view of the universe from its view platform.
 */

class View {

    private static int viewCount = 0;

    Integer viewId;
    int displayQueue = 0;
    ViewPlatform viewPlatform;
    ViewThread viewThread = new ViewThread();

    View(ViewPlatform viewPlatform) {
	synchronized (View.class) {
	    viewId = Integer.valueOf(viewCount++);
	}
	this.viewPlatform = viewPlatform;
    }

}
