/*
 * Holds per-sound state for J3DHaeStream at the same index as its stream: last start time, and the
 * reverb type and flag last applied (-1 and false initially).
 */
package com.sun.j3d.audio;

public 
class JavaSoundParams {

    long startTime = 0;
    int reverbType = -1;
    boolean reverbFlag = false;

    float frequencyScaleFactor = 1.0f;
    float velocityScaleFactor = 1.0f;

    public boolean getReverbFlag() {
	return reverbFlag;
    }

    public int getReverbType() {
	return reverbType;
    }

    public void setReverbFlag(boolean flag){
	reverbFlag = flag;
    }

    public void setReverbType(int type){
	reverbType = type;
    }

}
