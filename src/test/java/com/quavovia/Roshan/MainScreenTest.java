/*
 * Drives MainScreen inside the headless emulator through its key and command handlers, and checks
 * the tab bar, the tabs menu and the camera snapshot. Each test takes the one shared screen from
 * Emulator.start, which clears the tabs and shows the screen first. The snapshot size is a static
 * setting shared by every test, so it is reset after each one. Emulator.shown waits until queued
 * display changes have taken effect before a test reads what is on screen.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

import org.junit.After;
import org.junit.Test;

import unnamed.ItemListView;
import unnamed.SnapshotCapture;

public class MainScreenTest {

    @After
    public void restoreSnapshotSize() {
        MainScreen.settings[8] = 0;
    }

    @Test
    public void leftAndRightKeysMoveTheSelectionAndWrap() throws Exception {
        MainScreen screen = Emulator.start();
        ItemListView tabs = screen.itemList;
        // RIGHT calls moveSelection(2). From tab 0 it selects tab 1, whose screen id is expected
        // to be 55.
        screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
        assertEquals(1, tabs.selected);
        assertEquals(55, MainScreen.tabScreen);
        screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
        // With the two default tabs, RIGHT from tab 1 wraps to 0 and LEFT from 0 wraps back to 1.
        assertEquals(0, tabs.selected);
        screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
        assertEquals(1, tabs.selected);
        // the redraw thread repaints once the selection has rested for a whole interval
        assertTrue(tabs.pendingRedraw);
        // Polls every 50 ms, for up to two seconds, until the redraw thread clears the flag.
        for (int i = 0; i < 40 && tabs.pendingRedraw; i++) {
            Thread.sleep(50);
        }
        assertFalse(tabs.pendingRedraw);
    }

    @Test
    public void tabsMenuListsConversationsAndSelectsTheChosenOne() throws Exception {
        MainScreen screen = Emulator.start();
        ItemListView tabs = screen.itemList;
        // The two default tabs hold indexes 0 and 1, so these two conversations become tabs 2 and
        // 3.
        tabs.applyUpdate(1, -1, "hi", 1, "ann@example.org", "ann@example.org", 1, null, null, (short) 0, -1, -1, null);
        tabs.applyUpdate(1, -1, "yo", 4, "555", "555", 1, null, null, (short) 0, -1, -1, null);
        // Tab 2 is marked read, so in the menu only the second conversation carries the "*" unread
        // mark.
        tabs.setItemChecked(2, false);
        screen.commandAction(screen.tabsCommand, screen);
        List menu = (List) Emulator.shown(screen.display);
        assertEquals("#9", menu.getTitle());
        assertArrayEquals(new String[] { "ann@example.org", "* 555" }, new String[] { menu.getString(0), menu.getString(1) });
        menu.setSelectedIndex(1, true);
        // The chosen row is mapped through the menu's values to tab 3. Selecting it clears its
        // unread mark and returns to the main screen.
        screen.commandAction(List.SELECT_COMMAND, menu);
        assertEquals(3, tabs.selected);
        assertFalse(tabs.getItem(3).isChecked());
        assertSame(screen, Emulator.shown(screen.display));
    }

    /** Counts the picture's pixels across the middle row of the painted snapshot screen. */
    private static int pictureWidth(MainScreen screen) {
        // Paints the screen into an offscreen image of its own size, then reads back the middle
        // row.
        Image shown = Image.createImage(MainScreen.screenWidth, MainScreen.screenHeight);
        screen.paint(shown.getGraphics());
        int[] row = new int[MainScreen.screenWidth];
        shown.getRGB(row, 0, row.length, 0, MainScreen.screenHeight / 2, row.length, 1);
        int width = 0;
        // The panel border is skipped. Any pixel that differs from colour 123, the fill of a plain
        // panel, counts as picture.
        for (int x = UiHelper.PANEL_BORDER; x < row.length - UiHelper.PANEL_BORDER; x++) {
            width += ((row[x] & 0xffffff) != UiHelper.getColor(123)) ? 1 : 0;
        }
        return width;
    }

    private static void snapshot(MainScreen screen) throws Exception {
        screen.commandAction(screen.snapshotCommand, screen);
        assertSame(screen.cameraForm, Emulator.shown(screen.display));
        // The form is expected to hold exactly one item, the viewfinder, once the capture has been
        // set up.
        assertEquals(1, screen.cameraForm.size());
        screen.commandAction(screen.captureCommand, screen.cameraForm);
        // Capture starts the SnapshotCapture thread. The test waits up to 20 seconds for it and
        // expects the state a finished capture reaches.
        screen.snapshot.join(20000);
        assertEquals(2, screen.snapshot.state);
        // the emulator paints the new state on its event thread; its images are not safe to draw from two
        Emulator.shown(screen.display);
    }

    @Test
    public void captureShowsThePictureScaledToThreeFifthsOfTheScreen() throws Exception {
        MainScreen screen = Emulator.start();
        snapshot(screen);
        Image taken = Image.createImage(screen.snapshot.snapBuffer, 0, screen.snapshot.snapBuffer.length);
        // At snapshot size 0 the emulator's picture is 320 wide.
        assertEquals(320, taken.getWidth());
        // The picture is drawn across three fifths of the screen width: on a 240-pixel screen that
        // is 144 pixels.
        assertEquals(3 * MainScreen.screenWidth / 5, pictureWidth(screen));
        // Back from the canvas drops the snapshot and returns to the tab bar.
        screen.commandAction(screen.backCommand, screen);
        assertEquals(null, screen.snapshot);
    }

    @Test
    public void aRefusedSizeIsRetriedAtTheCameraDefault() throws Exception {
        // The emulator's camera refuses size 4, so the test expects a retry at the camera's
        // default size, whose picture is 240 high.
        MainScreen.settings[8] = 4;
        MainScreen screen = Emulator.start();
        snapshot(screen);
        Image taken = Image.createImage(screen.snapshot.snapBuffer, 0, screen.snapshot.snapBuffer.length);
        assertEquals(240, taken.getHeight());
        screen.commandAction(screen.backCommand, screen);
    }

    /** A camera whose snapshot fails first with one error, then with a media error on the retry. */
    private static VideoControl failingCamera(Exception first) {
        // The first call throws the given error. Every later call throws the MediaException,
        // because min caps the index at 1.
        Exception[] errors = { first, new MediaException("busy") };
        int[] calls = { 0 };
        return (VideoControl) Proxy.newProxyInstance(VideoControl.class.getClassLoader(), new Class[] { VideoControl.class },
                (proxy, method, args) -> {
                    throw errors[Math.min(calls[0]++, 1)];
                });
    }

    @Test
    public void aSnapshotWhoseRetryAlsoFailsStaysWaitingWithoutCrashing() throws Exception {
        // Both a media error and an argument error on the first attempt must be handled.
        Exception[] firstErrors = { new MediaException("size"), new IllegalArgumentException("type") };
        for (int i = 0; i < firstErrors.length; i++) {
            MainScreen screen = Emulator.start();
            screen.commandAction(screen.snapshotCommand, screen);
            SnapshotCapture capture = screen.snapshot;
            // Replaces the capture's private vCon field through reflection so that it uses the
            // failing proxy.
            Field camera = SnapshotCapture.class.getDeclaredField("vCon");
            camera.setAccessible(true);
            camera.set(capture, failingCamera(firstErrors[i]));
            Throwable[] escaped = { null };
            // Records any exception that escapes the capture thread instead of letting it go
            // unseen.
            capture.setUncaughtExceptionHandler((thread, error) -> escaped[0] = error);
            screen.commandAction(screen.captureCommand, screen.cameraForm);
            capture.join(20000);
            assertEquals(null, escaped[0]);
            // After two failures the capture stays in state 1 and has no picture buffer.
            assertEquals(1, capture.state);
            assertEquals(null, capture.snapBuffer);
            screen.commandAction(screen.backCommand, screen);
        }
    }
}
