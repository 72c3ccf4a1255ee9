/*
 * Runs ChatAdapter under Robolectric with a callback that records each resend as "tempId message"
 * and reports every read as done. The tests add the driver's own messages, confirmed or not, and
 * render rows through the adapter's own create and bind calls. They then check status texts,
 * resends, ordering and the oldest id.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ChatAdapter's own messages: shown unconfirmed at once, replaced by the server's copy, marked failed and
 * resent by a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatAdapterTest {
    /**
     * Has the size of a millisecond timestamp, far above the small server ids 5, 7 and 8.
     */
    private static final long TEMP_ID = 1741150000000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> resent = new ArrayList<>();
    private ChatAdapter adapter;

    @Before
    public void setUp() {
        adapter = new ChatAdapter(app, 0, new ChatAdapter.ChatAdapterCallback() {
            @Override
            public void onResend(long tempId, String message) {
                resent.add(tempId + " " + message);
            }

            @Override
            public boolean onRead(long id) {
                return true;
            }
        });
    }

    private static ChatAdapter.ChatMessage own(long id, String text, boolean confirmed) {
        ChatAdapter.ChatMessage msg = new ChatAdapter.ChatMessage(id, text, "10:00", ChatAdapter.TYPE_OWN, ChatAdapter.STATUS_OK, false);
        msg.isConfirmed = confirmed;
        return msg;
    }

    /**
     * Each call builds a fresh holder on a throwaway parent, so a check reads what the adapter
     * renders now and not a stale row.
     */
    private ChatAdapter.ViewHolder bind(int position) {
        ChatAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void unconfirmedMessageFailsAndTapResendsIt() {
        adapter.addMessage(own(7, "Еду", true), "05.03.2025", "");
        adapter.addMessage(own(TEMP_ID, "Буду через 5 минут", false), "", "");
        assertEquals(app.getString(R.string.chat_message_sending), bind(1).tvStatus.getText().toString());

        // An error on confirmed message 7 keeps its tick, while on unconfirmed TEMP_ID it shows
        // the not-sent status.
        adapter.setError(7);
        adapter.setError(TEMP_ID);
        assertEquals("✓", bind(0).tvStatus.getText().toString());
        ChatAdapter.ViewHolder failed = bind(1);
        assertEquals(app.getString(R.string.chat_message_not_sent), failed.tvStatus.getText().toString());

        // Clicking the failed row passes its temp id and text to onResend and puts the row back to
        // sending.
        failed.itemView.performClick();
        assertEquals(List.of(TEMP_ID + " Буду через 5 минут"), resent);
        assertEquals(app.getString(R.string.chat_message_sending), bind(1).tvStatus.getText().toString());
    }

    @Test
    public void ackRemovesOnlyTheUnconfirmedCopyAndOlderPagesSkipIt() {
        adapter.addMessage(own(TEMP_ID, "Еду", false), "", "");
        // Only the unconfirmed message is present, and it yields 0, so it is not used as the
        // paging anchor.
        assertEquals(0L, adapter.getOldestMessageId());

        adapter.insertMessage(own(5, "Понял", true), "05.03.2025", "");
        // The second insert of id 5 is ignored: the count of 2 is the pending copy plus one id 5.
        adapter.insertMessage(own(5, "Понял", true), "05.03.2025", "");
        assertEquals(2, adapter.getItemCount());
        assertEquals(5L, adapter.getOldestMessageId());

        // Id 5 is confirmed, so removeUnconfirmed(5) removes nothing. Removing TEMP_ID drops the
        // pending copy, and the server's copy 8 lands at position 1, after 5.
        adapter.removeUnconfirmed(5);
        adapter.removeUnconfirmed(TEMP_ID);
        adapter.addMessage(own(8, "Еду", true), "05.03.2025", "");
        assertEquals(2, adapter.getItemCount());
        assertEquals(1, adapter.getPosition(8));
        assertTrue(bind(1).tvStatus.getText().toString().startsWith("✓"));
    }
}
