/*
 * Loads the regular Open Sans font from assets once at startup into a static field the app can
 * share.
 */
package in.ioss.iraisers;

import android.app.Application;
import android.graphics.Typeface;

public class MyApplication extends Application {

    public static Typeface openSansRegular;

    @Override
    public void onCreate() {
        super.onCreate();
        openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
    }
}
