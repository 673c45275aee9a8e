/*
 * Stand-in for the handset's http: and scratchpad: connections, plugged into the served
 * javax.microedition.io.Connector.
 */
package com.nttdocomo.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public final class HandsetConnector extends ConnectorAdapter {

    public static void register() {
        HandsetConnector connector = new HandsetConnector();
        ImplFactory.registerGCF("http", connector);
        ImplFactory.registerGCF("scratchpad", connector);
    }

    /**
     * The scratchpad's file: the system property scratchpad, else mp3b.sp here.
     */
    public static File scratchpad() {
        return new File(System.getProperty("scratchpad", "mp3b.sp"));
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        if (name.startsWith("scratchpad:")) {
            return new Scratchpad(Long.parseLong(name.substring(name.indexOf("pos=") + 4)));
        }
        return new Http(name);
    }

    /**
     * The body is read from the network as it arrives. An HTTP error gives an empty body; a refused
     * connection is a ConnectionException.
     */
    private static final class Http implements HttpConnection {
        private final String url;
        private String method = "GET";
        private HttpURLConnection connection;
        private long length;
        private InputStream body = new ByteArrayInputStream(new byte[0]);

        Http(String url) {
            this.url = url;
        }

        public void setRequestMethod(String method) {
            this.method = method;
        }

        public void connect() throws IOException {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            try {
                if (connection.getResponseCode() < 400) {
                    length = connection.getContentLengthLong();
                    body = connection.getInputStream();
                }
            } catch (ConnectException e) {
                throw new ConnectionException(e.toString());
            }
        }

        public long getLength() {
            return length;
        }

        public InputStream openInputStream() {
            return body;
        }

        public void close() {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * scratchpad:///0;pos=N reads and writes the scratchpad's file from offset N.
     */
    private static final class Scratchpad implements StreamConnection {
        private final long pos;

        Scratchpad(long pos) {
            this.pos = pos;
        }

        private RandomAccessFile file(String mode) throws IOException {
            RandomAccessFile file = new RandomAccessFile(scratchpad(), mode);
            file.seek(pos);
            return file;
        }

        public InputStream openInputStream() throws IOException {
            return Channels.newInputStream(file("r").getChannel());
        }

        public OutputStream openOutputStream() throws IOException {
            return Channels.newOutputStream(file("rw").getChannel());
        }

        public DataInputStream openDataInputStream() throws IOException {
            return new DataInputStream(openInputStream());
        }

        public DataOutputStream openDataOutputStream() throws IOException {
            return new DataOutputStream(openOutputStream());
        }

        public void close() {
        }
    }
}
