package com.quavovia.Roshan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.RecordStore2;

/**
 * The program's resources: strings and data by id, the server's base URL and the ellipsis
 * widths, loaded at start; and the index of the cache record stores.
 */
public final class Resources {

    /**
     * Loads the lines "id=value" of strings.txt and data.txt. A data value that names a resource
     * file, such as "/129.png", is kept as its bytes, and any other is read as a colour.
     * Base-URL is the MIDlet's application property (manifest or JAD).
     */
    public static void load(MIDlet midlet) throws IOException {
        // Each line is "id=value". A later line with the same id replaces the earlier one.
        strings = readTable("/strings.txt", false);
        data = readTable("/data.txt", true);
        baseUrl = midlet.getAppProperty("Base-URL");
        ellipsisWidth = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("...");
        boldEllipsisWidth = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth("...");
    }

    private static RecordStore2 readTable(String name, boolean isData) throws IOException {
        RecordStore2 table = new RecordStore2();
        // Lines are split on "\n" only. Trimming the value removes a trailing "\r", but the id
        // part is not trimmed, so " 12=x" fails parseInt.
        String[] lines = UiHelper.splitString(new String(readResource(name), "UTF-8"), "\n");
        for (int i = 0; i < lines.length; i++) {
            int pos = lines[i].indexOf('=');
            // Skips lines with no '=' and lines that start with '='; blank lines fall in the first
            // group.
            if (pos > 0) {
                // A non-numeric id throws NumberFormatException, which ends the load. Ids above
                // 32767 wrap in the cast to short.
                short id = (short) Integer.parseInt(lines[i].substring(0, pos));
                String value = lines[i].substring(pos + 1).trim();
                if (!isData) {
                    table.put(id, value);
                } else if (value.startsWith("/")) {
                    table.put(id, readResource(value));
                } else {
                    // An unknown colour name throws NumberFormatException here.
                    table.put(id, new Integer(UiHelper.parseColor(value)));
                }
            }
        }
        return table;
    }

    private static byte[] readResource(String name) throws IOException {
        // Names start with "/", so they are looked up from the jar root, not from this class's
        // package.
        InputStream in = Resources.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("missing resource " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        try {
            // Reads until the end of the stream. The stream is closed even when a read fails.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    public static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Emoticon data (record type 4): element 0 is the decoded Image.
     */
    public static Object[] decodeImageData(byte[] imageData) {
        return new Object[] { Image.createImage(imageData, 0, imageData.length) };
    }

    /**
     * An animation is one image strip of square frames side by side, each as wide as the strip is
     * high.
     */
    public static Image[] decodeAnimation(byte[] animationData) {
        Image strip = Image.createImage(animationData, 0, animationData.length);
        int size = strip.getHeight();
        // The frame count is width / height, truncated. A strip 100 wide and 30 high gives 3
        // frames, and its last 10 columns are dropped.
        Image[] frames = new Image[strip.getWidth() / size];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Image.createImage(strip, i * size, 0, size, size, Sprite.TRANS_NONE);
        }
        return frames;
    }

    /**
     * Registers the cache store of record id under its time stamp, then saves the index.
     */
    public static void processRecord(int id, long stamp) {
        // Record 12 is stored as "e12". A second record with the same stamp replaces the first.
        storeNames.put(new Long(stamp), "e" + id);
        UiHelper.saveRecords();
    }

    public static Hashtable storeNames = new Hashtable();
    public static RecordStore2 data;
    public static RecordStore2 strings;
    public static String baseUrl;
    public static int ellipsisWidth;
    public static int boldEllipsisWidth;
}
