// The drivers' chat with the dispatcher, for the dispatch stand-in (not part of the app): one conversation per
// driver (messages with ids, times and read marks) seeded from data.json's "chat", paged for get_messages.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Chat {
    static class Message {
        long id;
        boolean own;
        String msg = "", time = "", read_time = "";
        boolean delivered = true;
    }

    static class Data {
        String operator_title;
        int page_size;
        Map<String, List<Message>> conversations;
    }

    private final Data data;
    private final Map<String, List<Message>> conversations = new HashMap<>();
    private long lastId;

    Chat(Data data) {
        this.data = data;
        data.conversations.forEach((login, messages) -> {
            for (Message m : messages) m.id = ++lastId;
            conversations.put(login, new ArrayList<>(messages));
        });
    }

    private List<Message> of(String login) {
        return conversations.computeIfAbsent(login, k -> new ArrayList<>());
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private Message add(String login, boolean own, String text) {
        Message m = new Message();
        m.id = ++lastId;
        m.own = own;
        m.msg = text;
        m.time = now();
        of(login).add(m);
        return m;
    }

    /** get_messages: the page of messages older than oldestId (0: the newest page), newest first. */
    synchronized String page(String login, long oldestId) {
        List<Message> c = of(login);
        int end = c.size();
        if (oldestId > 0)
            for (end = 0; end < c.size() && c.get(end).id < oldestId; ) end++;
        JsonArray list = new JsonArray();
        for (int i = end - 1; i >= Math.max(0, end - data.page_size); i--) {
            Message m = c.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(m.id));
            o.addProperty("msg", m.msg);
            o.addProperty("create_time", m.time);
            o.addProperty("read_time", m.read_time);
            o.addProperty("from", m.own ? "Вы" : data.operator_title);
            list.add(o);
        }
        list.add("");
        JsonObject page = new JsonObject();
        page.addProperty("page", (c.size() - end + data.page_size - 1) / data.page_size);
        page.add("messages", list);
        return page.toString();
    }

    /** send_message: stores the driver's message; returns the send_message_ack JSON. */
    synchronized String send(String login, String tempId, String text) {
        Message m = add(login, true, text);
        JsonObject ack = new JsonObject();
        ack.addProperty("id", String.valueOf(m.id));
        ack.addProperty("temp_id", tempId);
        ack.addProperty("msg", m.msg);
        ack.addProperty("send_time", m.time);
        return ack.toString();
    }

    /** message_read: the driver has read the dispatcher's messages up to id. */
    synchronized void read(String login, long id) {
        for (Message m : of(login))
            if (!m.own && m.id <= id && m.read_time.isEmpty()) m.read_time = now();
    }

    /**
     * The dispatcher's message: the driver's messages before it are read by the dispatcher then. Returns the
     * lines for the driver's open connection (message_read for those, then the message).
     */
    synchronized List<String> reply(String login, String text, boolean online) {
        List<String> lines = new ArrayList<>();
        for (Message m : of(login))
            if (m.own && m.read_time.isEmpty()) {
                m.read_time = now();
                lines.add("message_read " + m.id);
            }
        Message m = add(login, false, text);
        m.delivered = online;
        lines.add(messageLine(m));
        return lines;
    }

    private String messageLine(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(m.id));
        o.addProperty("msg", m.msg);
        o.addProperty("send_time", m.time);
        o.addProperty("operator_title", data.operator_title);
        return "message " + DispatchServer.enc(o.toString());
    }

    /**
     * The lines for a driver who logs in: new_msgs with the ids of the dispatcher's messages he has not read (when
     * there are any), then the messages not delivered yet, which count as delivered from now.
     */
    synchronized List<String> atLogin(String login) {
        List<String> lines = new ArrayList<>();
        JsonArray ids = new JsonArray();
        for (Message m : of(login)) {
            if (!m.own && m.read_time.isEmpty()) ids.add(String.valueOf(m.id));
            if (!m.delivered) {
                m.delivered = true;
                lines.add(messageLine(m));
            }
        }
        if (ids.size() > 0) {
            ids.add("");
            JsonObject o = new JsonObject();
            o.add("msgs", ids);
            lines.add(0, "new_msgs " + DispatchServer.enc(o.toString()));
        }
        return lines;
    }
}
