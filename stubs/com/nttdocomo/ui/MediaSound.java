/*
 * Stand-in for the handset's DoJa type of the same name: it only holds the sound's bytes.
 */
package com.nttdocomo.ui;

public class MediaSound {
    final byte[] data;

    MediaSound(byte[] data) {
        this.data = data;
    }

    public void use() {
    }

    public void unuse() {
    }
}
