/*
 * Stand-in for the handset's DoJa class of the same name: a lightweight Swing component.
 */
package com.nttdocomo.ui;

import javax.swing.JComponent;

public class Component {
    final JComponent view;

    Component(JComponent view) {
        this.view = view;
    }
}
