/*
 * Stand-in for the handset's DoJa class of the same name.
 */
package com.nttdocomo.io;

import java.io.IOException;

public class ConnectionException extends IOException {
    public ConnectionException(String message) {
        super(message);
    }
}
