/*
 * Checks UiHelper's static helpers for drawing, text, colours, URLs, record stores and device
 * properties against the resources loaded at start. Each test first calls Emulator.start, so the
 * MIDlet, its resource tables and the file-backed record stores are in place. Drawing tests paint
 * into offscreen images and read single pixels back. Text tests measure with the small plain
 * proportional font, the same font that Resources.ellipsisWidth was measured with. Tests that
 * change Resources.baseUrl or system properties restore them afterwards, because every test shares
 * these values.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import unnamed.CachedRecord;

public class UiHelperTest {

    private static final Font PLAIN = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    @Before
    public void start() throws Exception {
        Emulator.start();
    }

    /**
     * Drops the alpha byte so the pixel compares directly with 0xRRGGBB colours.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * A 1x1 image supplies a Graphics set to the plain font, which ellipsize and findFitLength
     * measure with.
     */
    private static Graphics plain() {
        Graphics g = Image.createImage(1, 1).getGraphics();
        g.setFont(PLAIN);
        return g;
    }

    private static String[] strings(Vector v) {
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }

    @Test
    public void drawingUsesTheResourceColoursAndImages() {
        Image image = Image.createImage(40, 60);
        Graphics g = image.getGraphics();
        // In the 40 by 20 box, pixels (0,0) and (2,2) are expected in the border colour 124 and
        // (10,10) in the given fill.
        UiHelper.drawFilledBox(g, 0, 40, 20, 0x123456);
        assertEquals(UiHelper.getColor(124), pixel(image, 0, 0));
        assertEquals(UiHelper.getColor(124), pixel(image, 2, 2));
        assertEquals(0x123456, pixel(image, 10, 10));
        // The two flags choose the panel's fill: with neither set it is colour 123, with only the
        // second set it is 43, and with only the first set it is white.
        UiHelper.drawPanel(g, 20, 40, 20, false, false);
        assertEquals(UiHelper.getColor(123), pixel(image, 10, 30));
        UiHelper.drawPanel(g, 20, 40, 20, false, true);
        assertEquals(UiHelper.getColor(43), pixel(image, 10, 30));
        UiHelper.drawPanel(g, 20, 40, 20, true, false);
        assertEquals(0xffffff, pixel(image, 10, 30));
        // drawCorners is expected to repaint the corner pixel (2,22) in colour 124.
        UiHelper.drawCorners(g, 20, 40, 20);
        assertEquals(UiHelper.getColor(124), pixel(image, 2, 22));
        g.setClip(0, 0, 40, 60);
        UiHelper.drawOutline(g, 0, 40, 40, 60);
        // The outline of the area from y 40 to 60 is expected in colour 50 along its top edge and
        // colour 51 down its left edge.
        assertEquals(UiHelper.getColor(50), pixel(image, 5, 41));
        assertEquals(UiHelper.getColor(51), pixel(image, 1, 50));
        // In the box from x 10 to 30 and y 42 to 58, the left edge takes the second colour, the
        // right edge the third and the inside the first.
        UiHelper.drawBeveledBox(g, 10, 30, 42, 58, 0x0000ff, 0x00ff00, 0xff0000);
        assertEquals(0x00ff00, pixel(image, 10, 50));
        assertEquals(0xff0000, pixel(image, 30, 50));
        assertEquals(0x0000ff, pixel(image, 20, 50));
        // the placeholder art is blank, so icons and tiles leave the picture as it was
        UiHelper.drawTiledBar(g, 0, 0, 40, 1);
        UiHelper.fillTiledArea(g, 0, 0, 40, 20);
        UiHelper.drawRadio(g, true, 5, 5);
        UiHelper.drawCheckbox(g, false, 5, 5);
        UiHelper.drawHomeIcon(g, 5, 5);
        assertEquals(0x123456, pixel(image, 10, 10));
    }

    @Test
    public void resourcesAreFoundByIdAndImagesCached() {
        // Strings come back as "#" followed by their id. Colour 3 comes from data.txt, and colour
        // 2 reads as 0.
        assertEquals("#338", UiHelper.getString(338));
        assertEquals(0xdfe6ee, UiHelper.getColor(3));
        assertEquals(0, UiHelper.getColor(2));
        // Image 129 is 216 wide and built anew on every call, while image 130 is cached.
        // clearImageCache empties that cache, and id 131 gives null.
        assertEquals(216, UiHelper.loadImage(129).getWidth());
        Image tile = UiHelper.loadImage(130);
        assertSame(tile, UiHelper.loadImage(130));
        assertNotSame(UiHelper.loadImage(129), UiHelper.loadImage(129));
        UiHelper.clearImageCache();
        assertNotSame(tile, UiHelper.loadImage(130));
        assertNull(UiHelper.loadImage(131));
    }

    @Test
    public void wrapTextBreaksAtTheWidthAfterPunctuationAndAtNewlines() {
        // The width fits "hello wor", so the text breaks after the space: "hello ", then "world
        // foo" on the next line.
        int width = PLAIN.stringWidth("hello wor");
        assertArrayEquals(new String[] { "hello ", "world foo" }, strings(UiHelper.wrapText("hello world foo", PLAIN, width, " ")));
        assertArrayEquals(new String[] { "ab", "cd" }, strings(UiHelper.wrapText("ab\ncd", PLAIN, width, " ")));
        // a line before the newline that is wider than the width is wrapped too
        width = PLAIN.stringWidth("abcd") - 1;
        // With no space to break at, "abcd" is cut where the width ends, giving "abc" and "d", and
        // the newline still starts "xy".
        Vector lines = UiHelper.wrapText("abcd\nxy", PLAIN, width, "");
        assertArrayEquals(new String[] { "abc", "d", "xy" }, strings(lines));
    }

    @Test
    public void ellipsizeKeepsTheLongestPrefixThatFitsWithTheEllipsis() {
        Graphics g = plain();
        // Wide-then-narrow, narrow-then-wide and mixed text are each cut at half their own width.
        String[] texts = { "WWWWWWWWiiiiiiiiiiiiiiii", "iiiiiiiiiiiiiiiiWWWWWWWW", "abcdefghijklmnopqrstuvwxyz" };
        for (int i = 0; i < texts.length; i++) {
            int limit = PLAIN.stringWidth(texts[i]) / 2;
            String cut = UiHelper.ellipsize(texts[i], limit, g);
            String kept = cut.substring(0, cut.length() - 3);
            // Three checks: the result is a prefix plus "...", the prefix and the ellipsis fit the
            // limit, and one more character would not fit, so the kept prefix is the longest
            // possible.
            assertTrue(cut, cut.endsWith("...") && texts[i].startsWith(kept));
            assertTrue(cut, PLAIN.stringWidth(kept) + Resources.ellipsisWidth <= limit);
            assertTrue(cut, PLAIN.stringWidth(texts[i].substring(0, kept.length() + 1)) + Resources.ellipsisWidth > limit);
        }
        // Text that already fits comes back unchanged, and null gives null.
        assertEquals("short", UiHelper.ellipsize("short", 100, g));
        assertNull(UiHelper.ellipsize(null, 100, g));
        // findFitLength counts the characters that fit: 3 at exactly the width of "abc", all 6
        // when there is ample room, and -1 for null.
        assertEquals(3, UiHelper.findFitLength("abcdef", PLAIN.stringWidth("abc"), g));
        assertEquals(6, UiHelper.findFitLength("abcdef", 500, g));
        assertEquals(-1, UiHelper.findFitLength(null, 500, g));
    }

    @Test
    public void timesGradientsAndDivisions() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 5);
        // formatTime uses a 12-hour clock with no leading zero on the hour, and noon counts as PM.
        assertEquals("12:05 PM", UiHelper.formatTime(cal));
        cal.set(Calendar.HOUR_OF_DAY, 9);
        cal.set(Calendar.MINUTE, 30);
        assertEquals("9:30 AM", UiHelper.formatTime(cal));
        // Each channel is interpolated over three steps. Red goes 0, 0x7f, 0xff: halfway, 0xff/2
        // rounds down to 0x7f.
        assertArrayEquals(new int[] { 0xff000000, 0xff7f0000, 0xffff0000 }, UiHelper.createGradient(0xff000000, 0xffff0000, 3));
        // A single step gives just the start colour, while a start of 0xffffffff gives null.
        assertArrayEquals(new int[] { 0x123456 }, UiHelper.createGradient(0x123456, 0, 1));
        assertNull(UiHelper.createGradient(0xffffffff, 0, 3));
        // ceilDiv rounds up: 7/2 gives 4, 6/2 gives 3, and -7/2, which is -3.5, gives -3.
        assertEquals(4, UiHelper.ceilDiv(7, 2));
        assertEquals(3, UiHelper.ceilDiv(6, 2));
        assertEquals(-3, UiHelper.ceilDiv(-7, 2));
    }

    @Test
    public void markupIsSplitIntoTagsTextAndAttributes() throws Exception {
        java.io.InputStreamReader page = new java.io.InputStreamReader(new java.io.ByteArrayInputStream(
                "<p class=\"a\">Hello\n\n  big <b>world</b>\n<img src=x\n alt=\"a b\"/>".getBytes("UTF-8")));
        // Each tag stays one token, with its line breaks turned into single spaces. In text, runs
        // of whitespace collapse to one space, so "Hello\n\n  big " becomes "Hello big ".
        assertArrayEquals(new String[] { "<p class=\"a\">", "Hello big ", "<b>", "world", "</b>", "<img src=x alt=\"a b\"/>" },
                strings(UiHelper.readTokens(page)));
        // splitAttributes gives the tag name and then each attribute. It drops the space after "="
        // and the closing "/>", and keeps a quoted value whole.
        assertArrayEquals(new String[] { "img", "src=x", "alt=\"a b\"" }, strings(UiHelper.splitAttributes("<img src=x alt= \"a b\"/>")));
        assertEquals("a+b+c", UiHelper.replaceAll("a-b-c", "-", "+"));
        assertNull(UiHelper.replaceAll(null, "-", "+"));
        // splitString keeps empty pieces: "a::::b::c" on "::" gives a, an empty piece, b and c.
        // Text without the separator comes back as a single piece.
        assertArrayEquals(new String[] { "a", "", "b", "c" }, UiHelper.splitString("a::::b::c", "::"));
        assertArrayEquals(new String[] { "abc" }, UiHelper.splitString("abc", "::"));
        // Only null and "" count as empty; a single space does not.
        assertTrue(UiHelper.isNullOrEmpty("") && UiHelper.isNullOrEmpty(null) && !UiHelper.isNullOrEmpty(" "));
    }

    @Test
    public void coloursAreParsedByNameOrHex() {
        // Colour names match in any case, hex may start with "#" or "0x", and null gives white.
        assertEquals(0x0000ff, UiHelper.parseColor("Blue"));
        assertEquals(0x808080, UiHelper.parseColor("grey"));
        assertEquals(0x10ff20, UiHelper.parseColor("#10ff20"));
        assertEquals(0xabc, UiHelper.parseColor("0xabc"));
        assertEquals(0xffffff, UiHelper.parseColor(null));
        try {
            UiHelper.parseColor("purple");
            // This line is reached only if no NumberFormatException was thrown, and it fails the
            // test.
            assertTrue(false);
        } catch (NumberFormatException e) {
        }
        // getTypeColor is expected to give 0x406ac0 for type 1, and red for both type 2 and type
        // 9.
        assertEquals(0x406ac0, UiHelper.getTypeColor(1));
        assertEquals(0xff0000, UiHelper.getTypeColor(2));
        assertEquals(0xff0000, UiHelper.getTypeColor(9));
    }

    @Test
    public void urlsAreJoinedFilledAndEncoded() {
        String saved = Resources.baseUrl;
        try {
            Resources.baseUrl = "http://localhost/app";
            // A relative URL is joined onto the base and its %s filled with the argument, here
            // left unencoded. An absolute URL is kept as it is, and with a null argument its %s
            // stays.
            assertEquals("http://localhost/app/find?q=a b", UiHelper.resolveUrl("find?q=%s", "a b"));
            assertEquals("https://other/%s", UiHelper.resolveUrl("https://other/%s", null));
            // joinUrl puts exactly one slash between base and path, whichever side already has
            // one.
            assertEquals("http://h/a", UiHelper.joinUrl("/a", "http://h/"));
            assertEquals("http://h/a", UiHelper.joinUrl("a", "http://h/"));
            assertEquals("http://h/a", UiHelper.joinUrl("a", "http://h"));
            assertEquals("http://h/a", UiHelper.joinUrl("/a", "http://h"));
            // formatPlaceholder fills only the first %s, and encodeSpaces turns every space,
            // including a trailing one, into %20.
            assertEquals("x-%s", UiHelper.formatPlaceholder("%s-%s", "x"));
            assertEquals("a%20b%20", UiHelper.encodeSpaces("a b "));
            // a base is kept when its first 43 characters are those of the server's base URL
            Resources.baseUrl = "https://messaging.example.org/service/api/v1/";
            // A URL that matches the server's base keeps everything up to and including its last
            // slash, under https as under http. Another host gives the server's base, and null
            // gives "".
            assertEquals("https://messaging.example.org/service/api/v1/rooms/", UiHelper.getBaseUrl("https://messaging.example.org/service/api/v1/rooms/list"));
            Resources.baseUrl = "http://messaging.example.org/service/api/v1/";
            assertEquals("http://messaging.example.org/service/api/v1/rooms/", UiHelper.getBaseUrl("http://messaging.example.org/service/api/v1/rooms/list"));
            assertEquals(Resources.baseUrl, UiHelper.getBaseUrl("http://elsewhere.example.org/service/api/v1/rooms/list"));
            assertEquals("", UiHelper.getBaseUrl(null));
        } finally {
            Resources.baseUrl = saved;
        }
    }

    @Test
    public void recordsOfEachTypeAreSavedAndLoaded() {
        // The PNG bytes of data id 129 serve as the payload for every record type.
        byte[] png = Resources.data.getBytes((short) 129);
        assertTrue(UiHelper.saveRecord(0, "k0", "alt0", "zero", png));
        CachedRecord record = UiHelper.loadRecord("alt0");
        assertEquals("k0", record.key);
        // A type 0 record is found only by its alternate key, "alt0", not by its own key.
        assertNull(UiHelper.loadRecord("k0"));
        // Types 1 to 4 are each found by key. Every type except 3 is expected to decode a 216-wide
        // image.
        for (int type = 1; type <= 4; type++) {
            assertTrue(UiHelper.saveRecord(type, "k" + type, "alt", "name" + type, png));
            record = UiHelper.loadRecord("k" + type);
            assertEquals(type, record.type);
            assertEquals("name" + type, record.name);
            assertEquals(type == 3 ? null : new Integer(216), record.image == null ? null : new Integer(record.image.getWidth()));
        }
        // Type 3 is expected to hold four animation frames, and type 4 to keep its raw bytes as
        // well.
        assertEquals(4, UiHelper.loadRecord("k3").images.length);
        assertArrayEquals(png, UiHelper.loadRecord("k4").data);
        // bad image data fails before anything is stored
        assertTrue(UiHelper.saveRecord(1, "bad", "alt", "bad", new byte[] { 1, 2, 3 }));
        assertNull(UiHelper.loadRecord("bad"));
        // Saving text twice leaves only the later text to load.
        UiHelper.saveText("first");
        UiHelper.saveText("second");
        assertEquals("second", UiHelper.loadText());
    }

    @Test
    public void clearingDeletesTheIndexedStores() throws Exception {
        UiHelper.saveRecord(1, "cached", "alt", "n", Resources.data.getBytes((short) 130));
        // The store name follows the "e" plus id form that processRecord registers, so the cached
        // record's store is in the index.
        Resources.storeNames.put("1", "ecached");
        UiHelper.saveRecords();
        // The test expects the indexed store, the in-memory index and every record of the saved
        // index store to be gone.
        assertTrue(UiHelper.clearRecordStores());
        assertNull(UiHelper.loadRecord("cached"));
        assertTrue(Resources.storeNames.isEmpty());
        RecordStore index = RecordStore.openRecordStore(UiHelper.RECORDSTORE_URLS, false);
        assertEquals(0, index.getNumRecords());
        index.closeRecordStore();
    }

    @Test
    public void deviceChecksReadThePlatformProperties() {
        // Video capture is expected to be supported only when a media version is set and
        // supports.video.capture is "true".
        System.setProperty("microedition.media.version", "1.1");
        System.setProperty("supports.video.capture", "true");
        assertTrue(UiHelper.supportsVideoCapture());
        System.setProperty("supports.video.capture", "false");
        assertFalse(UiHelper.supportsVideoCapture());
        System.clearProperty("microedition.media.version");
        System.clearProperty("supports.video.capture");
        assertFalse(UiHelper.supportsVideoCapture());
        // File connection support follows whether the FileConnection version property is set. The
        // property is cleared afterwards so other tests see the default.
        assertFalse(UiHelper.supportsFileConnection());
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        assertTrue(UiHelper.supportsFileConnection());
        System.clearProperty("microedition.io.file.FileConnection.version");
    }
}
