/*
 * Keeps chat messages in a single list that RecyclerView shows as incoming or own bubbles, with
 * stable ids. New messages are appended with addMessage and older history is prepended with
 * insertMessage, and both skip an id that is already present. removeUnconfirmed and setError act
 * only on unconfirmed messages, while setRead marks any message. Binding sends read marks for
 * unread incoming messages through the callback and turns a tap on a failed own message into a
 * resend.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The chat's messages, oldest first. Item ids are message ids: server ids for confirmed messages,
 * the send time in milliseconds for own messages waiting for their ack.
 */
class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    static final int TYPE_INCOMING = 1;
    static final int TYPE_OWN = 2;

    static final int STATUS_OK = 0;
    static final int STATUS_ERROR = 1;

    interface ChatAdapterCallback {
        void onResend(long tempId, String message);

        /**
         * Returns true when the read mark was sent, so it is not sent again.
         */
        boolean onRead(long id);
    }

    static class ChatMessage {
        long id;
        String message = "";
        String date = "";
        String time = "";
        String from = "";
        int type = TYPE_INCOMING;
        int status = STATUS_OK;
        boolean isConfirmed = true;
        boolean isRead;

        ChatMessage() {
        }

        ChatMessage(long id, String message, String time, int type, int status, boolean isRead) {
            this.id = id;
            this.message = message;
            this.time = time;
            this.type = type;
            this.status = status;
            this.isRead = isRead;
        }
    }

    private final Context ctx;
    private final boolean night;
    private final ChatAdapterCallback callback;
    private final ArrayList<ChatMessage> messages = new ArrayList<>();

    ChatAdapter(Context ctx, int schema, ChatAdapterCallback callback) {
        this.ctx = ctx;
        // Any schema other than 0 picks the dark bubble and text colours.
        this.night = schema != 0;
        this.callback = callback;
        // Stable ids require getItemId to be unique per message, which the duplicate checks in
        // addMessage and insertMessage keep.
        setHasStableIds(true);
    }

    /**
     * Appends a message; one whose id is already shown is ignored.
     */
    void addMessage(ChatMessage msg, String date, String from) {
        if (getPosition(msg.id) != RecyclerView.NO_POSITION) {
            return;
        }
        setHeader(msg, date, from);
        messages.add(msg);
        notifyItemInserted(messages.size() - 1);
        if (messages.size() > 1) {
            notifyItemChanged(messages.size() - 2);
        }
    }

    /**
     * Puts an older message on top; one whose id is already shown is ignored.
     */
    void insertMessage(ChatMessage msg, String date, String from) {
        if (getPosition(msg.id) != RecyclerView.NO_POSITION) {
            return;
        }
        setHeader(msg, date, from);
        messages.add(0, msg);
        notifyItemInserted(0);
        if (messages.size() > 1) {
            // The former first row now has a message before it, so it is rebound to check again
            // whether its date header should show; with two messages of the same date, only the
            // new top one keeps the header.
            notifyItemChanged(1);
        }
    }

    private static void setHeader(ChatMessage msg, String date, String from) {
        // An empty date leaves the message's current date, which defaults to empty, while from is
        // always overwritten.
        if (!date.isEmpty()) {
            msg.date = date;
        }
        msg.from = from;
    }

    void removeUnconfirmed(long tempId) {
        int pos = getPosition(tempId);
        // Only unconfirmed messages are removed, so a temporary id equal to a confirmed message's
        // id leaves that message in place.
        if (pos != RecyclerView.NO_POSITION && !messages.get(pos).isConfirmed) {
            messages.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    /**
     * Marks an own message that got no ack as failed; a tap on it sends it again.
     */
    void setError(long tempId) {
        int pos = getPosition(tempId);
        if (pos != RecyclerView.NO_POSITION && !messages.get(pos).isConfirmed) {
            messages.get(pos).status = STATUS_ERROR;
            notifyItemChanged(pos);
        }
    }

    void setRead(long id) {
        int pos = getPosition(id);
        if (pos != RecyclerView.NO_POSITION) {
            messages.get(pos).isRead = true;
            notifyItemChanged(pos);
        }
    }

    void clear() {
        messages.clear();
        // Every position is gone at once, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    /**
     * The id of the oldest message the server knows, or 0 when none is shown.
     */
    long getOldestMessageId() {
        // Scanning from the top finds the oldest confirmed message, because insertMessage places
        // older messages at index 0 and unconfirmed own messages are skipped.
        for (ChatMessage msg : messages) {
            if (msg.isConfirmed) {
                return msg.id;
            }
        }
        return 0L;
    }

    /**
     * This is a linear scan that returns the first match; the add methods never insert a duplicate
     * id.
     */
    int getPosition(long id) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).id == id) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public long getItemId(int position) {
        return messages.get(position).id;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than TYPE_OWN is drawn as incoming.
        return messages.get(position).type == TYPE_OWN ? TYPE_OWN : TYPE_INCOMING;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_OWN ? R.layout.chat_message_out : R.layout.chat_message_in;
        return new ViewHolder(LayoutInflater.from(ctx).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChatMessage msg = messages.get(position);
        boolean own = msg.type == TYPE_OWN;

        // The date is shown above the first message of each day.
        boolean newDay = position == 0 || !messages.get(position - 1).date.equals(msg.date);
        // The header also stays hidden when the date is empty, for example for a message added
        // with an empty date.
        holder.tvDate.setVisibility(newDay && !msg.date.isEmpty() ? View.VISIBLE : View.GONE);
        holder.tvDate.setText(msg.date);

        // The literal sender "operator" is replaced by the localized label, and an empty sender
        // hides the name line.
        String from = "operator".equals(msg.from) ? ctx.getString(R.string.chat_operator) : msg.from;
        holder.tvFrom.setVisibility(from.isEmpty() ? View.GONE : View.VISIBLE);
        holder.tvFrom.setText(from);
        holder.tvMessage.setText(msg.message);
        holder.tvTime.setText(msg.time);

        GradientDrawable bubble = new GradientDrawable();
        // The corner radius is 12dp in pixels, for example 36 px at density 3.
        bubble.setCornerRadius(12 * ctx.getResources().getDisplayMetrics().density);
        if (own) {
            bubble.setColor(night ? 0xff1e4a6e : 0xffcce5ff);
        } else {
            bubble.setColor(night ? 0xff3a3a3a : 0xffeeeeee);
        }
        holder.llBubble.setBackground(bubble);
        holder.tvMessage.setTextColor(night ? 0xffffffff : 0xff222222);

        // Rows are recycled, so a listener left by an earlier failed message is cleared before
        // this message decides on its own.
        holder.itemView.setOnClickListener(null);
        if (own) {
            if (msg.status == STATUS_ERROR) {
                holder.tvStatus.setText(R.string.chat_message_not_sent);
                holder.tvStatus.setTextColor(0xffe53935);
                holder.itemView.setOnClickListener(v -> {
                    // The status is reset and the row rebound before the resend, which keeps the
                    // same temporary id so that setError or removeUnconfirmed can find the message
                    // again.
                    msg.status = STATUS_OK;
                    notifyItemChanged(getPosition(msg.id));
                    callback.onResend(msg.id, msg.message);
                });
            } else {
                // An unconfirmed message shows the sending text, a confirmed one shows one check,
                // and a read one shows two.
                holder.tvStatus.setText(!msg.isConfirmed ? ctx.getString(R.string.chat_message_sending)
                        : (msg.isRead ? "✓✓" : "✓"));
                holder.tvStatus.setTextColor(night ? 0xffaaaaaa : 0xff777777);
            }
        } else if (!msg.isRead && callback.onRead(msg.id)) {
            msg.isRead = true;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvDate;
        final View llBubble;
        final TextView tvFrom;
        final TextView tvMessage;
        final TextView tvTime;
        final TextView tvStatus;

        ViewHolder(View v) {
            super(v);
            tvDate = v.findViewById(R.id.tvChatDate);
            llBubble = v.findViewById(R.id.llChatBubble);
            tvFrom = v.findViewById(R.id.tvChatFrom);
            tvMessage = v.findViewById(R.id.tvChatMessage);
            tvTime = v.findViewById(R.id.tvChatTime);
            tvStatus = v.findViewById(R.id.tvChatStatus);
        }
    }
}
