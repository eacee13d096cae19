/*
 * Stand-in for MMAPI's Manager, ahead of MicroEmulator's, whose createPlayer answers null: the
 * capture locators give the stand-in camera (CameraPlayer); any other locator is refused.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if ("capture://image".equals(locator) || "capture://video".equals(locator)) {
            return new CameraPlayer();
        }
        // A null locator gives MediaException here; MMAPI throws IllegalArgumentException.
        throw new MediaException("no player for " + locator);
    }
}
