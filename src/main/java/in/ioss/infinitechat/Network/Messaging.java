/*
 * Sends one outgoing chat message to the server whose base address is read from shared
 * preferences. sendMessage reads that address on the calling thread and posts the message as a
 * URL-encoded form inside an AsyncTask. It turns the HTTP status into a yes-or-no result. Back on
 * the main thread, only a yes leads to ChatDatabase.updateSentMessage with the message id. A
 * failed connection, a timeout or any other status leaves the stored message as it was.
 */
package in.ioss.infinitechat.Network;

import android.content.Context;
import android.os.AsyncTask;

import in.ioss.infinitechat.Database.ChatDatabase;
import in.ioss.infinitechat.Utility.Utilities;
import in.ioss.infinitechat.Views.SingleChat.MessageItem;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the chat server, whose base address is the setting "inf_chat_server" in the prefs file
 * "inf_prefs_name".
 */
public class Messaging {

    /**
     * Used only when the prefs hold no inf_chat_server value.
     */
    private static final String DEFAULT_SERVER = "http://203.0.113.10/app/";

    /**
     * The stored address must end with a slash, because sendMessage appends the path straight onto
     * it.
     */
    public static String getServer(Context context) {
        return context.getSharedPreferences("inf_prefs_name", Context.MODE_PRIVATE).getString("inf_chat_server", DEFAULT_SERVER);
    }

    /**
     * Posts the message off the main thread. When the server accepts it the message is marked
     * sent; otherwise it stays pending and ChatActivity sends it again later.
     */
    public static void sendMessage(final Context context, final MessageItem message) {
        final String server = getServer(context);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(server + "chat/send_message").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // Encoding stops an ampersand or equals sign in the text from splitting the
                    // form; a message of a&b goes out as a%26b.
                    String body = "contactId=" + URLEncoder.encode(message.contactId, "UTF-8")
                            + "&message=" + URLEncoder.encode(message.message, "UTF-8")
                            + "&timestamp=" + URLEncoder.encode(message.timestamp, "UTF-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    // This blocks until the server answers; a connect or read wait over 10 seconds
                    // throws an IOException and ends in the catch as not accepted.
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    // Only 200 counts as accepted, so a 201 or a 500 leaves the message unmarked.
                    return code == HttpURLConnection.HTTP_OK;
                } catch (IOException e) {
                    Utilities.makeLog("Messaging", "not sent: " + e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean accepted) {
                // onPostExecute runs on the main thread, so the database update happens only after
                // the network work has finished.
                if (accepted)
                    new ChatDatabase(context).updateSentMessage(message.messageId);
            }
        }.execute();
    }
}
