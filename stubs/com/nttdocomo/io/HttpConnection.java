/*
 * Stand-in for the handset's DoJa interface of the same name.
 */
package com.nttdocomo.io;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;

public interface HttpConnection extends Connection {
    void setRequestMethod(String method) throws IOException;

    void connect() throws IOException;

    long getLength();

    InputStream openInputStream() throws IOException;
}
