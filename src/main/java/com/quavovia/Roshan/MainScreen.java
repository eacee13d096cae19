package com.quavovia.Roshan;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.CachedRecord;
import unnamed.DataIndex;
import unnamed.ItemListView;
import unnamed.SnapshotCapture;

/**
 * The main screen: the tab bar of an ItemListView, the tabs menu and the camera snapshot. It also
 * holds the settings, the screen size and the fonts that the other screens read.
 */
public final class MainScreen extends Canvas implements CommandListener {

    /**
     * Makes the contact index, the tab bar (started: it is the redraw thread) and the worker.
     */
    public MainScreen(MIDlet midlet) {
        // itemList must exist before the first paint or key press, because both use it.
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        addCommand(tabsCommand);
        addCommand(snapshotCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        // The size is read once, here. The other screens lay out from these static fields, so a
        // later size change is not seen.
        screenWidth = getWidth();
        screenHeight = getHeight();
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = smallFont.getHeight();
        deviceName = System.getProperty("microedition.platform");
        // 1 only when the platform name contains "SonyEricsson". A missing property gives 0.
        platform = (deviceName != null && deviceName.indexOf("SonyEricsson") >= 0) ? 1 : 0;
        cameraForm = new Form(UiHelper.getString(292));
        cameraForm.addCommand(captureCommand);
        cameraForm.addCommand(backCommand);
        cameraForm.setCommandListener(this);
        itemList = new ItemListView(this, new DataIndex());
        itemList.start();
        worker = new UiHelper();
    }

    /**
     * Settings: 2 the alert sound (1 on), 8 the snapshot size (0 to 8), 17 the type 2 tab (1 on).
     */
    public static int getSetting(int setting) {
        // The array has 18 entries, so only ids 0 to 17 are valid. Any other index throws
        // ArrayIndexOutOfBoundsException.
        return settings[setting];
    }

    /**
     * Maps a field code to its network: 57 to 1, 59 to 4, 75 to 6, 77 to 5, 79 to 8 and 81 to 7.
     * Other codes give 0, which no network has.
     */
    public static byte mapType(byte field) {
        // The codes are UserProfile.setValue's field codes, and the results are
        // CachedRecord.getAddress's networks. For example, 57 is the email field, and network 1
        // reads the email.
        switch (field) {
            case 57:
                return 1;
            case 59:
                return 4;
            case 75:
                return 6;
            case 77:
                return 5;
            case 79:
                return 8;
            case 81:
                return 7;
        }
        return 0;
    }

    public static int getFontHeight(Graphics g) {
        return g.getFont().getHeight();
    }

    /**
     * Type 1 is an information, 2 an error; a timeout of -1 keeps the alert until it is dismissed.
     * The main screen follows it.
     */
    public void showAlert(String text, int screen, String title, int returnScreen, int type, int timeout) {
        // Only type 2 gives an error alert; every other type, 0 included, gives an information
        // alert. Any timeout other than -1 is taken as milliseconds.
        Alert alert = new Alert(title, text, null, (type == 2) ? AlertType.ERROR : AlertType.INFO);
        alert.setTimeout((timeout == -1) ? Alert.FOREVER : timeout);
        display.setCurrent(alert, this);
    }

    public void updateSelection() {
        repaint();
    }

    public void refreshMenu() {
        repaint();
    }

    public void refresh(int area) {
        repaint();
    }

    public void setExpanded(String room, boolean isExpanded) {
        // A collapsed room keeps its key, with FALSE, instead of being removed. A null room throws
        // NullPointerException from Hashtable.
        expanded.put(room, isExpanded ? Boolean.TRUE : Boolean.FALSE);
    }

    protected void paint(Graphics g) {
        // While a snapshot exists, it owns the whole canvas and the tab bar is not painted. The
        // same test guards the keys below.
        if (snapshot != null) {
            snapshot.paint(g);
        } else {
            itemList.paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        if (snapshot == null) {
            switch (getGameAction(keyCode)) {
                case LEFT:
                    // Both directions wrap at the ends of the tab bar.
                    itemList.moveSelection(1);
                    break;
                case RIGHT:
                    itemList.moveSelection(2);
                    break;
            }
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == tabsCommand) {
            // The menu is kept so SELECT_COMMAND can map the chosen row back. labels[i] and
            // values[i] come from the same entry.
            menu = itemList.buildItemList();
            List tabs = new List(menu.name, List.IMPLICIT, menu.labels, null);
            tabs.addCommand(backCommand);
            tabs.setCommandListener(this);
            display.setCurrent(tabs);
        } else if (c == List.SELECT_COMMAND) {
            // Only the tabs list sends SELECT_COMMAND here, so the cast holds. The row's value,
            // not its index, picks the tab.
            itemList.selectIndex(menu.values[((List) d).getSelectedIndex()]);
            display.setCurrent(this);
        } else if (c == snapshotCommand) {
            // Empties the viewfinder so it holds only what the new capture adds, which is one item
            // in the tests.
            cameraForm.deleteAll();
            try {
                snapshot = new SnapshotCapture(this);
                display.setCurrent(cameraForm);
            } catch (Exception e) {
                // Reset so that paint and keys go back to the tab bar.
                snapshot = null;
                showAlert(e.getMessage(), errorTarget, UiHelper.getString(120), backTarget, 2, -1);
            }
        } else if (c == captureCommand) {
            // Back is put on the canvas so the picture can be left. The canvas branch of Back
            // takes it off again.
            addCommand(backCommand);
            display.setCurrent(this);
            // The capture runs as its own thread, so this returns at once. The canvas is made
            // current before the thread starts.
            snapshot.start();
        } else if (c == backCommand) {
            // Back from the viewfinder releases the camera. Back from the canvas only drops the
            // capture and its Back command.
            if (d == cameraForm) {
                snapshot.release();
                snapshot = null;
            } else if (d == this) {
                snapshot = null;
                removeCommand(backCommand);
            }
            display.setCurrent(this);
            repaint();
        } else if (c == exitCommand) {
            midlet.notifyDestroyed();
        }
    }
    public static int screenWidth;
    public static int screenHeight;
    // the screen id that the selected tab shows
    public static int tabScreen;
    public static int lineHeight;
    public static Font smallFont;
    public static String deviceName;
    // 1 on Sony Ericsson devices, else 0
    public static int platform;
    public static int backTarget = 10;
    public static int errorTarget = 43;
    /**
     * Index 2, the alert sound, is on by default; the rest start at 0. The array is static, so a
     * change holds for every screen until reset.
     */
    public static int[] settings = {0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public Display display;
    // the camera's viewfinder
    public Form cameraForm;
    // unread tabs are drawn highlighted while true
    public boolean checkMode = true;
    // the rooms that are expanded
    public Hashtable expanded = new Hashtable();
    public ItemListView itemList;
    public UiHelper worker;
    SnapshotCapture snapshot;
    private CachedRecord menu;
    private MIDlet midlet;
    Command tabsCommand = new Command("Tabs", Command.SCREEN, 1);
    Command snapshotCommand = new Command("Snapshot", Command.SCREEN, 2);
    Command exitCommand = new Command("Exit", Command.EXIT, 3);
    Command captureCommand = new Command("Capture", Command.OK, 1);
    Command backCommand = new Command("Back", Command.BACK, 1);
}
