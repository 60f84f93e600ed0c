/*
 * Keeps a static table of loaded sounds in four parallel Vectors, all addressed by the index that
 * loadSound returns: the playable audio stream, its parsed container stream, the source URL, and a
 * JavaSoundParams holding start time and cached reverb settings. The other public methods take
 * that index (or a left/right pair of them) to start, pause, resume, stop, or adjust gain, rate,
 * filtering and reverb of one sound. A stream is closed when stopped, so stopping reopens it from
 * the saved URL through reloadSound, leaving the same index ready to play again. initialize must
 * run first to obtain the shared mixer used for channel count, reverb type and close.
 */
package com.sun.j3d.audio;

import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

public
class J3DHaeStream {

    /**
     * Set by initialize and left null if getSystemMixer throws; then getTotalChannels returns 0,
     * close does nothing, and setReverb fails inside its try block and only logs.
     */
    static HaeMixer mixer = null;
    /**
     * These four Vectors stay index-aligned: loadSound appends one entry to each, and reloadSound
     * replaces only the sample and container-stream entries at the same index, so the URL and
     * params of a sound survive a stop.
     */
    static Vector soundSamples = new Vector();
    static Vector soundStreams = new Vector();
    static Vector soundUrls = new Vector();
    static Vector soundParams = new Vector();

    /**
     * Pan positions given to the two streams of a stereo pair in startSamples; single sounds are
     * started at pan 0.
     */
    static double panLeft = -1.0;
    static double panRight = 1.0;

    /**
     * With this false, the one-argument debug helpers print nothing; every error path passes true
     * explicitly, so internal errors are printed regardless of this flag.
     */
    static final boolean debugFlag = false;


    /**
     * Returns true whether or not a mixer was ever acquired.
     */
    public static boolean close() {
	if (mixer != null)
	    mixer.disengageAudio();
	return true;
    }

    static void debugPrint(String s) {
	debugPrint(debugFlag, s);
    }
    static void debugPrint(boolean flag, String s) {
	if (flag) {
	    System.out.print(s);
	}
    }

    static void debugPrintln(String s) {
	debugPrintln(debugFlag, s);
    }

    static void debugPrintln(boolean flag, String s) {
	if (flag) {
	    System.out.println(s);
	}
    }

    /**
     * Returns -1 for a negative or too-large index, a null entry, or a container that reports zero
     * or fewer total bytes; otherwise computes the length from byte count and format.
     */
    public static long getSampleDuration(int index) {

	HaeAudioStream audioStream = null;
	AudioContainerInputStream acis = null;


	if (index < 0) {
	    debugPrint(true,"J3DHaeStream: Internal Error getSampleDuration:");
	    debugPrintln(true, " bad index given");
	    return -1;
	}
	if (soundSamples.size() <= index) {
	    debugPrint(true, "J3DHaeStream: Internal Error getSampleDuration: ");
	    debugPrintln(true, "index " + index + " too big");
	    return -1;
	}
	audioStream = (HaeAudioStream) soundSamples.elementAt(index);
	if (audioStream == null) {
	    debugPrint(true, "J3DHaeStream: Internal Error getSampleDuration: ");
	    debugPrintln(true, "no element at index " + index);
	    return -1;
	}
	acis = (AudioContainerInputStream) soundStreams.elementAt(index);
	if (acis == null) {
	    debugPrint(true, "J3DHaeStream: Internal Error getSampleDuration: ");
	    debugPrintln(true, "no acis element at index " + index);
	    return -1;
	}

	long size = acis.getTotalBytes();

	// A total of zero or less means the container could not tell its size, so no duration is
	// reported.
	if (size <= 0)					// don't know
	    return -1;

	AudioFormat af = (AudioFormat) acis.getFormat()[0];
	int samplerate = af.getSampleRate();
	int samblen = af.getSampleSize();
	int chans = af.getChannels();
	// Bytes divided by sample size times channels times rate, scaled by 1000; e.g. 88200 bytes,
	// sample size 2, 1 channel, rate 22050 gives 88200 / 44100 = 2.0, returned as 2000.
	return (long) (((double) size/(samblen * chans * samplerate) ) * 1000.0);
    }

    /**
     * The value is the System.currentTimeMillis reading taken when the sound last started, or 0 if
     * it never started, its start failed, or it was stopped; an index past the params Vector
     * returns 0.
     */
    public static long  getStartTime(int index) {
	JavaSoundParams jsParams;

	if (soundParams.size() <= index) {
	    debugPrint(true, "J3DHaeStream: Internal Error getStartTime: ");
  	    debugPrintln(true, "no element at index " + index);
	    return 0;
	}
	jsParams = (JavaSoundParams) soundParams.elementAt(index);
	
	return jsParams.startTime;
    }

    public static int getTotalChannels() {
	int channels = 0;

	if (mixer != null)
	    channels = mixer.getSoundVoiceCount();
	return channels;
    }

    /**
     * Always returns true; a failure to acquire or reengage the mixer is only printed, so later
     * audio calls run without a usable mixer.
     */
    public static boolean initialize() {

	try {
	    mixer = HaeDevice.getSystemMixer();
	    mixer.reengageAudio();
	} catch (Exception e) {
	    debugPrintln(true, "Acquiring JavaSound mixer failed: " + e);
	    debugPrintln(true,"     "+e);
	    debugPrintln(true, "Java3D audio requests are ignored");
	}
	return true;
    }

    /**
     * Opens the URL, parses it as an audio container and wraps that in a playable stream; returns
     * the new index (0 for the first sound, 1 for the second, and so on) or -1 for a null URL or
     * any failure.
     */
    public static int loadSound(URL url) {
	AudioContainerInputStream acis;
	HaeAudioStream audioStream;
	InputStream in = null;

        if (url == null) {
	    debugPrint(true, "J3DHaeStream: Internal Error loadSound ");
	    debugPrintln(true, "URL given is null");
	    return -1;
	} 

	try {

	    in = url.openStream();
	    acis = AudioContainerInputStream.getStream(in);
	    audioStream  = new HaeAudioStream(acis, url.toString());

	    // All four appends happen only after parsing and wrapping have succeeded, so a failed load
	    // adds nothing and the Vectors stay aligned.
	    soundSamples.addElement(audioStream);
	    soundStreams.addElement(acis);
	    soundUrls.addElement(url);

	    JavaSoundParams jsParams = new JavaSoundParams();
	    soundParams.addElement(jsParams);

	    // The new entry is the last one, so size minus one is its index in all four Vectors.
	    return (soundSamples.size() - 1);
		
	} catch (Exception e) {
	    debugPrint(true, "J3DHaeStream: Internal Error loadSound ");
	    debugPrintln(true, "get stream failed: " + e);
	    // The opened stream is closed when it could not be parsed or wrapped
	    if (in != null)
		try { in.close(); } catch (Exception ce) {}
	    return -1;
	} 
    }

    /**
     * Pauses without closing, so unpauseSample can resume the same stream object at the same
     * position.
     */
    public static int pauseSample(int streamIndex) {
	HaeAudioStream s = (HaeAudioStream) soundSamples.elementAt(streamIndex);
	if (s == null) {
	    debugPrint(true, "J3DHaeStream: Internal Error unpauseSample: ");
	    debugPrintln(true, "no Sample element at index " + streamIndex);
	    return -1;
	}
	s.pause();
	return 0;

    }

    /**
     * Both entries are checked for null before either is paused, so a missing entry leaves both
     * streams untouched.
     */
    public static int pauseSamples(int leftIndex, int rightIndex) {
	HaeWaveStream stream_left;
	HaeWaveStream stream_right;

	stream_left = (HaeAudioStream) soundSamples.elementAt(leftIndex);
	stream_right = (HaeAudioStream) soundSamples.elementAt(rightIndex);
	if (stream_left == null) {
	    debugPrint(true, "J3DHaeStream: Internal Error unpauseSamples: ");
	    debugPrintln(true, "no Sample element at index " + leftIndex);
	    return -1;
	} 

	if ( stream_right == null) {
	    debugPrint(true, "J3DHaeStream: Internal Error unpauseSamples: ");
	    debugPrintln(true, "no Sample element at index " + rightIndex);
	    return -1;
	}

	stream_left.pause();
	stream_right.pause();

	return 0;
    }

    // re-open the stream of a loaded sound so it can be played again
    static int reloadSound(int streamIndex) {

	// Called after the old stream has been stopped and closed, because a closed stream cannot be
	// played again.
	AudioContainerInputStream acis;
	HaeAudioStream audioStream;
	InputStream in = null;


	// The URL saved by loadSound is the only source for rebuilding the stream.
	URL url = (URL) soundUrls.elementAt(streamIndex);

	try {

	    in = url.openStream();
	    acis = AudioContainerInputStream.getStream(in);
	    audioStream  = new HaeAudioStream(acis, url.toString());

	    // setElementAt keeps the same index, so callers holding it keep working; the params entry
	    // is not touched, so reverb settings carry over.
	    soundSamples.setElementAt(audioStream, streamIndex);
	    soundStreams.setElementAt(acis, streamIndex);
		
	} catch (Exception e) {
	    debugPrint(true, "J3DHaeStream: Internal Error reloadSound ");
	    debugPrintln(true, "re-get stream failed: " + e);
	    // The opened stream is closed when it could not be parsed or wrapped
	    if (in != null)
		try { in.close(); } catch (Exception ce) {}
	    // On failure the old, already closed entries remain in the Vectors.
	    return -1;
	}

	return 0;
    }

    /**
     * The new rate is always the container's original rate times scale, not the current rate, so
     * repeated calls do not compound; e.g. 22050 with scale 2.0 sets 44100.0.
     */
    public static void scaleSampleRate(int streamIndex, float scale) {
	HaeAudioStream s;
	AudioContainerInputStream acis;
	int oldSampleRate;

	s = (HaeAudioStream) soundSamples.elementAt(streamIndex);
	if (s == null) {
	    debugPrint(true, "J3DHaeStream: Internal Error scaleSampleRate: ");
  	    debugPrintln(true, "no Sample element at index " + streamIndex);
	    return;
	}

	acis = (AudioContainerInputStream) soundStreams.elementAt(streamIndex);
	if (acis == null) {
	    debugPrint(true, "J3DHaeStream: Internal Error scaleSampleRate: ");
  	    debugPrintln(true, "no acis element at index " + streamIndex);
	    return;
	}
	oldSampleRate = ( (AudioFormat) acis.getFormat()[0]).getSampleRate();

	s.setSampleRate(oldSampleRate*scale);
    }

    /**
     * Filtering is applied on the container stream, so it does not need the playable stream at
     * this index.
     */
    public static void setFiltering(int streamIndex, 
			boolean lowPassFlag, float lowPassCutoff) {
	AudioContainerInputStream acis;

	acis = (AudioContainerInputStream) soundStreams.elementAt(streamIndex);
	if (acis == null) {
	    debugPrint(true, "J3DHaeStream: Internal Error scaleSampleRate: ");
  	    debugPrintln(true, "no acis element at index " + streamIndex);
	    return;
	}
	acis.setFiltering(lowPassFlag, lowPassCutoff);
    }

    /**
     * The mixer is told the reverb type plus one, so type 2 becomes 3; the type and flag last
     * applied are cached in params so calls with unchanged values do nothing.
     */
    public static void setReverb(int streamIndex, 
		     int reverb_type, boolean reverbFlag) {

	HaeAudioStream s;
	boolean reverb_on = false;

	s = (HaeAudioStream) soundSamples.elementAt(streamIndex);
	if (s == null) {
	    debugPrint(true, "J3DHaeStream: Internal Error setReverb: ");
  	    debugPrintln(true, "no element at index " + streamIndex);
	    return;
	}

	JavaSoundParams jsParams = (JavaSoundParams) soundParams.elementAt(streamIndex);

	// The cached type starts at -1, so the first call with any type of 0 or more always reaches
	// the mixer.
	if (jsParams.getReverbType() != reverb_type) {

	    try {
		// Reverb type is set on the shared mixer, so it applies to every stream, while the cache
		// that guards it is per sound.
		mixer.setReverbType(reverb_type+1);
	    } catch (Exception e) {
		debugPrint(true, "J3DHaeStream: Internal Error initialize: ");
		debugPrintln(true, "setting reverb type failed: " + e);
		return;
	    } 
	    // The cache is written only after the mixer call succeeds, so a failed call is retried on
	    // the next request.
	    jsParams.setReverbType(reverb_type);
	    // A new type forces the on/off flag to be reapplied to the stream even if the flag itself
	    // did not change.
	    reverb_on = true;
	}

	if ( (reverb_on ) || ( jsParams.getReverbFlag() != reverbFlag) )  {

	    try {
		s.setReverb(reverbFlag);
	    } catch (Exception e) {
		debugPrint(true, "J3DHaeStream: Internal Error initialize: ");
		debugPrintln(true, "setting reverb  on/off flag failed: " + e);
		return;
	    }
	    jsParams.setReverbFlag(reverbFlag);
	}

    }

    /**
     * Does nothing; the delay is ignored.
     */
    public static void setSampleDelay(int streamIndex, int delay) {}


    /**
     * Checks range and null before the call so a bad index is logged and ignored instead of
     * throwing.
     */
    public static void setSampleGain(int streamIndex, float gain) {

	HaeWaveStream s = null;

	if (streamIndex < 0) {
	    debugPrint(true, "J3DHaeStream: Internal Error setSampleGain: ");
	    debugPrintln(true, "bad index given");
	    return;
	}
	if (soundSamples.size() <= streamIndex) {
	    debugPrint(true, "J3DHaeStream: Internal Error setSampleGain: ");
	    debugPrintln(true, "index " + streamIndex + " too big");
	    return;
	}

	s = (HaeAudioStream) soundSamples.elementAt(streamIndex);
	if (s == null) {
	    debugPrint(true, "J3DHaeStream: Internal Error setSampleGain: ");
  	    debugPrintln(true, "no Sample element at index " + streamIndex);
	    return;
	}
	s.setVolume(gain);
    }

    public static int startSample(int streamIndex, int priority, float gain) {

	HaeAudioStream s = null;
	AudioContainerInputStream acis;
	// Single sounds are always centred.
	float pan = 0.0f;
	JavaSoundParams jsParams;

	if (streamIndex < 0) {
	    debugPrint(true, "J3DHaeStream: Internal Error startSample: ");
	    debugPrintln(true, "bad index given");
	    return -1;
	}
	if (soundSamples.size() <= streamIndex) {
	    debugPrint(true, "J3DHaeStream: startSample Internal Error: ");
	    debugPrintln(true, "index " + streamIndex + " too big");
	    return -1;
	}
	s = (HaeAudioStream) soundSamples.elementAt(streamIndex);
	if (s == null) {
	    debugPrint(true, "J3DHaeStream: startSample Internal Error: ");
  	    debugPrintln(true, "no element at index " + streamIndex);
	    return -1;
	}
	acis = (AudioContainerInputStream) soundStreams.elementAt(streamIndex);
	if (acis == null) {
	    debugPrint(true, "J3DHaeStream: Internal Error startSample: ");
  	    debugPrintln(true, "no acis element at index " + streamIndex);
	    return -1;
	}

	if (soundParams.size() <= streamIndex) {
	    debugPrint(true, "J3DHaeStream: Internal Error soundParams: ");
	    debugPrintln(true, "index " + streamIndex + " too big");
	    return -1;
	}
	jsParams = (JavaSoundParams) soundParams.elementAt(streamIndex);
	// The stream starts with the reverb flag cached by setReverb, so reverb set while stopped
	// takes effect on start.
	boolean rvbFlag = jsParams.getReverbFlag();

	try {
	    s.start(gain, pan, rvbFlag);
	    // Recorded only after start returns, so getStartTime reports 0 for a start that failed.
	    jsParams.startTime = System.currentTimeMillis();
	} catch (Exception e) {
	    debugPrint(true, "J3DHaeStream: startSample ");
	    debugPrintln(true, "audioStream.start failed: " +e);
	    jsParams.startTime = 0;
	    return -1;
	}

	return 0;
    }

    /**
     * Plays two loaded sounds as a stereo pair, left panned fully left and right fully right;
     * every index, entry and params check happens before either stream starts, so a bad input
     * starts nothing.
     */
    public static int startSamples(int leftIndex, int rightIndex,
			    int priority, float leftGain, float rightGain,
			    int left_usage, int right_usage) {

	HaeWaveStream stream_left = null;
	HaeWaveStream stream_right = null;
	AudioContainerInputStream acisLeft = null;

	if ((leftIndex < 0) || (rightIndex < 0)) {
	    debugPrint(true, "J3DHaeStream: Internal Error startSamples: ");
	    debugPrintln(true, "bad index given");
	    return -1;
	}
	if (soundSamples.size() <= leftIndex) {
	    debugPrint(true, "J3DHaeStream: startSamples Internal Error: ");
	    debugPrintln(true, "leftIndex " + leftIndex + " too big");
	    return -1;
	}
	if (soundSamples.size() <= rightIndex) {
	    debugPrint(true, "J3DHaeStream: startSamples Internal Error: ");
	    debugPrintln(true, "rightIndex " + rightIndex + " too big");
	    return -1;
	}

	stream_left = (HaeAudioStream) soundSamples.elementAt(leftIndex);
	if (stream_left == null) {
	    debugPrint(true, "J3DHaeStream: startSamples Internal Error: ");
	    debugPrintln(true, "no element at index " + leftIndex);
	    return -1;
	} 

	stream_right = (HaeAudioStream) soundSamples.elementAt(rightIndex);
	if (stream_right == null) {
	    debugPrint(true, "J3DHaeStream: startSamples Internal Error: ");
	    debugPrintln(true, "no element at index " + rightIndex);
	    return -1;
	}

	acisLeft = (AudioContainerInputStream) soundStreams.elementAt(leftIndex);
	if (acisLeft == null) {
	    debugPrint(true, "J3DHaeStream: Internal Error startSamples: ");
  	    debugPrintln(true, "no acis element at index " + leftIndex);
	    return -1;
	}

	JavaSoundParams jsParamsLeft;

	if (soundParams.size() <= leftIndex) {
	    debugPrint(true, "J3DHaeStream: Internal Error soundParams: ");
	    debugPrintln(true, "index " + leftIndex + " too big");
	    return -1;
	}
	if (soundParams.size() <= rightIndex) {
	    debugPrint(true, "J3DHaeStream: Internal Error soundParams: ");
	    debugPrintln(true, "index " + leftIndex + " too big");
	    return -1;
	}
	jsParamsLeft = (JavaSoundParams) soundParams.elementAt(leftIndex);

	// reverb stays off for both streams of a stereo pair

	boolean reverb_flag_left = false;
	// Both flags are fixed false here, so setReverb settings are not used for stereo pairs.
	boolean reverb_flag_right = false;

	try {

	    // start the stream with the lower usage first

	    if (left_usage < right_usage) {
		// left stream panned to the left
		stream_left.start(leftGain, panLeft, reverb_flag_left);
		// right stream panned to the right
		stream_right.start(rightGain, panRight, reverb_flag_right);
	    } else {
		// With equal usage values this branch runs, so the right stream starts first.
		stream_right.start(rightGain, panRight, reverb_flag_right);
		stream_left.start(leftGain, panLeft, reverb_flag_left);
	    }
	    // Only the left sound's params get the start time; getStartTime on the right index keeps
	    // its old value.
	    jsParamsLeft.startTime = System.currentTimeMillis();
	} catch (Exception e) {
	    debugPrint(true, "J3DHaeStream: startSamples ");
	    debugPrintln(true, "audioStream.start failed: " +e);
	    jsParamsLeft.startTime = 0;
	    return -1;
	}

	return 0;
    }

    /**
     * Stops and closes the stream, then reopens it from its URL so the same index can be started
     * again; returns -1 if that reopen fails.
     */
    public static int stopSample(int streamIndex) {

	HaeAudioStream s = null;

	if (streamIndex < 0) {
	    debugPrint(true, "J3DHaeStream: Internal Error stopSample: ");
	    debugPrintln(true, "bad index given");
	    return -1;
	}
	if (soundSamples.size() <= streamIndex) {
	    debugPrint(true, "J3DHaeStream: Internal Error stopSample: ");
	    debugPrintln(true, "index " + streamIndex + " too big");
	    return -1;
	}

	s = (HaeAudioStream) soundSamples.elementAt(streamIndex);
	if (s == null) {
	    debugPrint(true, "J3DHaeStream: Internal Error stopSample: ");
  	    debugPrintln(true, "no element at index " + streamIndex);
	    return -1;
	} 

	s.stop(false);
	s.close();

	int ret = reloadSound(streamIndex);
	if (ret != 0) return -1;

	JavaSoundParams jsParams = (JavaSoundParams) soundParams.elementAt(streamIndex);
	// Reset only after a successful reload; on reload failure the old start time is kept.
	jsParams.startTime = 0;

	return 0;
    }

    /**
     * Stops both streams first so they end together, then closes and reopens each in turn, left
     * before right.
     */
    public static int stopSamples(int leftIndex, int rightIndex) {

	HaeWaveStream stream_left = null;
	HaeWaveStream stream_right = null;

	if ((leftIndex < 0) || (rightIndex < 0)){
	    debugPrint(true, "J3DHaeStream: Internal Error stopSamples: ");
	    debugPrintln(true, "bad index given");
	    return -1;
	}
	if (soundSamples.size() <= leftIndex) {
	    debugPrint(true, "J3DHaeStream: Internal Error stopSample: ");
  	    debugPrintln(true, "leftIndex " + leftIndex + " too big");
	    return -1;
	}
	if (soundSamples.size() <= rightIndex) {
	    debugPrint(true, "J3DHaeStream: Internal Error stopSample: ");
	    debugPrintln(true, "rightIndex " + rightIndex + " too big");
	    return -1;
	}

	stream_left = (HaeAudioStream) soundSamples.elementAt(leftIndex);
	if (stream_left == null) {
	    debugPrint(true, "J3DHaeStream: Internal Error stopSample: ");
  	    debugPrintln(true, "no Sample element at leftIndex " + leftIndex);
	    return -1;
	}
	stream_right = (HaeAudioStream) soundSamples.elementAt(rightIndex);
	if (stream_right == null) {
	    debugPrint(true, "J3DHaeStream: Internal Error stopSample: ");
  	    debugPrintln(true, "no Sample element at rightIndex " + rightIndex);
	    return -1;
	}

	stream_left.stop(false);
	stream_right.stop(false);

	// reloadSound replaces the Vector entry, so the old left stream is held here to be closed
	// after the reload.
	stream_left = (HaeAudioStream) soundSamples.elementAt(leftIndex);
	int ret = reloadSound(leftIndex);
	// If the left reload fails, both stopped streams are closed and neither is reloaded.
	if (ret != 0) {
	    stream_left.close();
	    stream_right.close();
	    return -1;
	}
	// The old left stream is closed only after its replacement is in place.
	stream_left.close();

	// Fetched again and closed before its reload, so the right stream is the old object at this
	// point.
	stream_right = (HaeAudioStream) soundSamples.elementAt(rightIndex);
	stream_right.close();

	ret = reloadSound(rightIndex);
	// If only the right reload fails, the left is already reloaded and neither start time is
	// reset.
	if (ret != 0) return -1;

	JavaSoundParams jsParamsLeft;
	JavaSoundParams jsParamsRight;

	jsParamsLeft = (JavaSoundParams) soundParams.elementAt(leftIndex);
	jsParamsRight = (JavaSoundParams) soundParams.elementAt(rightIndex);

	jsParamsLeft.startTime = 0;
	jsParamsRight.startTime = 0;

	return 0;
    }

    /**
     * Resumes the same stream object that pauseSample paused.
     */
    public static int unpauseSample(int streamIndex) {
	HaeAudioStream s = (HaeAudioStream) soundSamples.elementAt(streamIndex);
	if (s == null) {
	    debugPrint(true, "J3DHaeStream: Internal Error unpauseSample: ");
  	    debugPrintln(true, "no Sample element at index " + streamIndex);
	    return -1;
	}
	s.resume();
	return 0;

    }

    /**
     * Both entries are checked for null before either resumes, so a missing entry leaves both
     * paused.
     */
    public static int unpauseSamples(int leftIndex, int rightIndex) {

	HaeWaveStream stream_left = null;
	HaeWaveStream stream_right = null;

	stream_left = (HaeAudioStream) soundSamples.elementAt(leftIndex);
	stream_right = (HaeAudioStream) soundSamples.elementAt(rightIndex);

	if (stream_left == null) {
	    debugPrint(true, "J3DHaeStream: Internal Error unpauseSamples:");
  	    debugPrintln(true, "no Sample element at index " + leftIndex);
	    return -1;
	} 
	if (stream_right == null) {
	    debugPrint(true, "J3DHaeStream: Internal Error unpauseSamples:");
  	    debugPrintln(true, "no Sample element at index " + rightIndex);
	    return -1;
	}

	stream_left.resume();
	stream_right.resume();

	return 0;
    }
}
