/*
 * Stand-in for a phone's camera, a device that MicroEmulator does not have: a Player that is its
 * own VideoControl. Its pictures are drawn at the size asked, from that size alone, and encoded
 * by the JDK's ImageIO. The sensor is 640x480; a larger size is refused with MediaException.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

final class CameraPlayer implements Player, VideoControl {

    private int state = UNREALIZED;
    private ImageItem viewfinder;

    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
        state = REALIZED;
    }

    /**
     * Calls made after close still change the state here, whereas MMAPI's Player throws
     * IllegalStateException.
     */
    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "image/jpeg";
    }

    /**
     * The count is ignored here; MMAPI's Player throws IllegalArgumentException for a count of
     * zero.
     */
    public void setLoopCount(int count) {
    }

    /**
     * Listeners are dropped, so no event is ever sent.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String type) {
        return ("VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type)) ? this : null;
    }

    /** The viewfinder: an Item showing the picture at the display size, 160x120 at first. */
    public Object initDisplayMode(int mode, Object arg) {
        viewfinder = new ImageItem(null, preview(160, 120), Item.LAYOUT_CENTER, null);
        return viewfinder;
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        viewfinder.setImage(preview(width, height));
    }

    /**
     * Reads "encoding=jpeg|png&width=W&height=H", each part optional; null, or no size, gives
     * 320x240, and no encoding PNG. A type it cannot read throws IllegalArgumentException.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        int width = 320, height = 240;
        String encoding = "png";
        String[] parts = (imageType == null) ? new String[0] : imageType.split("&");
        for (int i = 0; i < parts.length; i++) {
            int pos = parts[i].indexOf('=');
            String name = (pos < 0) ? parts[i] : parts[i].substring(0, pos);
            String value = parts[i].substring(pos + 1);
            if (name.equals("encoding") && (value.equals("jpeg") || value.equals("png"))) {
                encoding = value;
            } else if (name.equals("width") || name.equals("height")) {
                int size = Integer.parseInt(value);
                if (size <= 0) {
                    throw new IllegalArgumentException(parts[i]);
                }
                if (name.equals("width")) {
                    width = size;
                } else {
                    height = size;
                }
            } else if (name.length() != 0) {
                throw new IllegalArgumentException(parts[i]);
            }
        }
        if (width > 640 || height > 480) {
            throw new MediaException("unsupported size " + width + "x" + height);
        }
        return encode(width, height, encoding);
    }

    private Image preview(int width, int height) {
        byte[] png = encode(width, height, "png");
        return Image.createImage(png, 0, png.length);
    }

    /** A scene drawn from the size: sky over ground with a sun, and a frame. */
    private static byte[] encode(int width, int height, String encoding) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0x6fa8dc), 0, height * 2 / 3, new Color(0xcfe2f3)));
        g.fillRect(0, 0, width, height * 2 / 3);
        g.setColor(new Color(0x6aa84f));
        g.fillRect(0, height * 2 / 3, width, height - height * 2 / 3);
        g.setColor(new Color(0xffd966));
        int sun = Math.min(width, height) / 4;
        g.fillOval(width - sun * 3 / 2, sun / 2, sun, sun);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, width - 1, height - 1);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, encoding, out);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        return out.toByteArray();
    }
}
