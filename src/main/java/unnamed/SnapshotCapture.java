/*
 * Opens the device camera in the constructor, adds its viewfinder as an item to the main screen's
 * camera form and starts it; when run as a thread, it takes one snapshot, keeps the encoded bytes
 * in snapBuffer and stores a scaled copy for display. paint draws a gradient title bar, then a
 * waiting message while state is 1 or the scaled preview once state is 2. run closes the player
 * and returns the display to the main screen when it ends, so each object serves a single capture.
 */
package unnamed;

import com.quavovia.Roshan.MainScreen;
import com.quavovia.Roshan.UiHelper;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class SnapshotCapture extends Thread {

	/**
	 * Encoded snapshot bytes, reset to null before each attempt and left null when every attempt
	 * fails.
	 */
	public byte[] snapBuffer;

	private VideoControl vCon;

	private Player vPla;

	private Image midpImage;

	private MainScreen mainScreen;

	/**
	 * Suffix appended to "encoding=jpeg"; null requests the device's default snapshot format.
	 */
	private String qstr;

	private int[] titleColors;

	/**
	 * 1 while waiting for the capture, 2 once midpImage holds the preview; paint branches on it.
	 */
	public int state;

	private int mwidth;

	private int mheight;

	private int titleHeight;

	private int img_width;

	private int img_height;

	public final void paint(Graphics g) {

		UiHelper.drawPanel(g, titleHeight, MainScreen.screenWidth, MainScreen.screenHeight - titleHeight, false,
				false);

		// Reset to the full screen so the title rows and text are not cut by a narrower clip.
		g.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
		// titleColors has exactly titleHeight entries, one per title row.
		for (int row = 0; row < titleHeight; row++) {
			g.setColor(titleColors[row]);
			g.drawLine(0, row, MainScreen.screenWidth + 1, row);
		}

		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));

		g.setColor(UiHelper.getColor(64));
		// Centres the title text vertically within the title band.
		g.drawString(UiHelper.getString(292), MainScreen.screenWidth / 2, titleHeight / 2
				- MainScreen.getFontHeight(g) / 2, Graphics.HCENTER
				| Graphics.TOP);

		if (state == 1) {
			g.setColor(UiHelper.getColor(48));
			int fontHeight = g.getFont().getHeight();
			g.drawString(UiHelper.getString(238), MainScreen.screenWidth / 2, MainScreen.screenHeight
					/ 2 - (fontHeight + 4) / 2, Graphics.HCENTER
					| Graphics.TOP);

		} else if (state == 2) {
			g.drawImage(midpImage, MainScreen.screenWidth / 2, MainScreen.screenHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		}

		UiHelper.drawCorners(g, titleHeight, MainScreen.screenWidth, MainScreen.screenHeight - titleHeight);

	}

	/**
	 * Fits the capture's longer side to 3/5 of the matching screen side and keeps the aspect
	 * ratio, e.g. a 640x480 capture on a 240-wide screen gives mwidth 144 and mheight 144*480/640
	 * = 108.
	 */
	private Image scaleImage(Image capture) {

		img_width = capture.getWidth();
		img_height = capture.getHeight();
		if (img_width > img_height) {
			mwidth = 3 * MainScreen.screenWidth / 5;
			mheight = (mwidth * img_height) / img_width;
		} else {
			mheight = 3 * MainScreen.screenHeight / 5;
			mwidth = (mheight * img_width) / img_height;
		}
		Image scaled = Image.createImage(mwidth, mheight);
		Graphics g = scaled.getGraphics();

		// nearest-neighbour scaling: each target pixel is drawn through a 1x1 clip
		int x, y;
		for (y = 0; y < mheight; y++)
			for (x = 0; x < mwidth; x++) {
				g.setClip(x, y, 1, 1);
				// Offset so that source column x*img_width/mwidth lands at target column x, e.g.
				// x=10, 640 to 144: source column 44, dx = -34.
				int dx = x - (x * (img_width)) / mwidth;
				int dy = y - (y * (img_height)) / mheight;
				g.drawImage(capture, dx, dy, Graphics.TOP | Graphics.LEFT);
			}

		// Returns an immutable copy of the mutable drawing buffer.
		return Image.createImage(scaled);

	}

	public final void release() {
		try {
			if (vPla != null)
				vPla.close();
			// Fields are cleared so a later call does not close the player again.
			vPla = null;
			vCon = null;
		} catch (Exception e) {
		}
	}

	public SnapshotCapture(MainScreen screen) throws Exception {
		state = 1;
		mainScreen = screen;
		titleHeight = MainScreen.lineHeight + 6;
		// snapshot resolution chosen in the settings
		switch (MainScreen.getSetting(8)) {
		case 0:
			if (MainScreen.platform != 0) {
				qstr = null;
			} else {
				qstr = "&width=320&height=240";
			}
			break;
		case 1:
			qstr = "&width=120&height=160";
			break;
		case 2:
			qstr = "&width=240&height=320";
			break;
		case 3:
			qstr = "&width=288&height=352";
			break;
		case 4:
			qstr = "&width=480&height=640";
			break;
		case 5:
			qstr = "&width=160&height=120";
			break;
		case 6:
			qstr = "&width=320&height=240";
			break;
		case 7:
			qstr = "&width=352&height=288";
			break;
		case 8:
			qstr = "&width=640&height=480";
			break;
		default:
			break;
		}

		titleColors = UiHelper.createGradient(UiHelper
				.getColor(62), UiHelper.getColor(63), titleHeight);

		try {
			try {
				// Some devices reject the image locator, so the video locator is tried next.
				vPla = Manager.createPlayer("capture://image");
			} catch (Exception me) {
				vPla = Manager.createPlayer("capture://video");
			}
			vPla.realize();
			vCon = (VideoControl) vPla
					.getControl("VideoControl");

			// With a null argument, USE_GUI_PRIMITIVE returns an LCDUI Item that can be appended
			// to a Form.
			Item videoItem = (Item) vCon.initDisplayMode(
					VideoControl.USE_GUI_PRIMITIVE, null);
			mainScreen.cameraForm.append(videoItem);
			if (MainScreen.platform == 1) {
				if (MainScreen.deviceName.indexOf("EricssonW300c") < 0) {
					vCon.setDisplaySize(120, 160);
				} else {
					vCon.setDisplaySize(116, 108);
				}
			}
			vPla.start();
		} catch (Exception e) {
			release();
			throw new Exception(e.getMessage());
		}
	}

	public final void run() {
		try {
			snapBuffer = null;
			if (qstr != null) {
				snapBuffer = vCon.getSnapshot("encoding=jpeg" + qstr);
			} else {
				snapBuffer = vCon.getSnapshot(null);
			}
			midpImage = scaleImage(Image.createImage(snapBuffer, 0,
					snapBuffer.length));
			state = 2;
		} catch (SecurityException e) {
			mainScreen.showAlert(UiHelper.getString(353),
					MainScreen.errorTarget, UiHelper.getString(120),
					MainScreen.backTarget, 1, -1);
		} catch (MediaException me) {
			// The sized request was rejected; retry with JPEG at the device's default size.
			snapBuffer = null;
			try {
				snapBuffer = vCon.getSnapshot("encoding=jpeg");
			} catch (MediaException me2) {
				mainScreen.showAlert(me2.toString(), MainScreen.errorTarget,
						UiHelper.getString(120), MainScreen.backTarget, 2, -1);
			} catch (IllegalArgumentException iae) {
				mainScreen.showAlert(iae.toString(), MainScreen.errorTarget,
						UiHelper.getString(120), MainScreen.backTarget, 2, -1);
			}
			if (snapBuffer != null) {
				midpImage = scaleImage(Image.createImage(snapBuffer, 0,
						snapBuffer.length));
				state = 2;
			}
		} catch (IllegalArgumentException iae) {
			// The parameter string was refused; retry with the default format.
			snapBuffer = null;
			try {
				snapBuffer = vCon.getSnapshot(null);
			} catch (SecurityException e) {
				mainScreen.showAlert(UiHelper.getString(353),
						MainScreen.errorTarget, UiHelper.getString(120),
						MainScreen.backTarget, 1, -1);
			} catch (MediaException me) {
				mainScreen.showAlert(me.toString(), MainScreen.errorTarget,
						UiHelper.getString(120), MainScreen.backTarget, 2, -1);
			} catch (IllegalArgumentException ie) {
				mainScreen.showAlert(ie.toString(), MainScreen.errorTarget,
						UiHelper.getString(120), MainScreen.backTarget, 2, -1);
			}
			if (snapBuffer != null) {
				midpImage = scaleImage(Image.createImage(snapBuffer, 0,
						snapBuffer.length));
				state = 2;
			}
		} finally {
			// Runs on success and failure alike, so the camera is always closed and the main
			// screen shown again.
			System.gc();
			release();
			mainScreen.display.setCurrent(mainScreen);

		}
		// Repaints the main screen so that it shows the new state.
		mainScreen.refresh(Integer.MAX_VALUE);

	}

}
