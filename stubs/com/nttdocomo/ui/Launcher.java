/*
 * Stand-in for the handset's part in starting an i-appli.
 */
package com.nttdocomo.ui;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import com.nttdocomo.io.HandsetConnector;

/**
 * Fetches the app's ADF, makes the scratchpad SPsize bytes of zeros if it doesn't exist yet (as a
 * handset does at install), creates the class that AppClass names, gives it the ADF's folder as
 * source URL and starts it.
 */
public final class Launcher {

    public static IApplication launch(String adfUrl) throws Exception {
        HandsetConnector.register();
        Properties adf = new Properties();
        InputStream in = new URL(adfUrl).openStream();
        adf.load(in);
        in.close();
        if (!HandsetConnector.scratchpad().exists()) {
            FileOutputStream out = new FileOutputStream(HandsetConnector.scratchpad());
            out.write(new byte[Integer.parseInt(adf.getProperty("SPsize"))]);
            out.close();
        }
        IApplication app = (IApplication) Class.forName(adf.getProperty("AppClass")).getDeclaredConstructor().newInstance();
        app.sourceURL = adfUrl.substring(0, adfUrl.lastIndexOf('/') + 1);
        app.start();
        return app;
    }

    /**
     * The argument is the URL of the app's ADF.
     */
    public static void main(String[] args) throws Exception {
        launch(args[0]);
    }
}
