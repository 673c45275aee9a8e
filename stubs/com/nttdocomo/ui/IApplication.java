/*
 * Stand-in for the handset's DoJa class of the same name (no handset or emulator can be had here).
 */
package com.nttdocomo.ui;

/**
 * An i-appli. The handset (here Launcher) creates it, gives it the folder its ADF came from and
 * calls start().
 */
public abstract class IApplication {
    String sourceURL;

    public abstract void start();

    /**
     * The URL of the folder the app came from, ending in "/".
     */
    public final String getSourceURL() {
        return sourceURL;
    }
}
