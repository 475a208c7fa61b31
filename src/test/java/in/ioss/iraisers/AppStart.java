/*
 * Launches MainActivity under Robolectric with native graphics against a local ChatServer. It then
 * draws the whole window into a bitmap and writes that bitmap out as a PNG. Last it prints the
 * action bar title and every visible, non-empty text on screen in view-tree order. The server is
 * started first, so its address is already in the prefs when the activity reads them.
 */
package in.ioss.iraisers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chatserver.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static in.ioss.infinitechat.ChatServerSupport.startChatServer;
import static in.ioss.infinitechat.ChatServerSupport.waitFor;

/**
 * The app's start (not part of the suite): mvn -B test -Dtest=AppStart. Launches the launcher
 * activity against the chat server stand-in, prints what the screen shows and writes a picture
 * of it to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ChatServer server = startChatServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The always-true wait runs the main looper once, so posted layout and loading work finish
        // before the screen is captured.
        waitFor(() -> true);
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the window must already be laid out.
        // Native graphics mode makes the draw yield real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The file is closed even if compression throws; the target directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ", titled \"" + activity.getSupportActionBar().getTitle() + "\":");
        print(screen);
        System.out.println("Picture: target/app-start.png");
        server.stop();
    }

    /**
     * Depth-first walk: a view's own text prints before its children's, so the output follows
     * layout order. Hidden or empty text views are skipped.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
