package com.obvotra.components.audioEdit;

public class AudioBuffer {

    // Number of samples per second.
    private int sampleRate;

    // Number of audio channels in this buffer.
    private int channelCount;

    // Actual sample data.
    private int[] samples;

    // Returns the sample rate (in samples per second)
    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    // Returns the size (in samples) of a single block
    public int getBlockSize() {
        // Fixed at 1024 whatever the sample rate or channel count.
        return 1024;
    }

    // Get the array of actual sample data.
    public int[] getSamples() {
        // Returns the field itself, so changes by the caller alter this buffer.
        return samples;
    }
}
