package drm.rights;

import android.content.Context;
import android.util.DisplayMetrics;

import config.ReaderConfig;

/**
 * 電子書閱讀器初始化: records the screen size that the page renderer fits pages into.
 */
public class ReaderInitializer {

    public static void initialize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ReaderConfig.screenWidth = metrics.widthPixels;
        ReaderConfig.screenHeight = metrics.heightPixels;
    }

    public static void init(Context context) {
        initialize(context);
    }
}
