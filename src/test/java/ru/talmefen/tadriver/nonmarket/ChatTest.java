/*
 * Drives the chat screen end to end against a local DispatchServer. setUp starts the server on a
 * free port, launches the app, logs in as driver1 and waits up to 20 s for the service to connect.
 * tearDown closes the app before stopping the server. The test opens the chat from drawer row 2
 * and checks unread counts, paging, sending, acks, read marks, a failed send and its resend, and
 * an ack that names no known id.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppLauncher;
import standin.DispatchServer;

/**
 * The chat: Chat_Fragment from the drawer against the stand-in's conversation of driver1.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private DispatchServer server;
    private MainMaterialActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new DispatchServer(0).start();
        activity = (MainMaterialActivity) AppLauncher.launch();
        AppLauncher.acceptAgreement();
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), "driver1", "secret1");
        assertTrue(AppLauncher.pump(() -> activity.talmefenService != null && activity.talmefenService.isConnected(), 20000));
    }

    @After
    public void tearDown() throws Exception {
        AppLauncher.close();
        server.stop();
    }

    private String drawerChatItem() {
        ListView menu = activity.findViewById(R.id.lvMainMenu);
        // Builds the drawer's third row fresh from its adapter, so its text shows the unread count
        // even when the row is not on screen.
        return ((TextView) menu.getAdapter().getView(2, null, menu)).getText().toString();
    }

    private boolean unreadShown() {
        return activity.findViewById(R.id.vNewMessageContainer).getVisibility() == View.VISIBLE;
    }

    private String status(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? "" : ((ChatAdapter.ViewHolder) holder).tvStatus.getText().toString();
    }

    @Test
    public void chatPagesSendsReadsAndResends() throws Exception {
        // Two unread messages show up both as the new-message container and as the "+2 ✉" suffix
        // on the drawer row.
        assertTrue(AppLauncher.pump(() -> unreadShown() && drawerChatItem().endsWith("+2 ✉"), 5000));

        ListView menu = activity.findViewById(R.id.lvMainMenu);
        menu.performItemClick(null, 2, 2);
        // The first page holds 10 messages, ids 4 to 13.
        assertTrue(AppLauncher.pump(() -> activity.findViewById(R.id.lvMessages) != null
                && ((RecyclerView) activity.findViewById(R.id.lvMessages)).getAdapter().getItemCount() == 10, 10000));
        RecyclerView list = activity.findViewById(R.id.lvMessages);
        ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        assertEquals(4, adapter.getItemId(0));
        assertEquals(13, adapter.getItemId(9));
        // The two unread messages on screen are reported read; the acks clear the counts.
        assertTrue(AppLauncher.pump(() -> !unreadShown() && !drawerChatItem().contains("✉"), 10000));

        SwipeRefreshLayout swipe = activity.findViewById(R.id.srlMessages);
        // The refresh listener is read by reflection from SwipeRefreshLayout's private mListener
        // and called directly, as a pull-down would. It loads the older ids 1 to 3, making 13 rows
        // with id 1 first.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(AppLauncher.pump(() -> adapter.getItemCount() == 13, 10000));
        assertEquals(1, adapter.getItemId(0));

        TextView input = activity.findViewById(R.id.etMessage);
        // With the input empty, Send adds no row.
        activity.findViewById(R.id.bSend).performClick();
        assertEquals(13, adapter.getItemCount());

        input.setText("Буду через 5 минут");
        activity.findViewById(R.id.bSend).performClick();
        assertEquals(14, adapter.getItemCount());
        assertEquals("", input.getText().toString());
        // The new row first carries a temporary id above 10^12 until the server's ack swaps in id
        // 14 with a single tick.
        assertTrue(adapter.getItemId(13) > 1000000000000L);
        assertTrue(AppLauncher.pump(() -> adapter.getItemId(13) == 14 && status(list, 13).equals("✓"), 10000));

        // The dispatcher's answer arrives, his read mark for the driver's message too.
        assertTrue(server.input("message driver1 Принято, ждём"));
        // The dispatcher's reply becomes row 15, and his read mark turns the driver's single tick
        // into a double one.
        assertTrue(AppLauncher.pump(() -> adapter.getItemCount() == 15 && status(list, 13).equals("✓✓"), 10000));
        assertTrue(AppLauncher.pump(() -> !unreadShown() && CommonFunctions.loadUnreadIds(activity.sPref).isEmpty(), 10000));

        // Sent while the link is down: marked failed, a tap sends it again once online.
        activity.talmefenService.stopConnection();
        input.setText("Вы меня слышите?");
        activity.findViewById(R.id.bSend).performClick();
        // With the connection stopped, the send fails and row 15 shows the not-sent status.
        assertTrue(AppLauncher.pump(() -> status(list, 15).equals(activity.getString(R.string.chat_message_not_sent)), 5000));
        activity.tryAuthorize();
        assertTrue(AppLauncher.pump(() -> activity.talmefenService.isConnected(), 20000));
        // Tapping the failed row resends it once reconnected; it returns as id 16 with the same
        // text.
        list.findViewHolderForAdapterPosition(15).itemView.performClick();
        assertTrue(AppLauncher.pump(() -> adapter.getItemId(15) == 16 && status(list, 15).equals("✓"), 10000));
        assertEquals("Вы меня слышите?",
                ((ChatAdapter.ViewHolder) list.findViewHolderForAdapterPosition(15)).tvMessage.getText().toString());

        // An ack that names no message of this screen is passed over.
        assertTrue(server.push("driver1", "send_message_ack "
                + URLEncoder.encode("{\"id\":\"99\",\"msg\":\"Принято\"}", StandardCharsets.UTF_8)));
        // The ack for id 99 changes nothing, so only this incoming message raises the count, from
        // 16 to 17.
        assertTrue(server.input("message driver1 Хорошо"));
        assertTrue(AppLauncher.pump(() -> adapter.getItemCount() == 17, 10000));
    }
}
