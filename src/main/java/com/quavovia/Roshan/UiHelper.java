/*
 * Static drawing helpers for panels, bars, icons, outlines and gradients that read their images
 * and colors from the Resources lookup tables, plus text helpers that measure, ellipsize, wrap,
 * tokenize and split strings, build URLs and parse colors. Decoded images are kept in static
 * fields that loadImage fills on first use and clearImageCache empties, so drawing after a clear
 * reloads them. Persistence goes through RecordStore: an index of store names, a single text
 * record, and one store per cached image record, with loadRecord reading the exact layout
 * saveRecord writes. An instance is also a background worker: constructing it starts a thread that
 * drains a Vector filled by enqueue and hands each item to Resources or DataIndex.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import unnamed.CachedRecord;
import unnamed.DataIndex;
import unnamed.RecordStore2;
import unnamed.UserProfile;

/**
 * Implements Runnable so each instance's own thread runs run() over that instance's queue, while
 * every other member is static and needs no instance.
 */
public final class UiHelper implements Runnable {

    public static void drawRadio(Graphics g, boolean checked, int x, int y) {
        drawIcon(g, checked ? 63 : 62, x, y);
    }

    public static void drawCheckbox(Graphics g, boolean checked, int x, int y) {
        drawIcon(g, checked ? 61 : 60, x, y);
    }

    /**
     * Tiles the bar image row by row inside an 8-pixel-high clip, then overlays a 12-pixel icon
     * centred on the bar for style 0, or 4 pixels higher for style 1; any other style draws no
     * icon.
     */
    public static void drawTiledBar(Graphics g, int x, int y, int width, int style) {
        g.setClip(x, y, width, 8);
        Image barTile = loadImage(133);
        for (int dx = 0, dy = 0; dx < 1000; dx++) {
            g.drawImage(barTile, x + (dx * barTile.getWidth()), y + (dy * barTile.getHeight()), Graphics.TOP | Graphics.LEFT);
            // Once a tile starts past the width, dx is set to -1 so the loop's increment restarts
            // the next row at column 0; the dx < 1000 bound therefore caps tiles per row, not the
            // total.
            if (dx * barTile.getWidth() > width) {
                dx = -1;
                dy++;
            }
            if (dy * barTile.getHeight() > 8) {
                break;
            }
        }
        switch (style) {
            case 0:
                // Icons are 12 pixels wide, so subtracting 6 from the midpoint centres the icon
                // horizontally.
                drawIcon(g, 70, x + width / 2 - 6, y);
                break;
            case 1:
                drawIcon(g, 71, x + width / 2 - 6, y - 4);
                break;
        }
    }

    /**
     * Steps a fixed 6 pixels per tile whatever the image size, and sets no clip, so the last
     * column and row may draw past width and height; the caller's clip decides what shows.
     */
    public static void fillTiledArea(Graphics g, int x, int y, int width, int height) {
        Image tileImage = loadImage(130);
        for (int dx = 0, dy = 0; dx < 100; dx++) {
            g.drawImage(tileImage, x + (dx * 6), y + (dy * 6), Graphics.TOP | Graphics.LEFT);
            // Resetting dx to -1 begins a new row; rows stop once dy * 6 exceeds height, so with
            // height 10 rows start at offsets 0, 6 and 12 and the loop breaks when dy reaches 2.
            if (dx * 6 > width) {
                dx = -1;
                dy++;
            }
            if (dy * 6 > height) {
                break;
            }
        }
    }

    /**
     * Draws a rectangle filled with border color 124 and then an inner rectangle inset by
     * PANEL_BORDER on every side, colored by state: color 43 when focused, white when greyed,
     * color 123 otherwise. Only the normal state also gets the panel tile image, either tiled
     * across the inner area or placed once at a corner. Example with laneWidth 100, drawHeight 20:
     * the inner area is 96 by 16 starting at (2, yPos + 2).
     */
    public static void drawPanel(Graphics g, int yPos, int laneWidth, int drawHeight, boolean greyed, boolean focused) {
        // setup
        int tileRepeat, tileAnchor;
        Image tileImage = null;
        if (!greyed && !focused) {
            // The tile is loaded only in the normal state, so the null check below is what skips
            // the image for greyed or focused panels.
            tileImage = loadImage(126);
        }
        // fill outlined rect
        g.setClip(0, yPos, laneWidth, drawHeight);
        g.setColor(getColor(124));
        g.fillRect(0, yPos, laneWidth, drawHeight);
        // Narrowing the clip to the inner area keeps tiles and anchored images from covering the
        // 2-pixel border.
        g.setClip(PANEL_BORDER, yPos + PANEL_BORDER, laneWidth - (PANEL_BORDER * 2), drawHeight - (PANEL_BORDER * 2));
        if (!focused) {
            if (!greyed) {
                g.setColor(getColor(123));
            } else {
                g.setColor(0xffffff);
            }
        } else {
            g.setColor(getColor(43));
        }
        g.fillRect(PANEL_BORDER, yPos + PANEL_BORDER, laneWidth - (PANEL_BORDER * 2), drawHeight - (PANEL_BORDER * 2));
        // Both values come from the integer table: a nonzero tileRepeat selects tiling, otherwise
        // tileAnchor is used as a Graphics anchor to pick which inner corner the single image is
        // drawn at.
        tileRepeat = getColor(127);
        tileAnchor = getColor(128);
        if (tileImage != null) {
            if (tileRepeat != 0) {
                try {
                    for (int dx = 0, dy = 0; dx < 500; dx++) {
                        g.drawImage(tileImage, PANEL_BORDER + (dx * tileImage.getWidth()), yPos + PANEL_BORDER + (dy * tileImage.getHeight()), Graphics.TOP | Graphics.LEFT);
                        // Same row-wrapping scheme as drawTiledBar, measured against the inner
                        // width and height; dx < 500 limits tiles per row.
                        if (dx * tileImage.getWidth() > laneWidth - (PANEL_BORDER * 2)) {
                            dx = -1;
                            dy++;
                        }
                        if (dy * tileImage.getHeight() > drawHeight - (PANEL_BORDER * 2)) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Only the four corner anchor combinations are handled; any other tileAnchor value
                // draws no image.
                switch (tileAnchor) {
                    case (Graphics.TOP | Graphics.LEFT):
                        g.drawImage(tileImage, PANEL_BORDER, yPos + PANEL_BORDER, tileAnchor);
                        break;
                    case (Graphics.TOP | Graphics.RIGHT):
                        g.drawImage(tileImage, laneWidth - PANEL_BORDER, yPos + PANEL_BORDER, tileAnchor);
                        break;
                    case (Graphics.BOTTOM | Graphics.LEFT):
                        g.drawImage(tileImage, PANEL_BORDER, yPos + drawHeight - PANEL_BORDER, tileAnchor);
                        break;
                    case (Graphics.BOTTOM | Graphics.RIGHT):
                        g.drawImage(tileImage, laneWidth - PANEL_BORDER, yPos + drawHeight - PANEL_BORDER, tileAnchor);
                        break;
                }
            }
        }
    }

    /**
     * Draws the same border-and-inner-rectangle shape as drawPanel with a caller-given inner
     * color, then puts single border-colored pixels on the four inner corners so the inner area
     * looks rounded.
     */
    public static void drawFilledBox(Graphics g, int yPos, int laneWidth, int drawHeight, int color) {
        g.setClip(0, yPos, laneWidth, drawHeight);
        g.setColor(getColor(124));
        g.fillRect(0, yPos, laneWidth, drawHeight);
        g.setClip(PANEL_BORDER, yPos + PANEL_BORDER, laneWidth - (PANEL_BORDER * 2), drawHeight - (PANEL_BORDER * 2));
        g.setColor(color);
        g.fillRect(PANEL_BORDER, yPos + PANEL_BORDER, laneWidth - (PANEL_BORDER * 2), drawHeight - (PANEL_BORDER * 2));
        g.setColor(getColor(124));
        // Each of these zero-length lines sets one pixel; with laneWidth 100 and drawHeight 20
        // they land at x 2 and 97, y yPos + 2 and yPos + 17, the four corner pixels of the inner
        // rectangle, which the inner clip still includes.
        g.drawLine(PANEL_BORDER, yPos + PANEL_BORDER, PANEL_BORDER, yPos + PANEL_BORDER);
        g.drawLine(PANEL_BORDER, yPos + (drawHeight - (PANEL_BORDER * 2)) + 1, PANEL_BORDER, yPos + (drawHeight - (PANEL_BORDER * 2)) + 1);
        g.drawLine(laneWidth - (PANEL_BORDER * 2) + 1, yPos + PANEL_BORDER, laneWidth - (PANEL_BORDER * 2) + 1, yPos + PANEL_BORDER);
        g.drawLine(laneWidth - (PANEL_BORDER * 2) + 1, yPos + (drawHeight - (PANEL_BORDER * 2)) + 1, laneWidth - (PANEL_BORDER * 2) + 1, yPos + (drawHeight - (PANEL_BORDER * 2)) + 1);
    }

    /**
     * Places the same four inner-corner pixels as drawFilledBox in border color 124, without
     * changing the clip, so it relies on the clip the caller has set.
     */
    public static void drawCorners(Graphics g, int yPos, int laneWidth, int drawHeight) {
        g.setColor(getColor(124));
        g.drawLine(PANEL_BORDER, yPos + PANEL_BORDER, PANEL_BORDER, yPos + PANEL_BORDER);
        g.drawLine(PANEL_BORDER, yPos + (drawHeight - (PANEL_BORDER * 2)) + 1, PANEL_BORDER, yPos + (drawHeight - (PANEL_BORDER * 2)) + 1);
        g.drawLine(laneWidth - (PANEL_BORDER * 2) + 1, yPos + PANEL_BORDER, laneWidth - (PANEL_BORDER * 2) + 1, yPos + PANEL_BORDER);
        g.drawLine(laneWidth - (PANEL_BORDER * 2) + 1, yPos + (drawHeight - (PANEL_BORDER * 2)) + 1, laneWidth - (PANEL_BORDER * 2) + 1, yPos + (drawHeight - (PANEL_BORDER * 2)) + 1);
    }

    /**
     * Draws two nested rectangles inset by 1 and 2 pixels from the given edges in color 51, then
     * redraws the outer rectangle's top edge in color 50.
     */
    public static void drawOutline(Graphics g, int left, int right, int top, int bottom) {
        //double outlined rectangle
        g.setColor(UiHelper.getColor(51));
        g.drawRect(left + 1, top + 1, right - left - 2, bottom - top - 2);
        g.drawRect(left + 2, top + 2, right - left - 4, bottom - top - 4);
        //line along the top edge
        g.setColor(UiHelper.getColor(50));
        g.drawLine(left + 1, top + 1, right - 1, top + 1);
    }

    /**
     * Rounds a quotient up when there is a positive remainder: ceilDiv(7, 2) is 7 / 2 + 1 = 4,
     * while ceilDiv(6, 2) is 3. A negative remainder is not rounded, so negative numerators
     * truncate toward zero, and a zero denominator throws ArithmeticException.
     */
    public static final int ceilDiv(int numerator, int denominator) {
        if (numerator % denominator > 0) {
            return (numerator / denominator) + 1;
        } else {
            return (numerator / denominator);
        }
    }

    /**
     * The icon sheet is a grid of 12-by-12 cells with four icons per column: index / 4 picks the
     * column and index % 4 the row, so index 61 is the cell at x 180, y 12. The sheet is loaded on
     * first use and cached in iconSheet.
     */
    public static void drawIcon(Graphics g, int index, int x, int y) {
        if (iconSheet == null) {
            iconSheet = loadImage(129);
        }
        g.drawRegion(iconSheet, ((index / 4) * 12), ((index % 4) * 12), 12, 12, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the lighter and darker halves of a bevel, color1 on the left and top and color2 on the
     * right and bottom. Each line stops one pixel short of the corners, so the four corner pixels
     * stay unpainted and the box reads as rounded.
     */
    public static void drawBevel(Graphics g, int left, int right, int top, int bottom, int color1, int color2) {
        g.setColor(color1);
        g.drawLine(left, bottom - 1, left, top + 1);
        g.drawLine(left + 1, top, right - 1, top);
        g.setColor(color2);
        g.drawLine(right, top + 1, right, bottom - 1);
        g.drawLine(right - 1, bottom, left + 1, bottom);
    }

    public static void drawBeveledBox(Graphics g, int left, int right, int top, int bottom, int bgColor, int color1, int color2) {
        g.setColor(bgColor);
        // The fill starts one row below top and is one row shorter than the box, leaving the top
        // and bottom rows to the bevel lines.
        g.fillRect(left, top + 1, right - left, bottom - top - 1);
        drawBevel(g, left, right, top, bottom, color1, color2);
    }

    public static void drawBackIcon(Graphics g, int x, int y) {
        drawIcon(g, 68, x, y);
    }

    public static void drawForwardIcon(Graphics g, int x, int y) {
        drawIcon(g, 69, x, y);
    }

    public static void drawHomeIcon(Graphics g, int x, int y) {
        drawIcon(g, 59, x, y);
    }

    /**
     * Dropping the cached images forces loadImage and drawIcon to decode them again on their next
     * use.
     */
    public static void clearImageCache() {
        iconSheet = null;
        areaTile = null;
        panelTile = null;
        cachedImage131 = null;
        barTile = null;
        cachedImage132 = null;
        cachedImage74 = null;
    }

    /**
     * Reads characters up to the next newline, dropping carriage returns, so both LF and CRLF
     * lines come back without terminators. It returns null only when end of stream is reached with
     * nothing read, and an empty string for a blank line; a read exception simply ends the line.
     */
    private static synchronized String readLine(InputStreamReader stream) {
        int atom = -1;
        StringBuffer buffer = new StringBuffer();
        char c;
        try {
            while ((atom = stream.read()) != -1 && (c = (char) atom) != '\n') {
                if (c != '\r') {
                    buffer.append(c);
                }
            }
        } catch (Exception e) {
            // stop reading on error
        }
        if (buffer.length() != 0) {
            return buffer.toString();
        } else {
            // atom is -1 only when read hit end of stream, which tells a blank line apart from end
            // of input.
            return (atom == -1 ? null : "");
        }
    }

    public UiHelper() {
        // The queue field is initialised before this body runs, so the worker thread never sees it
        // as null.
        new Thread(this).start();
    }

    /**
     * Builds 12-hour clock text: Calendar.HOUR gives 0 for noon and midnight, which is shown as
     * 12, and minutes below 10 get a leading zero. At 13:05 HOUR is 1 and the result is "1:05 PM";
     * at 00:07 it is "12:07 AM".
     */
    public static String formatTime(Calendar cal) {
        int hr = cal.get(Calendar.HOUR);
        int min = cal.get(Calendar.MINUTE);
        if (hr == 0) {
            hr = 12;
        }
        return "" + hr + ":" + ((min < 10) ? "0" + min : "" + min) + " " + ((cal.get(Calendar.AM_PM) == 0) ? "AM" : "PM");
    }

    /**
     * Interpolates from start to end in bandCount ARGB steps using fixed point with 8 fractional
     * bits per channel, so the first entry is start and the last lands on end up to rounding.
     * Example start 0x000000, end 0x0000ff, bandCount 3: blueStep is (255 << 8) / 2 = 32640, the
     * accumulators reach 32640 and 65280, and the result is {0x000000, 0x00007f, 0x0000ff}. It
     * returns null when start is 0xffffffff or bandCount is 0.
     */
    public static final int[] createGradient(int start, int end, int bandCount) {
        int index;
        int[] rv = new int[bandCount];
        if (start == 0xffffffff || bandCount == 0) {
            return null;
        }
        if (bandCount == 1) {
            rv[0] = start;
        } else {
            index = 1;
            int red = (start >>> 16) & 0xff, green = (start >>> 8) & 0xff, blue = start & 0xff, alpha = (start >>> 24) & 0xff;
            int redAcc = red << 8, blueAcc = blue << 8, greenAcc = green << 8, alphaAcc = alpha << 8;
            int alphaStep = (((end >>> 24) - alpha) << 8) / (bandCount - 1);
            int redStep = ((((end >>> 16) & 0xff) - red) << 8) / (bandCount - 1);
            int greenStep = ((((end >>> 8) & 0xff) - green) << 8) / (bandCount - 1);
            int blueStep = (((end & 0xff) - blue) << 8) / (bandCount - 1);
            rv[0] = start;
            while (index < bandCount) {
                redAcc += redStep;
                greenAcc += greenStep;
                blueAcc += blueStep;
                alphaAcc += alphaStep;
                // Shifting each accumulator moves its integer part into the channel's position,
                // dropping the 8 fraction bits: alpha << 16 lands in bits 24 to 31, red << 8 in
                // bits 16 to 23, green already sits in bits 8 to 15, and blue is shifted right by
                // 8.
                rv[index++] = (((alphaAcc << 16) & 0xff000000) | ((redAcc << 8) & 0x00ff0000) | (greenAcc & 0x0000ff00) | ((blueAcc >>> 8) & 0x000000ff));
            }
        }
        return rv;
    }

    /**
     * Returns how many leading characters of s fit within width in the current font, the full
     * length when the whole string fits, and -1 for null.
     */
    public static final int findFitLength(String s, int width, Graphics g) {
        if (s != null) {
            int sw = g.getFont().stringWidth(s);
            if (sw <= width) {
                return s.length();
            }
            // Reached only when the whole string is wider than width, so for a non-negative width
            // the integer division width / sw is 0; the search then starts from the empty prefix
            // and the do loop grows it one character at a time until it no longer fits, returning
            // one less than that length.
            int estChars = (width / sw) * s.length();
            if (g.getFont().stringWidth(s.substring(0, estChars)) > width) {
                while (g.getFont().stringWidth(s.substring(0, --estChars)) <= width) ;
                return (estChars + 1);
            } else {
                do {
                    estChars++;
                } while (g.getFont().stringWidth(s.substring(0, estChars)) <= width);
                return (estChars - 1);
            }
        }
        return -1;
    }

    /**
     * Shortens s so that the kept prefix plus "..." fits widthLimit, starting from a guess
     * proportional to how far the string overflows and then walking one character at a time.
     * Example: widthLimit 100, ellipsis width 10, a 20-character string 200 wide gives a first
     * guess of 90 * 20 / 200 = 9 characters. Strings that already fit are returned unchanged, and
     * null gives null.
     */
    public static final String ellipsize(String s, int widthLimit, Graphics g) {
        if (s != null) {
            int sw = g.getFont().stringWidth(s);
            if (sw > widthLimit) {
                // The width of "..." is precomputed in Resources per style, so a bold font uses
                // the bold measurement.
                int ellipsisWidth = (g.getFont().getStyle() != Font.STYLE_BOLD) ? Resources.ellipsisWidth : Resources.boldEllipsisWidth;
                int estChars = ((widthLimit - ellipsisWidth) * s.length()) / sw;
                int estWidth = g.getFont().stringWidth(s.substring(0, estChars));
                int maxLength = s.length();
                if ((estWidth + ellipsisWidth) > widthLimit) { // overflow
                    // The guess was too long: shrink until prefix plus ellipsis fits; if nothing
                    // down to one character fits, the loop ends at 0 and the one-character prefix
                    // is used anyway.
                    while (--estChars > 0) {
                        estWidth = g.getFont().stringWidth(s.substring(0, estChars));
                        if ((estWidth + ellipsisWidth) <= widthLimit) {
                            return s.substring(0, estChars).concat("...");
                        }
                    }
                    return s.substring(0, estChars + 1).concat("...");
                } else { // shorter than limit
                    // The guess fits: grow until adding a character would overflow and keep the
                    // last prefix that fitted.
                    while (++estChars <= maxLength) {
                        estWidth = g.getFont().stringWidth(s.substring(0, estChars));
                        if ((estWidth + ellipsisWidth) > widthLimit) {
                            return s.substring(0, estChars - 1).concat("...");
                        }
                    }
                    return s.substring(0, maxLength).concat("...");
                }
            } else { // shorter than limit
                return s;
            }
        } else {
            return null;
        }
    }

    /**
     * Splits text into a Vector of tag tokens and text runs: each "<...>" becomes its own element
     * and the text between tags becomes another. Lines are trimmed and blank ones skipped, and
     * consecutive lines are joined with one space, so a tag or a text run may span lines. Example:
     * the line "a <b>c</b>" yields "a ", "<b>", "c" and "</b>".
     */
    public static Vector readTokens(InputStreamReader stream) {
        String buffer = "", input;
        Vector results = new Vector();
        while ((input = readLine(stream)) != null) {
            input = input.trim();
            if (input.length() != 0) {
                if (buffer.length() > 0) {
                    buffer = buffer + " ";
                }
                int tagOpen, tagClose;
                do {
                    if ((tagOpen = input.indexOf("<")) != -1) {
                        String tempBuffer = buffer + input.substring(0, tagOpen);
                        if (tempBuffer.length() > 0) {
                            results.addElement(tempBuffer);
                        }
                        // The pending buffer now holds the opening "<" so the matching ">" search
                        // below, possibly on a later line, completes the tag.
                        buffer = "<";
                        input = input.substring(tagOpen + 1);
                    }
                    if ((tagClose = input.indexOf(">")) != -1) {
                        String tempBuffer = buffer + input.substring(0, tagClose + 1);
                        if (tempBuffer.length() > 0) {
                            results.addElement(tempBuffer);
                        }
                        buffer = "";
                        input = input.substring(tagClose + 1);
                    }
                } while (input.indexOf("<") != -1 || input.indexOf(">") != -1);
                // Whatever follows the last tag on this line is held in buffer so it can be joined
                // with the next line's text.
                buffer += input;
            }
        }
        if (buffer.length() > 0) {
            results.addElement(buffer);
        }
        return results;
    }

    /**
     * Replaces every occurrence of token by cutting the buffer after each match, so replacements
     * are not searched again: replaceAll("aa", "a", "ab") gives "abab". A null buffer is returned
     * as null.
     */
    public static String replaceAll(String buffer, String token, String replacement) {
        String newBuffer = "";
        if (buffer == null) {
            return buffer;
        }
        int position;
        while ((position = buffer.indexOf(token)) != -1) {
            newBuffer += buffer.substring(0, position) + replacement;
            buffer = buffer.substring(position + token.length());
        }
        return newBuffer + buffer;
    }

    /**
     * Splits on every occurrence of delimiter, keeping empty pieces between adjacent delimiters
     * and after a trailing one: "a,,b" gives {"a", "", "b"} and "a," gives {"a", ""}. The result
     * has one more element than matches found, so a string without the delimiter gives a
     * one-element array.
     */
    public static String[] splitString(String s, String delimiter) {
        int delimiterIndex = -1;
        int pieceStart = 0;
        Vector stringsToReturn = new Vector();
        delimiterIndex = s.indexOf(delimiter);
        while (delimiterIndex < s.length() && delimiterIndex != -1) {
            String tempString = s.substring(pieceStart, delimiterIndex);
            stringsToReturn.addElement(tempString);
            pieceStart = delimiterIndex + delimiter.length();
            delimiterIndex = s.indexOf(delimiter, delimiterIndex + delimiter.length());
        }
        String tempString = s.substring(pieceStart);
        stringsToReturn.addElement(tempString);
        String[] resultingStrings = new String[stringsToReturn.size()];
        stringsToReturn.copyInto(resultingStrings);
        return resultingStrings;
    }

    /**
     * Breaks s into lines no wider than width in font fnt, honouring embedded newlines and, when
     * breakablePunct is not empty, moving each break back to just after one of those characters.
     * Each line's fit search starts from the previous line's break position and steps forward or
     * back one character at a time, which is cheap when lines have similar lengths. Any exception
     * ends wrapping and the lines built so far are returned.
     */
    public static Vector wrapText(String s, Font fnt, int width, String breakablePunct) {
        int breakAt = 1, direction = 1, count = 0;
        Vector wrappedText = new Vector();
        try {
            while (!s.equals("")) {
                // the previous line length is the first guess for this line
                int fitAt = breakAt;
                count = wrappedText.size();
                breakAt = s.indexOf("\n");
                // A newline whose preceding text is already too wide is ignored, so that text is
                // broken by width first; a newline at index 0 yields an empty line.
                if (breakAt > 0 && fnt.stringWidth(s.substring(0, breakAt)) >= width) {
                    breakAt = -1;
                }
                if (breakAt == -1) {
                    if (fitAt <= s.length()) {
                        // direction is +1 when the guessed prefix fits and -1 when it is too wide;
                        // the loop stops at the first fitAt where the prefix fits but one more
                        // character would not, or at the end of s.
                        direction = (fnt.stringWidth(s.substring(0, fitAt)) <= width) ? 1 : -1;
                        if (fitAt < s.length()) {
                            do {
                                if (fnt.stringWidth(s.substring(0, fitAt)) <= width && fnt.stringWidth(s.substring(0, fitAt + 1)) > width) {
                                    break;
                                }
                                fitAt += direction;
                            } while (fitAt != s.length());
                        }
                    } else {
                        fitAt = s.length();
                    }
                    breakAt = fitAt;
                    if (!breakablePunct.equals("")) {
                        int savePosition = breakAt;
                        if (breakAt < s.length()) {
                            // Walks back until the character just before breakAt is breakable; if
                            // none exists back to the start, the width-based break is restored so
                            // the line is not left empty.
                            while (breakablePunct.indexOf(s.substring(breakAt - 1, breakAt)) == -1) {
                                if (--breakAt == 0) {
                                    breakAt = savePosition;
                                    break;
                                }
                            }
                        }
                    }
                }
                wrappedText.addElement(s.substring(0, breakAt));
                if (breakAt != s.length()) {
                    s = s.substring(breakAt);
                    // The newline that ended this line is consumed so the next line does not begin
                    // with it.
                    if (s.substring(0, 1).equals("\n")) {
                        s = s.substring(1);
                    }
                } else {
                    s = "";
                }
            }
        } catch (Exception e) {
        }
        return wrappedText;
    }

    /**
     * Splits a tag such as <img src="a b" w=1/> into attribute tokens: angle brackets and "/>" are
     * stripped and "= " closed up, then space-separated words are joined while their running count
     * of double quotes is odd, so a quoted value containing spaces stays in one token. That
     * example yields "img", "src=\"a b\"" and "w=1".
     */
    public static Vector splitAttributes(String oldString) {
        int quoteCount = 0, i = 1;
        String tempString = "";
        Vector resultingTokens = new Vector(1);
        oldString = replaceAll(replaceAll(replaceAll(replaceAll(oldString, "= ", "="), "<", ""), "/>", ">"), ">", "");
        while (true) {
            int lastSpace = -1, spaceCount = 1, searchStart = 0;
            // splitPos holds the position of the space before the previous word, so from the
            // second word on the search resumes there and needs only one more step instead of
            // rescanning from the start. On the first word splitPos is set to -1 by the inner
            // loop, so a new call does not reuse a stale value.
            if (i > 1) {
                lastSpace = splitPos;
                spaceCount = i - 1;
            }
            String attribute;
            while (true) {
                searchStart = lastSpace;
                splitPos = searchStart;
                lastSpace = oldString.indexOf(' ', lastSpace + 1);
                if (i == spaceCount) {
                    if (lastSpace == -1) {
                        attribute = oldString.substring(searchStart + 1, oldString.length());
                    } else {
                        attribute = oldString.substring(searchStart + 1, lastSpace);
                    }
                    break;
                }
                if (lastSpace == -1) {
                    attribute = null;
                    break;
                }
                spaceCount++;
            }
            if (attribute == null) {
                break;
            }
            int inQuote = 0, quotePos = 0;
            while ((quotePos = attribute.indexOf("\"", quotePos)) != -1) {
                quotePos++;
                inQuote++;
                if (quotePos == attribute.length()) {
                    break;
                }
            }
            quoteCount += inQuote;
            tempString = tempString.length() > 0 ? tempString + ' ' + attribute : attribute;
            // An even total means every opened quote has closed, so the joined words form a
            // complete attribute.
            if (quoteCount % 2 == 0) {
                resultingTokens.addElement(tempString);
                tempString = "";
            }
            i++;
        }
        return resultingTokens;
    }

    public static String getBaseUrl(String against) {
        String url = "";
        boolean secure = false;
        if (against != null) {
            if (!against.startsWith("http://")) {
                if (against.startsWith("https://")) {
                    against = against.substring(8);
                    secure = true;
                }
            } else {
                against = against.substring(7);
            }
            if (against.length() != 0) {
                String spec;
                int pos = against.lastIndexOf('/');
                if (pos == -1) {
                    spec = against + "/";
                } else {
                    spec = against.substring(0, pos + 1);
                }
                if (secure) {
                    spec = "https://" + spec;
                } else {
                    spec = "http://" + spec;
                }
                if (!spec.regionMatches(false, 0, Resources.baseUrl, 0, 43)) {
                    spec = Resources.baseUrl;
                }
                url = spec;
            }
        }
        return url;
    }

    /**
     * Decodes an image from the resource table, returning null when the lookup has no entry or
     * decoding fails. Six lookups are cached in static fields and returned on later calls; others
     * are decoded on every call.
     */
    public static Image loadImage(int lookup) {
        if (Resources.data.lookup((short) lookup) != null) {
            switch (lookup) {
                case 126:
                    if (panelTile != null) {
                        return panelTile;
                    }
                    break;
                case 130:
                    if (areaTile != null) {
                        return areaTile;
                    }
                    break;
                case 133:
                    if (barTile != null) {
                        return barTile;
                    }
                    break;
                case 131:
                    if (cachedImage131 != null) {
                        return cachedImage131;
                    }
                    break;
                case 132:
                    if (cachedImage132 != null) {
                        return cachedImage132;
                    }
                    break;
                case 74:
                    if (cachedImage74 != null) {
                        return cachedImage74;
                    }
                    break;
            }
            // decode the image from the resource data
            byte[] buffer = Resources.data.getBytes((short) lookup);
            Image newImage = null;
            try {
                // A failed decode leaves newImage null; that null is stored in the cache field, so
                // the next call tries to decode again.
                newImage = Image.createImage(buffer, 0, buffer.length);
            } catch (Exception e) {
            }
            switch (lookup) {
                case 126:
                    panelTile = newImage;
                    return newImage;
                case 130:
                    areaTile = newImage;
                    return newImage;
                case 133:
                    barTile = newImage;
                    return newImage;
                case 131:
                    cachedImage131 = newImage;
                    return newImage;
                case 132:
                    cachedImage132 = newImage;
                    return newImage;
                case 74:
                    cachedImage74 = newImage;
                    return newImage;
                default:
                    return newImage;
            }
        }
        return null;
    }

    /**
     * Worker loop: takes one item from the head of the queue, or waits on the queue until enqueue
     * notifies it. A UserProfile goes to DataIndex.processProfile and a RecordStore2 to
     * Resources.processRecord with its integer field 1 and long field 2; other objects are
     * dropped. Every pass, including one that only woke from wait, ends with a 200 ms sleep, and
     * the loop has no exit.
     */
    public final void run() {
        while (true) {
            Object nextObj = null;
            // Processing happens outside this lock, so enqueue can keep adding items while an item
            // is being handled.
            synchronized (queue) {
                if (queue.size() > 0) {
                    nextObj = queue.elementAt(0);
                    queue.removeElementAt(0);
                } else {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (nextObj != null) {
                if (!(nextObj instanceof UserProfile)) {
                    if (nextObj instanceof RecordStore2) {
                        Resources.processRecord(((RecordStore2) nextObj).getInteger((short) 1), ((RecordStore2) nextObj).getLong((short) 2));
                    }
                } else {
                    DataIndex.processProfile((UserProfile) nextObj);
                }
            }
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Converts a color name or hex string to 0xRRGGBB. Names are matched case-insensitively
     * against a fixed set, and "gray" and "grey" both give 0x808080. Otherwise a leading "#" or
     * "0x" is removed and the rest parsed as hex, so "#FF8000" gives 0xff8000. An unparsable
     * string throws NumberFormatException, and null gives white.
     */
    public static int parseColor(String colorString) {
        if (colorString != null) {
            colorString = colorString.toLowerCase();
            if (colorString.equals("black")) {
                return 0x000000;
            } else if (colorString.equals("blue")) {
                return 0x0000ff;
            } else if (colorString.equals("cyan")) {
                return 0x00ffff;
            } else if (colorString.equals("gray") || colorString.equals("grey")) {
                return 0x808080;
            } else if (colorString.equals("green")) {
                return 0x00ff00;
            } else if (colorString.equals("magenta")) {
                return 0xff00ff;
            } else if (colorString.equals("red")) {
                return 0xff0000;
            } else if (colorString.equals("white")) {
                return 0xffffff;
            } else if (colorString.equals("yellow")) {
                return 0xffff00;
            } else {
                if (colorString.startsWith("#")) {
                    if (colorString.length() > 1) {
                        colorString = colorString.substring(1);
                    }
                }
                if (colorString.startsWith("0x")) {
                    if (colorString.length() > 2) {
                        colorString = colorString.substring(2);
                    }
                }
                return Integer.parseInt(colorString, 16);
            }
        }
        return 0xffffff;
    }

    /**
     * Deletes every record store named as a value in Resources.storeNames, ignoring any that fail,
     * empties the map and rewrites the index store so it is empty too. The result is true in every
     * case.
     */
    public static boolean clearRecordStores() {
        synchronized (Resources.storeNames) {
            Enumeration records = Resources.storeNames.keys();
            while (records.hasMoreElements()) {
                Object key = records.nextElement();
                // ignore stores that cannot be deleted
                try {
                    RecordStore.deleteRecordStore(Resources.storeNames.get(key).toString());
                } catch (Exception re) {
                }
            }
            Resources.storeNames.clear();
            saveRecords();
        }
        return true;
    }

    /**
     * notify wakes the worker thread if it is waiting in run; the return value is true in every
     * case.
     */
    public final boolean enqueue(Object obj) {
        synchronized (queue) {
            queue.addElement(obj);
            queue.notify();
        }
        return true;
    }

    /**
     * Rewrites the index of store names from scratch: the old index store is deleted, then one
     * record is added per map entry, holding the key and then the value as writeUTF strings.
     * Errors are swallowed, so a failed write can leave the index partly written or missing.
     */
    public static void saveRecords() {
        synchronized (Resources.storeNames) {
            RecordStore rs = null;
            try {
                RecordStore.deleteRecordStore(RECORDSTORE_URLS);
            } catch (Exception re) {
            }
            try {
                rs = RecordStore.openRecordStore(RECORDSTORE_URLS, true);
                Enumeration records = Resources.storeNames.keys();
                while (records.hasMoreElements()) {
                    Object key = records.nextElement();
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(byteOut);
                    out.writeUTF(key.toString());
                    out.writeUTF(Resources.storeNames.get(key).toString());
                    out.flush();
                    out.close();
                    rs.addRecord(byteOut.toByteArray(), 0, byteOut.size());
                }
            } catch (Exception e) {
            } finally {
                Resources.closeStore(rs);
            }
        }
    }

    /**
     * Both system properties must be present and the capture flag must be exactly "true"; a
     * SecurityException or any other exception reading them gives false.
     */
    public static boolean supportsVideoCapture() {
        try {
            return (System.getProperty("microedition.media.version") != null)
                    && "true".equals(System.getProperty("supports.video.capture"));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean supportsFileConnection() {
        try {
            return System.getProperty("microedition.io.file.FileConnection.version") != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isNullOrEmpty(String s) {
        return (s == null || s.length() == 0);
    }

    public static String getString(int lookup) {
        return Resources.strings != null ? Resources.strings.getString((short) lookup) : null;
    }

    /**
     * Reads an integer from the resource table, giving 0 when the lookup has no entry; drawing
     * code uses these as colors and flags.
     */
    public static int getColor(int lookup) {
        return Resources.data.lookup((short) lookup) != null ? Resources.data.getInteger((short) lookup) : 0;
    }

    /**
     * Maps a type code to a fixed color; type 2 and any code not listed fall through to red
     * 0xff0000.
     */
    public static int getTypeColor(int type) {
        switch (type) {
            case 0:
                return 0x086834;
            case 1:
                return 0x406ac0;
            case 3:
                return 0xff7300;
            case 4:
                return 0xfcc504;
            case 5:
                return 0x993300;
            case 6:
                return 0x000000;
            case 7:
                return 0x9f9f9f;
        }
        return 0xff0000;
    }

    /**
     * Keeps a single text value as record 1 of its store: the first save adds the record and later
     * saves overwrite it. The bytes use the platform default encoding, which loadText uses to
     * decode them.
     */
    public static void saveText(String s) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(RECORDSTORE_AIM, true);
            byte[] buffer = s.getBytes();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buffer, 0, buffer.length);
            } else {
                rs.setRecord(1, buffer, 0, buffer.length);
            }
        } catch (Exception e) {
        } finally {
            Resources.closeStore(rs);
        }
    }

    /**
     * Returns null when the store does not exist, since it is opened without create, when it holds
     * no records, or on any read error.
     */
    public static String loadText() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(RECORDSTORE_AIM, false);
            if (rs.getNumRecords() == 0) {
                return null;
            } else {
                byte[] buffer = rs.getRecord(1);
                return new String(buffer);
            }
        } catch (Exception e) {
            return null;
        } finally {
            Resources.closeStore(rs);
        }
    }

    public static String resolveUrl(String original, String placeholderValue) {
        if (!original.startsWith("http")) {
            original = joinUrl(original, Resources.baseUrl);
        }
        if (placeholderValue != null) {
            original = formatPlaceholder(original, placeholderValue);
        }
        return original;
    }

    public static String joinUrl(String path, String base) {
        if (!path.startsWith("http")) {
            if (base.endsWith("/")) {
                if (path.startsWith("/")) {
                    path = base + path.substring(1, path.length());
                } else {
                    path = base + path;
                }
            } else if (!path.startsWith("/")) {
                path = base + "/" + path;
            } else {
                path = base + path;
            }
        }
        return path;
    }

    /**
     * Only the first "%s" is replaced; later ones are left as they are.
     */
    public static String formatPlaceholder(String oldString, String placeholderValue) {
        int placeholder = 0;
        if (placeholderValue != null && (placeholder = oldString.indexOf("%s", 0)) >= 0) {
            oldString = oldString.substring(0, placeholder) + placeholderValue + oldString.substring(placeholder + 2, oldString.length());
        }
        return oldString;
    }

    /**
     * Encodes spaces as "%20" and copies every other character unchanged.
     */
    public static String encodeSpaces(String s) {
        StringBuffer encoded = new StringBuffer();
        char c;
        for (int i = 0; i < s.length(); i++) {
            switch (c = s.charAt(i)) {
                case ' ':
                    encoded.append("%20");
                    break;
                default:
                    encoded.append(c);
                    break;
            }
        }
        return encoded.toString();
    }

    /**
     * Reads record 1 of the store named "e" + wid, in the layout saveRecord writes: an int type,
     * UTF key and altKey, then for types 1 to 4 a UTF name, an int byte count and the image bytes.
     * Types 1 and 2 decode a single image, 3 an animation, and 4 a decoded image while also
     * keeping the raw bytes. A missing store or any read or decode error gives null; an unlisted
     * type gives a record with no fields filled in.
     */
    public static synchronized CachedRecord loadRecord(String wid) {
        //RecordName: "e" + key
        RecordStore rs = null;
        ByteArrayInputStream byteIn = null;
        DataInputStream in = null;
        try {
            rs = RecordStore.openRecordStore("e" + wid, false);
            byteIn = new ByteArrayInputStream(rs.getRecord(1));
            in = new DataInputStream(byteIn);
            CachedRecord rv = new CachedRecord('\0');
            int type = in.readInt();
            switch (type) {
                case 0:
                    rv.type = type;
                    rv.key = in.readUTF();
                    rv.altKey = in.readUTF();
                    break;
                case 1:
                case 2:
                    rv.type = type;
                    rv.key = in.readUTF();
                    rv.altKey = in.readUTF();
                    rv.name = in.readUTF();
                    int len = in.readInt();
                    byte[] data = new byte[len];
                    in.read(data, 0, len);
                    rv.image = Image.createImage(data, 0, len);
                    break;
                case 3:
                    rv.type = type;
                    rv.key = in.readUTF();
                    rv.altKey = in.readUTF();
                    rv.name = in.readUTF();
                    int size = in.readInt();
                    byte[] animdata = new byte[size];
                    in.read(animdata, 0, size);
                    rv.images = Resources.decodeAnimation(animdata);
                    break;
                case 4:
                    rv.type = type;
                    rv.key = in.readUTF();
                    rv.altKey = in.readUTF();
                    rv.name = in.readUTF();
                    int smilesize = in.readInt();
                    byte[] smiledata = new byte[smilesize];
                    in.read(smiledata, 0, smilesize);
                    rv.image = (Image) (Resources.decodeImageData(smiledata)[0]);
                    rv.data = smiledata;
                    break;
            }
            return rv;
        } catch (Exception e) {
            return null;
        } finally {
            // The streams are closed in separate try blocks because either may still be null when
            // opening the store failed.
            try {
                byteIn.close();
            } catch (Exception e) {
            }
            try {
                in.close();
            } catch (Exception e) {
            }
            Resources.closeStore(rs);
        }
    }

    /**
     * Decodes imgData by type before writing, so the cached record holds the decoded form, then
     * serialises it and writes it as record 1 of store "e" + key, or "e" + altKey for type 0,
     * adding the record on first save and overwriting it after that. Type 0 stores only the two
     * keys; types 1 to 4 add name, length and raw bytes, matching loadRecord. The result is false
     * only when the store is full.
     */
    public static synchronized boolean saveRecord(int type, String key, String altKey, String name, byte[] imgData) {
        RecordStore rs = null;
        DataOutputStream out = null;
        ByteArrayOutputStream byteOut = null;
        Image image = null;
        Image[] images = null;
        try {
            switch (type) {
                case 0:
                case 1:
                case 2:
                    image = Image.createImage(imgData, 0, imgData.length);
                    images = null;
                    break;
                case 4:
                    image = (Image) (Resources.decodeImageData(imgData)[0]);
                    images = null;
                    break;
                case 3:
                    image = null;
                    images = Resources.decodeAnimation(imgData);
                    break;
            }
            CachedRecord record = new CachedRecord(type, key, altKey, name, image, images, imgData);
            byteOut = new ByteArrayOutputStream();
            out = new DataOutputStream(byteOut);
            switch (record.type) {
                case 0:
                    out.writeInt(record.type);
                    out.writeUTF(record.key);
                    out.writeUTF(record.altKey);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    out.writeInt(record.type);
                    out.writeUTF(record.key);
                    out.writeUTF(record.altKey);
                    out.writeUTF(record.name);
                    out.writeInt(imgData.length);
                    out.write(imgData);
                    break;
            }
            out.flush();
            byte[] buffer = byteOut.toByteArray();
            //type 0 records are stored under altKey, all others under key
            if (type == 0) {
                rs = RecordStore.openRecordStore("e" + altKey, true);
            } else {
                rs = RecordStore.openRecordStore("e" + key, true);
            }
            if (rs.getNumRecords() != 0) {
                rs.setRecord(1, buffer, 0, buffer.length);
            } else {
                rs.addRecord(buffer, 0, buffer.length);
            }
        } catch (RecordStoreFullException rse) {
            return false;
        } catch (Exception e) {
            return true;
        } finally {
            try {
                byteOut.close();
            } catch (Exception e) {
            }
            try {
                out.close();
            } catch (Exception e) {
            }
            Resources.closeStore(rs);
        }
        return true;
    }
    // start of the last token found by splitAttributes, kept between calls
    private static int splitPos = -1;
    /**
     * Static image caches filled by drawIcon and loadImage and emptied by clearImageCache.
     */
    private static Image iconSheet;
    private static Image areaTile;
    private static Image panelTile;
    private static Image cachedImage131;
    private static Image barTile;
    private static Image cachedImage132;
    private static Image cachedImage74;
    //queue
    private Vector queue = new Vector();

    /**
     * Inset in pixels between a panel's outer border and its inner area, used on every side by
     * drawPanel, drawFilledBox and drawCorners.
     */
    public static final int PANEL_BORDER = 2;
    /**
     * Record store names; store "e" + key names used by the record cache are built separately in
     * loadRecord and saveRecord.
     */
    public static final String RECORDSTORE_AIM = "47";
    public static final String RECORDSTORE_URLS = "40";
}
