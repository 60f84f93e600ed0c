package com.sun.j3d.audio;

import java.io.File;

/**
 * Loads each audio file named on the command line through J3DHaeStream,
 * prints its index and duration, then starts, pauses, resumes and stops
 * it, printing what each call returned.
 */

public
class AudioExample {

    public static void main(String args[]) throws Exception {
	J3DHaeStream.initialize();
	System.out.println("mixer voices: " + J3DHaeStream.getTotalChannels());

	for (int i = 0; i < args.length; i++) {
	    int index = J3DHaeStream.loadSound(new File(args[i]).toURI().toURL());
	    System.out.println(args[i] + ": index " + index + ", duration " +
			       J3DHaeStream.getSampleDuration(index) + " ms");
	    if (index < 0)
		continue;
	    System.out.println("  startSample returned " +
			       J3DHaeStream.startSample(index, 0, 1.0f) +
			       ", start time " + J3DHaeStream.getStartTime(index));
	    System.out.println("  pauseSample returned " +
			       J3DHaeStream.pauseSample(index));
	    System.out.println("  unpauseSample returned " +
			       J3DHaeStream.unpauseSample(index));
	    System.out.println("  stopSample returned " +
			       J3DHaeStream.stopSample(index) +
			       ", start time " + J3DHaeStream.getStartTime(index));
	}
	J3DHaeStream.close();
    }

}
