package com.nokia.mid.sound;

/**
 * Stand-in for the phone's speaker (Nokia UI API): accepts tones and plays nothing, so each one is over at once.
 */
public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    /**
     * This stub always reports stopped, unlike the Nokia Sound, which reports playing while a tone
     * sounds.
     */
    public int getState() {
        return SOUND_STOPPED;
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
