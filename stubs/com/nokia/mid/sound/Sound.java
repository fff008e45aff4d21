/*
 * Stand-in for the Nokia phone's speaker sound (com.nokia.mid.sound.Sound), a device that no
 * package registry serves. It keeps the tone data it is given and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
