package in.ioss.infinitechat;

import android.content.Context;
import android.os.Looper;

import chatserver.ChatServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the chat server stand-in for the tests and waits for the app's background work.
 */
public class ChatServerSupport {

    /** Starts the stand-in on a free port of 127.0.0.1 and points the setting inf_chat_server at it. */
    public static ChatServer startChatServer() throws IOException {
        // Port 0 lets the system pick a free port, so parallel runs don't collide.
        ChatServer server = new ChatServer(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("inf_prefs_name", Context.MODE_PRIVATE).edit()
                .putString("inf_chat_server", server.baseUrl()).commit();
        return server;
    }

    /** Runs the main looper, at least once, until the condition holds, for ten seconds at the most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The loop runs the looper before the first check, so waitFor(() -> true) means "run
        // pending main-thread work once".
        do {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            // Idling the main looper runs queued results such as onPostExecute. The sleep gives
            // background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (!condition.call());
    }
}
