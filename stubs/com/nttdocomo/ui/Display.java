/*
 * Stand-in for the handset's DoJa class of the same name: the screen is a Swing window.
 */
package com.nttdocomo.ui;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class Display {
    private static Panel current;

    /**
     * Opens a window titled as the panel, with its components in the order they were added. With
     * no display (as in the tests) the panel only becomes current.
     */
    public static void setCurrent(final Panel panel) {
        current = panel;
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame(panel.title);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setContentPane(panel.view);
                frame.setSize(360, 320);
                frame.setVisible(true);
            }
        });
    }

    public static Panel getCurrent() {
        return current;
    }
}
