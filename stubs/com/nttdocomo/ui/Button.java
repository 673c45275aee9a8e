/*
 * Stand-in for the handset's DoJa class of the same name.
 */
package com.nttdocomo.ui;

import javax.swing.JButton;

public class Button extends Component {
    public Button(String label) {
        super(new JButton(label));
    }
}
