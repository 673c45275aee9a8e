/*
 * Stand-in for the handset's DoJa class of the same name. The device's ADPCM playback is not
 * rebuilt: play() prints which presenter plays a sound of how many bytes.
 */
package com.nttdocomo.ui;

public class AudioPresenter {
    private final int port;
    private MediaSound sound;

    private AudioPresenter(int port) {
        this.port = port;
    }

    public static AudioPresenter getAudioPresenter(int port) {
        return new AudioPresenter(port);
    }

    public void setAttribute(int attribute, int value) {
    }

    public void setSound(MediaSound sound) {
        this.sound = sound;
    }

    public void play() {
        System.out.println("AudioPresenter " + port + " plays " + sound.data.length + " bytes");
    }
}
