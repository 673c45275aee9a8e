/*
 * Stand-in for the handset's DoJa class of the same name.
 */
package com.nttdocomo.ui;

public final class MediaManager {
    public static MediaSound getSound(byte[] data) {
        return new MediaSound(data);
    }
}
