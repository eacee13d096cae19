/*
 * Starts the program once. The first startApp loads the resources and builds the main screen, and
 * any later start shows that same screen again. Pause and destroy do nothing.
 */
package com.quavovia.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: loads the resources, then shows the main screen.
 */
public final class Roshan extends MIDlet {

    private MainScreen screen;

    protected void startApp() throws MIDletStateChangeException {
        if (screen == null) {
            try {
                Resources.load(this);
            } catch (Exception e) {
                // If a resource fails to load, the start is aborted, and the platform learns the
                // MIDlet could not become active.
                throw new MIDletStateChangeException(e.toString());
            }
            screen = new MainScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
