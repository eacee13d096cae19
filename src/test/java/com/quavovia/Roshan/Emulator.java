package com.quavovia.Roshan;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
            // The home is set before the emulator starts, so its file record stores go into a new
            // temporary directory and each run starts empty.
            File home = Files.createTempDirectory("roshan").toFile();
            System.setProperty("user.home", home.getPath());
            Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", Roshan.class.getName() });
            Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
            // Waits up to 100 × 50 ms = 5 s for startApp to show the main screen.
            for (int i = 0; i < 100 && !(display.getCurrent() instanceof MainScreen); i++) {
                Thread.sleep(50);
            }
            screen = (MainScreen) display.getCurrent();
        }
        // The one screen is shared by every test class. This step undoes the tabs and display an
        // earlier test left behind.
        screen.itemList.clear();
        screen.display.setCurrent(screen);
        shown(screen.display);
        return screen;
    }

    /**
     * What the display shows once the emulator's event thread has handled the events queued so far
     * and those they queue: setCurrent takes effect there.
     */
    public static Displayable shown(Display display) throws InterruptedException {
        // Three rounds, each waiting up to 5 s, so events queued by handled events get handled
        // too. A timeout is not reported.
        for (int i = 0; i < 3; i++) {
            CountDownLatch handled = new CountDownLatch(1);
            display.callSerially(handled::countDown);
            handled.await(5, TimeUnit.SECONDS);
        }
        return display.getCurrent();
    }
}
