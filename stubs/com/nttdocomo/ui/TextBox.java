/*
 * Stand-in for the handset's DoJa class of the same name. Text set from any thread shows.
 */
package com.nttdocomo.ui;

import javax.swing.JTextArea;

public class TextBox extends Component {
    public TextBox(String text, int columns, int rows, int mode) {
        super(new JTextArea(text, rows, columns));
        ((JTextArea) view).setLineWrap(true);
    }

    public String getText() {
        return ((JTextArea) view).getText();
    }

    public void setText(String text) {
        ((JTextArea) view).setText(text);
    }
}
