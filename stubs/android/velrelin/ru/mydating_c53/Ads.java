package velrelin.ru.mydating_c53;

import android.app.Activity;

/**
 * Stand-in for the ad network's banner (an outside ad service that can't be had here):
 * the screens call it, it shows nothing.
 */
public class Ads {
    public static void showBanner(Activity activity) {
    }
}
