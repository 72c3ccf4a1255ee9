/*
 * Shows the chat with operators in a RecyclerView backed by ChatAdapter. It sends typed text
 * through the host activity's talmefenService and takes back history pages, live messages,
 * acknowledgements and read notices through the package-level on… methods. An outgoing message
 * appears at once under a temporary id taken from the clock and waits in unconfirmedIds. It leaves
 * that list when checkUnconfirmed marks it failed after 15 seconds, while onMessageAck swaps its
 * row for the server's copy. Each history request sets isLoading and arms a 15-second error timer
 * that onMessages cancels. onResume reaches onServiceConnected, which clears the list and asks for
 * page 0.
 */
package ru.talmefen.tadriver.nonmarket;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted by MainMaterialActivity: every entry point casts getActivity() to it and reaches the
 * service through its talmefenService field.
 */
public class Chat_Fragment extends Fragment implements View.OnClickListener {

    static final String STACK_NAME = "Chat";

    /**
     * Cached view: a second onCreateView returns it unchanged, so the adapter, listeners and click
     * handlers are built once per fragment instance.
     */
    private View rootView;
    private SwipeRefreshLayout swipeContainer;
    private TextInputEditText newMessage;
    private RecyclerView messageList;
    private View newMsgBtn;

    private ChatAdapter adapter;
    /**
     * Item id of the top row when an older page was requested; onMessages scrolls back to that row
     * once older messages land above it, and skips this when it is 0.
     */
    private long oldestId = 0L;

    /**
     * Posted 15 s after each history request and removed by onMessages, so it runs only when no
     * page arrived in time; the spinner and toast are touched only while the fragment is attached.
     */
    private final Runnable errorLoadMessagesRunnable = new Runnable() {
        @Override
        public void run() {
            // The load has timed out, so another may start even if its page never came.
            isLoading = false;
            if (isAdded()) {
                swipeContainer.setRefreshing(false);

                Activity act = getActivity();
                if (act == null) {
                    return;
                }

                Context appContext = act.getApplicationContext();
                if (appContext == null) {
                    return;
                }

                Toast.makeText(appContext, appContext.getString(R.string.load_messages_error),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Temporary ids of sent but unacknowledged messages; each id is the send time in milliseconds,
     * which checkUnconfirmed relies on to age them.
     */
    private final ArrayList<Long> unconfirmedIds = new ArrayList<>();
    /**
     * Age is now minus the id, since the id is the send time: an id of 1 000 000 checked at 1 016
     * 000 is 16 000 ms old, above 15 000, so its row is marked failed and the id dropped. The
     * check re-posts itself every second while ids remain.
     */
    private final Runnable checkUnconfirmed = new Runnable() {
        @Override
        public void run() {
            if (unconfirmedIds.size() == 0) {
                return;
            }

            for (int i = 0; i < unconfirmedIds.size(); ++i) {
                Long tempId = unconfirmedIds.get(i);
                long now = System.currentTimeMillis();
                if (now - tempId > 15000L) {

                    adapter.setError(tempId);
                    unconfirmedIds.remove(i);
                    // Removing at i shifts the later ids left by one, so stepping back keeps the
                    // next id from being skipped.
                    --i;

                }
            }

            if (unconfirmedIds.size() > 0) {
                handler.postDelayed(checkUnconfirmed, 1000);
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment,
     * which runs all the delayed runnables here.
     */
    private final Handler handler = new Handler();

    /**
     * Guards against overlapping history requests: set before each request and cleared by
     * onMessages or by the timeout runnable.
     */
    private boolean isLoading = false;

    /**
     * Running sum of dy reported while the list is dragged or settling; the layout listener uses
     * it to bound how far it scrolls back when the list grows.
     */
    private final AtomicInteger messagesScrollOffset = new AtomicInteger(0);
    private final View.OnLayoutChangeListener messagesLayoutChangeListener
            = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {

            // Positive when the bottom edge moved up, i.e. the list got shorter; scrolling by the
            // same amount keeps the same rows at the bottom. When it grew, say by 500 (yOffset
            // -500), it scrolls by -500 if the stored offset's magnitude is at least 500,
            // otherwise by the stored offset itself.
            final int yOffset = oldBottom - bottom;
            if (yOffset != 0) {
                // Posted so the scroll runs after the current layout pass has finished.
                messageList.post(() -> {
                    if (yOffset > 0 || Math.abs(messagesScrollOffset.get()) >= Math.abs(yOffset)) {
                        messageList.scrollBy(0, yOffset);
                    } else {
                        messageList.scrollBy(0, messagesScrollOffset.get());
                    }
                });
            }
        }
    };

    private final RecyclerView.OnScrollListener messagesScrollListener
            = new RecyclerView.OnScrollListener() {

        // Mirrors the scroll state, but only an IDLE event returns it to idle: a DRAGGING event
        // while SETTLING leaves it at SETTLING, which onScrolled treats the same way since it only
        // checks for idle.
        final AtomicInteger state = new AtomicInteger(RecyclerView.SCROLL_STATE_IDLE);

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            state.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState);
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    if (!state.compareAndSet(RecyclerView.SCROLL_STATE_SETTLING, newState)) {
                        state.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState);
                    }
                    break;

                case RecyclerView.SCROLL_STATE_DRAGGING:
                    state.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState);
                    break;

                case RecyclerView.SCROLL_STATE_SETTLING:
                    state.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState);
                    break;

                default:
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // Movement reported while the tracked state is idle is not added to the offset.
            if (state.get() != RecyclerView.SCROLL_STATE_IDLE) {
                messagesScrollOffset.getAndAdd(dy);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }

        // The cast throws ClassCastException if the host is another activity; with no activity
        // yet, no view is created.
        MainMaterialActivity act = (MainMaterialActivity) getActivity();
        if (act == null) {
            return null;
        }

        rootView = inflater.inflate(R.layout.chat_fragment, container, false);

        // onResend sends the text again under the same temporary id and re-arms the confirmation
        // check; onRead reports a row as read and returns true without sending when there is no
        // service.
        adapter = new ChatAdapter(act, act.selected_schema, new ChatAdapter.ChatAdapterCallback() {
            @Override
            public void onResend(long tempId, String message) {
                try {
                    // Spaces go as %20, as on the send button.
                    if (act.talmefenService.sendChatMessage(tempId,
                            URLEncoder.encode(message, "UTF-8").replace("+", "%20"))) {
                        unconfirmedIds.add(tempId);
                        // Removing before posting leaves one pending check, whose first run comes
                        // a second later.
                        handler.removeCallbacks(checkUnconfirmed);
                        handler.postDelayed(checkUnconfirmed, 1000);
                    } else {
                        adapter.setError(tempId);
                    }
                } catch (UnsupportedEncodingException ignored) {
                }
            }

            @Override
            public boolean onRead(long id) {
                return act.talmefenService == null || act.talmefenService.sendMessageRead(id);
            }
        });

        messageList = rootView.findViewById(R.id.lvMessages);
        if (messageList != null) {
            messageList.setLayoutManager(new LinearLayoutManager(getContext()));
            messageList.setAdapter(adapter);
            messageList.addOnLayoutChangeListener(messagesLayoutChangeListener);
            messageList.addOnScrollListener(messagesScrollListener);

            // Opens at the bottom, where the newest message sits.
            messageList.scrollToPosition(adapter.getItemCount() - 1);
        }

        swipeContainer = rootView.findViewById(R.id.srlMessages);
        // Pull-to-refresh asks for the page before the oldest shown message, and only when no
        // other load is pending.
        swipeContainer.setOnRefreshListener(() -> {

            if (act.talmefenService == null) {
                return;
            }

            if (isLoading) {
                return;
            }

            // Remembers the top row so onMessages can bring it back into view after older rows are
            // inserted above it.
            oldestId = adapter.getItemId(0);
            isLoading = true;
            act.talmefenService.loadChatMessages(adapter.getOldestMessageId());
            // If no page arrives within 15 s, the error runnable clears isLoading and stops the
            // spinner.
            handler.postDelayed(errorLoadMessagesRunnable, 15000L);

        });
        swipeContainer.setColorSchemeResources(R.color.chatBackgroundInDay1, R.color.chatBackgroundInDay2,
                R.color.chatBackgroundInDay3, R.color.chatBackgroundInDay4, R.color.chatBackgroundInDay5);

        MaterialButton btn = rootView.findViewById(R.id.bSend);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        newMessage = rootView.findViewById(R.id.etMessage);

        newMsgBtn = rootView.findViewById(R.id.cvNewMessages);
        if (newMsgBtn != null) {
            newMsgBtn.setVisibility(View.GONE);
            // Jumps to the newest message and fades the button out over 200 ms, hiding it only
            // when the fade ends.
            newMsgBtn.setOnClickListener(view -> {
                messageList.smoothScrollToPosition(adapter.getItemCount() - 1);

                AlphaAnimation animation = new AlphaAnimation(1f, 0f);
                animation.setDuration(200);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        /* nothing */
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        newMsgBtn.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        /* nothing */
                    }
                });
                newMsgBtn.startAnimation(animation);
            });
        }

        return rootView;
    }

    /**
     * Only the send button is handled; its message is shown before the service is asked to send
     * it.
     */
    @Override
    public void onClick(View v) {

        MainMaterialActivity act = (MainMaterialActivity) getActivity();
        if (act == null) {
            return;
        }

        switch (v.getId()) {

            case R.id.bSend:
                if (newMessage != null) {
                    String text = newMessage.getText().toString();
                    if (!text.equals("")) {
                        if (act.talmefenService != null) {
                            ChatAdapter.ChatMessage msg = new ChatAdapter.ChatMessage();
                            // The clock value doubles as temporary id and send time, which is how
                            // checkUnconfirmed ages the message.
                            msg.id = System.currentTimeMillis();
                            msg.type = ChatAdapter.TYPE_OWN;
                            msg.date = "";
                            msg.time = "";
                            msg.isConfirmed = false;
                            msg.message = text;

                            // The row appears at once as unconfirmed, before the service call
                            // decides whether it is tracked or marked failed.
                            adapter.addMessage(msg, "", "");
                            messageList.scrollToPosition(adapter.getItemCount() - 1);

                            try {
                                if (act.talmefenService.sendChatMessage(msg.id,
                                        URLEncoder.encode(text, "UTF-8").replace("+", "%20"))) {
                                    unconfirmedIds.add(msg.id);
                                    handler.removeCallbacks(checkUnconfirmed);
                                    handler.postDelayed(checkUnconfirmed, 1000);
                                } else {
                                    adapter.setError(msg.id);
                                }
                            } catch (UnsupportedEncodingException ignored) {
                            }
                        }

                        // The field is cleared even when no service exists and nothing was sent.
                        newMessage.setText("");
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Expects a word, a space and URL-encoded JSON holding "messages" and "page"; each entry
     * becomes a row through insertMessage, and the scroll target depends on the page number.
     */
    void onMessages(String data) {

        // The timeout is cancelled first so it cannot fire after this page has arrived.
        handler.removeCallbacks(errorLoadMessagesRunnable);
        swipeContainer.setRefreshing(false);

        String[] parts = data.split(" ");
        try {
            JSONObject jObj = new JSONObject(URLDecoder.decode(parts[1], "UTF-8"));
            JSONArray jMessages = jObj.optJSONArray("messages");
            ChatAdapter.ChatMessage msg;
            // One ParsePosition serves every parse; parse advances its index, so it is reset to 0
            // each time, or later parses would start past the text and return null.
            ParsePosition pos = new ParsePosition(0);
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault());
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy",
                    Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            if (jMessages != null) {
                // The list ends with an empty entry, which is not a message.
                for (int i = 0; i < jMessages.length() - 1; ++i) {
                    JSONObject jMsg = jMessages.getJSONObject(i);

                    msg = new ChatAdapter.ChatMessage();
                    msg.id = Long.parseLong(jMsg.optString("id"));
                    msg.message = jMsg.optString("msg");
                    // A message counts as read when its read_time is non-empty.
                    msg.isRead = !jMsg.optString("read_time").equals("");

                    String createTime = jMsg.optString("create_time");
                    pos.setIndex(0);
                    Date dt = serverFormat.parse(createTime, pos);
                    String date = "";
                    // An unparsable create_time leaves date empty and msg.date and msg.time unset.
                    if (dt != null) {
                        date = dateFormat.format(dt);
                        msg.time = timeFormat.format(dt);
                        msg.date = date;
                    }

                    String from = jMsg.getString("from");
                    // Messages labelled this way are shown as outgoing (TYPE_OWN) with no sender
                    // name. An empty sender is shown as "operator".
                    if (from.equals("Вы")) {
                        msg.type = ChatAdapter.TYPE_OWN;
                        from = "";
                    } else {
                        if (from.equals("")) {
                            from = "operator";
                        }
                        msg.type = ChatAdapter.TYPE_INCOMING;
                    }

                    adapter.insertMessage(msg, date, from);
                }
            }

            // Page 0 is the latest page, so the view jumps to the bottom; for older pages the
            // remembered row is placed 100 px below the top.
            if (jObj.optInt("page") == 0) {
                messageList.scrollToPosition(adapter.getItemCount() - 1);
            } else {
                if (oldestId > 0L) {
                    LinearLayoutManager lm = (LinearLayoutManager) messageList.getLayoutManager();
                    if (lm != null) {
                        lm.scrollToPositionWithOffset(adapter.getPosition(oldestId), 100);
                    }
                }
            }

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Reset even when parsing failed, so the next pull can start another load.
        isLoading = false;
    }

    /**
     * Handles one live incoming message; whether the user is at the bottom is checked before
     * adding it. With 50 rows and row 30 last visible, 30 is not 49, so the new-messages button
     * appears instead of a jump to the bottom.
     */
    void onMessage(String data) {
        String[] parts = data.split(" ");
        if (parts.length <= 1) {
            return;
        }
        try {
            JSONObject jObj = new JSONObject(URLDecoder.decode(parts[1], "UTF-8"));
            ChatAdapter.ChatMessage msg;
            ParsePosition pos = new ParsePosition(0);
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault());
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy",
                    Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

            msg = new ChatAdapter.ChatMessage();
            msg.id = Long.parseLong(jObj.optString("id"));
            msg.message = jObj.optString("msg");
            // A live message starts unread.
            msg.isRead = false;

            String sTime = jObj.optString("send_time");
            pos.setIndex(0);
            Date dTime = serverFormat.parse(sTime, pos);
            String date = "";
            if (dTime != null) {
                date = dateFormat.format(dTime);
                msg.time = timeFormat.format(dTime);
                msg.date = date;
            }

            // Live messages take the sender from operator_title, empty meaning "operator", and are
            // always shown as incoming.
            String from = jObj.getString("operator_title");
            if (from.equals("")) {
                from = "operator";
            }
            msg.type = ChatAdapter.TYPE_INCOMING;

            LinearLayoutManager lm;
            boolean showBtn = false;
            if ((lm = (LinearLayoutManager) messageList.getLayoutManager()) != null) {
                int last_pos = lm.findLastVisibleItemPosition();
                Log.d("TADRIVER", "Last_pos: " + last_pos
                        + ", count: " + adapter.getItemCount());
                if (last_pos != (adapter.getItemCount() - 1)) {
                    showBtn = true;
                }
            }

            adapter.addMessage(msg, date, from);
            if (showBtn) {
                newMsgBtn.setVisibility(View.VISIBLE);
            } else {
                messageList.scrollToPosition(adapter.getItemCount() - 1);
            }

        } catch (UnsupportedEncodingException | JSONException ignored) {
        }
    }

    /**
     * Server acknowledgement of an own message: the temporary row is replaced by one with the
     * server id and send time.
     */
    void onMessageAck(String data) {
        String[] parts = data.split(" ");
        if (parts.length <= 1) {
            return;
        }
        try {
            JSONObject jObj = new JSONObject(URLDecoder.decode(parts[1], "UTF-8"));

            long msgNewId = Long.parseLong(jObj.optString("id"));
            long msgTempId = Long.parseLong(jObj.optString("temp_id"));
            String msgText = jObj.optString("msg");

            ParsePosition pos = new ParsePosition(0);
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault());
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy",
                    Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

            String date = "";
            String time = "";
            String sTime = jObj.optString("send_time");
            pos.setIndex(0);
            Date dTime = serverFormat.parse(sTime, pos);
            if (dTime != null) {
                date = dateFormat.format(dTime);
                time = timeFormat.format(dTime);
            }

            ChatAdapter.ChatMessage msg = new ChatAdapter.ChatMessage(msgNewId, msgText, time,
                    ChatAdapter.TYPE_OWN, ChatAdapter.STATUS_OK, false);

            // The temporary row goes first so the message is not listed twice.
            adapter.removeUnconfirmed(msgTempId);
            adapter.addMessage(msg, date, "");

        } catch (UnsupportedEncodingException | JSONException | NumberFormatException ignored) {
        }
    }

    void onMessageRead(long id) {
        adapter.setRead(id);
    }

    /**
     * Empties the list and reloads page 0 through loadMessagesRunnable; unlike the other loads it
     * neither sets isLoading nor arms the timeout.
     */
    void onMessageNewMessages() {
        adapter.clear();
        swipeContainer.setRefreshing(true);
        loadMessagesRunnable.run();
    }

    /**
     * Retries every 200 ms until an activity exists and the service reports it is connected, then
     * requests page 0.
     */
    private final Runnable loadMessagesRunnable = new Runnable() {
        @Override
        public void run() {
            MainMaterialActivity act = (MainMaterialActivity) getActivity();
            if (act == null || !act.talmefenService.isConnected()) {
                handler.postDelayed(loadMessagesRunnable, 200);
            } else {
                act.talmefenService.loadChatMessages(0L);
            }
        }
    };

    /**
     * Reloads on each resume once the service exists; without it nothing loads here.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainMaterialActivity act = (MainMaterialActivity) getActivity();
        if (act == null || act.talmefenService == null) {
            return;
        }
        onServiceConnected(act);
    }

    /**
     * Tells the service the chat is closed and hides the soft keyboard from this fragment's
     * window.
     */
    @Override
    public void onPause() {
        super.onPause();

        MainMaterialActivity act = (MainMaterialActivity) getActivity();
        if (act != null && act.talmefenService != null) {
            act.talmefenService.setChatOpened(false);
        }

        Context ctx = getContext();
        View root = getView();
        if (ctx == null || root == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
    }

    /**
     * Marks the chat open on every call, but skips the reload while a load is pending, so a
     * repeated call does not clear the list mid-load.
     */
    void onServiceConnected(MainMaterialActivity act) {
        act.talmefenService.setChatOpened(true);

        if (isLoading) {
            return;
        }

        swipeContainer.setRefreshing(true);
        // Cleared before the request so page 0 fills an empty list.
        adapter.clear();
        isLoading = true;
        act.talmefenService.loadChatMessages(0L);
        handler.postDelayed(errorLoadMessagesRunnable, 15000L);
    }
}
