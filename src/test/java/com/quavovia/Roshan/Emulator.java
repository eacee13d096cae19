package com.quavovia.Roshan;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator without a window, as org.microemu.app.Headless does,
 * with the record stores in a temporary home; every caller gets the started MainScreen back with
 * the tabs the start makes.
 */
public final class Emulator {

    private static MainScreen screen;

    public static synchronized MainScreen start() throws Exception {
        if (screen == null) {
            File home = Files.createTempDirectory("roshan").toFile();
            System.setProperty("user.home", home.getPath());
            Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", Roshan.class.getName() });
            screen = (MainScreen) shown(Display.getDisplay(MIDletBridge.getCurrentMIDlet()), MainScreen.class);
        }
        screen.itemList.clear();
        screen.display.setCurrent(screen);
        shown(screen.display, MainScreen.class);
        return screen;
    }

    /** What the display shows once it is of that type: setCurrent takes effect on the event thread. */
    public static Displayable shown(Display display, Class type) throws InterruptedException {
        for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(20);
        }
        return display.getCurrent();
    }
}
