/*
 * Tests the launcher under Robolectric. It checks the drawer's header and entries as built from
 * shared preferences, and expanding and collapsing the wallet group. It also checks the title and
 * highlight each tap leaves. Then it covers the chat list: the empty state, newest-first rows,
 * unread counters and opening a chat. Each test starts a local ChatServer and uses the same prefs
 * file the app reads. start() builds a fresh activity and runs the looper once. Drawer rows are
 * found by title and scrolled into view before use, because only laid-out rows have holders.
 */
package in.ioss.iraisers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import chatserver.ChatServer;
import in.ioss.infinitechat.Database.ChatDatabase;
import in.ioss.infinitechat.Views.Dashboard.Contacts.ContactItem;
import in.ioss.infinitechat.Views.SingleChat.ChatActivity;
import in.ioss.infinitechat.Views.SingleChat.MessageItem;
import in.ioss.iraisers.views.NavigationDrawer.DrawerAdapter;
import in.ioss.iraisers.views.NavigationDrawer.NavDrawerItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static in.ioss.infinitechat.ChatServerSupport.startChatServer;
import static in.ioss.infinitechat.ChatServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ChatServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = startChatServer();
        // The same prefs file and name the app reads, so values written here reach the next
        // activity that is built.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("inf_prefs_name", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running the looper once lets the drawer and chat list finish their first load before
        // assertions.
        waitFor(() -> true);
        return activity;
    }

    private static RecyclerView drawerList(MainActivity activity) {
        return activity.findViewById(R.id.rvNavDrawer);
    }

    private static List<String> drawerTitles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter's public list rather than from views, so they reflect
        // expansion even for rows off screen.
        for (NavDrawerItem item : ((DrawerAdapter) drawerList(activity).getAdapter()).dataList)
            titles.add(item.title);
        return titles;
    }

    private static View drawerRow(MainActivity activity, String title) throws Exception {
        // A missing title gives -1, and the holder lookup then returns null.
        int position = drawerTitles(activity).indexOf(title);
        drawerList(activity).scrollToPosition(position);
        waitFor(() -> true);
        return drawerList(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean highlighted(View row) {
        // A row counts as highlighted when its root background is a ColorDrawable with a non-zero
        // colour, so transparent 0 reads as plain. Any other background type makes the cast throw.
        return ((ColorDrawable) row.findViewById(R.id.clRoot).getBackground()).getColor() != 0;
    }

    @Test
    public void drawerIsBuiltFromThePrefs() throws Exception {
        // With only the user name set, the default drawer is expected to list ten entries.
        prefs.edit().putString("inf_user_name", "Asha Rao").commit();
        MainActivity activity = start();
        assertEquals("Asha Rao", ((TextView) activity.findViewById(R.id.tvUsername)).getText().toString());
        assertEquals(Arrays.asList("Dashboard", "Downline View", "Profile", "E-Wallet Management", "Income Detail",
                "Change Password", "Change Transaction Password", "Referral Detail", "Mail Management", "Log Out"),
                drawerTitles(activity));

        // A Board plan is expected to rename Downline View to Board View. The wallet status "no"
        // drops the wallet entry, and the referral status "NO" drops Referral Detail, so both
        // letter cases turn an entry off. start() builds a new activity, so the drawer is rebuilt
        // from the changed prefs.
        prefs.edit().putString("inf_mlm_plan", "Board").putString("inf_ewallet_status", "no")
                .putString("inf_referral_status", "NO").commit();
        assertEquals(Arrays.asList("Dashboard", "Board View", "Profile", "Income Detail", "Change Password",
                "Change Transaction Password", "Mail Management", "Log Out"), drawerTitles(start()));
    }

    @Test
    public void drawerTapsExpandTheWalletGroupAndReportAndHighlightOtherEntries() throws Exception {
        MainActivity activity = start();
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);

        // Tapping the wallet entry at index 3 inserts its three children at 4 to 6, which pushes
        // Income Detail from index 4 to 7. It also turns the arrow to -180 degrees.
        drawerRow(activity, "E-Wallet Management").performClick();
        waitFor(() -> true);
        assertEquals(Arrays.asList("E-Wallet Management", "Fund Transfer", "Request Payout Release ", "E-Wallet Detail",
                "Income Detail"), drawerTitles(activity).subList(3, 8));
        assertEquals(-180f, drawerRow(activity, "E-Wallet Management").findViewById(R.id.ivDrawerExpand).getRotation(), 0f);
        // The child's view is kept from before the collapse and clicked after it. The list must
        // still read as collapsed, with Income Detail back at index 4 and the arrow at 0.
        View fundTransfer = drawerRow(activity, "Fund Transfer");
        drawerRow(activity, "E-Wallet Management").performClick();
        fundTransfer.performClick();
        waitFor(() -> true);
        assertEquals("Income Detail", drawerTitles(activity).get(4));
        assertEquals(0f, drawerRow(activity, "E-Wallet Management").findViewById(R.id.ivDrawerExpand).getRotation(), 0f);

        // The drawer is opened first, so its closing after a tap can be observed.
        drawerLayout.openDrawer(GravityCompat.START);
        waitFor(() -> true);
        // Tapping an ordinary entry must close the drawer, set the title and highlight only that
        // row.
        drawerRow(activity, "Profile").performClick();
        waitFor(() -> !drawerLayout.isDrawerOpen(GravityCompat.START));
        assertEquals("Profile", activity.getSupportActionBar().getTitle());
        assertTrue(highlighted(drawerRow(activity, "Profile")));
        assertFalse(highlighted(drawerRow(activity, "Dashboard")));
        assertFalse(highlighted(drawerRow(activity, "E-Wallet Management")));

        // Log Out sets the title but leaves no row highlighted, which also clears the earlier
        // Profile highlight.
        drawerRow(activity, "Log Out").performClick();
        waitFor(() -> true);
        assertEquals("Log Out", activity.getSupportActionBar().getTitle());
        assertFalse(highlighted(drawerRow(activity, "Log Out")));
        assertFalse(highlighted(drawerRow(activity, "Profile")));
    }

    /**
     * Reads text from a row that is already bound; without a laid-out row the holder lookup
     * returns null.
     */
    private static String rowText(RecyclerView list, int position, int viewId) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId)).getText().toString();
    }

    @Test
    public void chatListShowsChatsNewestFirstAndOpensThem() throws Exception {
        MainActivity activity = start();
        // With an empty database, the chat list shows its empty-state view and message.
        View nothing = activity.findViewById(in.ioss.infinitechat.R.id.llNothingToShow);
        assertEquals(View.VISIBLE, nothing.getVisibility());
        assertEquals("No messages yet!", ((TextView) activity.findViewById(in.ioss.infinitechat.R.id.tvNothing)).getText().toString());

        ChatDatabase cdb = new ChatDatabase(activity);
        // The first contact's only message is sent and the second contact's is received. Both
        // share one timestamp, so the later insert is expected to come first.
        String[][] chats = {{"7", "Asha", "Hello there", "" + ChatDatabase.MSG_TO}, {"8", "Ravi", "Hi", "" + ChatDatabase.MSG_FROM}};
        for (String[] chat : chats) {
            ContactItem contact = new ContactItem();
            contact.contactId = chat[0];
            contact.contactName = chat[1];
            contact.imageUrl = chat[0] + ".png";
            cdb.insertContact(contact);
            MessageItem message = new MessageItem();
            message.contactId = chat[0];
            message.message = chat[2];
            message.type = Integer.parseInt(chat[3]);
            message.timestamp = "2017-03-20 10:00:00";
            cdb.insertMessage(message);
        }
        RecyclerView list = activity.findViewById(in.ioss.infinitechat.R.id.rvList);
        // The list must refresh on its own after the inserts; the test waits until two rows are
        // laid out.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(View.GONE, nothing.getVisibility());
        assertEquals("Ravi", rowText(list, 0, in.ioss.infinitechat.R.id.tvFirstRow));
        assertEquals("Hi", rowText(list, 0, in.ioss.infinitechat.R.id.tvSecondRow));
        // The date shows in upper case, and the one received message shows a counter of 1. The
        // chat whose only message was sent has its counter hidden.
        assertEquals("20 MAR 2017", rowText(list, 0, in.ioss.infinitechat.R.id.tvTimeStamp));
        assertEquals("1", rowText(list, 0, in.ioss.infinitechat.R.id.tvNewMessageCounter));
        assertEquals("Asha", rowText(list, 1, in.ioss.infinitechat.R.id.tvFirstRow));
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(in.ioss.infinitechat.R.id.tvNewMessageCounter).getVisibility());

        // Tapping a row must start ChatActivity with that chat's contact id and name as extras.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("8", started.getStringExtra("contactId"));
        assertEquals("Ravi", started.getStringExtra("contactName"));

        // Opening that chat and pressing back must hide the counter, and the list must show the
        // change without being restarted.
        Robolectric.buildActivity(ChatActivity.class, started).setup().get().onBackPressed();
        waitFor(() -> list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(in.ioss.infinitechat.R.id.tvNewMessageCounter).getVisibility() == View.GONE);
        assertEquals("Ravi", rowText(list, 0, in.ioss.infinitechat.R.id.tvFirstRow));
    }
}
