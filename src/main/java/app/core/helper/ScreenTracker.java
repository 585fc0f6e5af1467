/*
 * Keeps the screen currently in front and logs each change.
 */
package app.core.helper;

import app.core.model.ScreenName;
import app.core.util.ErrorLogger;

/** Remembers which screen is in front. */
public class ScreenTracker {
    private ScreenName currentScreen;

    public void setCurrentScreen(ScreenName screen) {
        // Screens are enum constants, so identity comparison is exact here.
        if (screen != currentScreen)
            ErrorLogger.debug("screen: " + screen);
        currentScreen = screen;
    }
}
