/*
 * Stand-in for the handset's DoJa class of the same name, on Swing.
 */
package com.nttdocomo.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class Panel {
    public final JPanel view = new JPanel();
    String title = "";
    private ComponentListener listener;

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Pressing a button calls the panel's listener with (the button, 1, 0), as the handset does.
     */
    public void add(final Component component) {
        view.add(component.view);
        if (component.view instanceof JButton) {
            ((JButton) component.view).addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    listener.componentAction(component, 1, 0);
                }
            });
        }
    }

    public void setComponentListener(ComponentListener listener) {
        this.listener = listener;
    }
}
