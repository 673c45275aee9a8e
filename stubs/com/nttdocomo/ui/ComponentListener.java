/*
 * Stand-in for the handset's DoJa interface of the same name.
 */
package com.nttdocomo.ui;

public interface ComponentListener {
    void componentAction(Component source, int type, int param);
}
