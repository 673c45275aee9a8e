/*
 * Stand-in for the handset's DoJa class of the same name.
 */
package com.nttdocomo.ui;

import javax.swing.JLabel;

public class Label extends Component {
    public Label(String text, int alignment) {
        super(new JLabel(text));
    }
}
