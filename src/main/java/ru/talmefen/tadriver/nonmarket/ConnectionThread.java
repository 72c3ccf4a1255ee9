/*
 * Keeps a line-based TCP session with a server on a background thread and reconnects until it is
 * stopped. Each received line has a sequence number and a command word; the command picks a
 * Handler message, which is posted to the main looper and passed to the callback. Outgoing lines
 * get the next value of the shared seq counter and go into a queue that a separate writer thread
 * drains. After "secure_start", both directions XOR each character with a key made from the
 * password, and later also with a second key taken from the next line received. The usual order
 * is: run, connect, hello, random_key challenge and login reply, "hello <login>", then "ready",
 * which enables the public send methods.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public class ConnectionThread extends Thread {
    private Socket socket = null;

    private InputStream is;
    private SendMessageThread sendMessageThread;
    /**
     * Server list whose entry 0 is the address tried; entries are "host" or "host:port". The
     * reference passed to the constructor is stored as it is, so switchIPs reorders the caller's
     * list too.
     */
    private final ArrayList<String> IP;
    /**
     * Holds the URL-encoded login, for example "a b" becomes "a+b"; that encoded form is both
     * hashed for the login reply and matched against the server's "hello" line.
     */
    private String Login;
    private final String Password;
    /**
     * Characters of the hash of the password's hash, computed once in the constructor; it is the
     * base key for XOR coding in both directions.
     */
    private final char[] private_key;
    /**
     * Second key: the first line decoded after "secure_start". It is null until that line arrives
     * and is reset on every new connection.
     */
    private char[] private_key2;
    private final String programVersion;
    private final String packageName;

    private final boolean messengerMode;
    private final DBAdapter dbh;
    private final Context context;

    /**
     * Incremented on each connection attempt and on each queued outgoing line; a numeric first
     * token on an incoming line overwrites it, so the next outgoing number follows the server's
     * count.
     */
    private Integer seq = 1;
    /**
     * Cleared by interrupt() or by an auth_error reply; while false, no new connection is made and
     * the read loop ends.
     */
    boolean keepalive = true;
    /**
     * Set only when the server sends "ready" and cleared on close; sendMsg and sendMsgs drop
     * messages while it is false.
     */
    boolean connected = false;
    /**
     * Set after the server's "hello <login>" reply, which comes before "ready"; it gates
     * resendMessageOnConnection.
     */
    boolean send_enabled = false;
    long last_command_time;
    /**
     * Guards private_key2, first_secured_line and the key counters, which the reader thread
     * (decoding) and the writer thread (encodeMessage) both use.
     */
    private final Object encodingLock = new Object();
    /**
     * True between "secure_start" and the first decoded line; while it is true, neither direction
     * applies private_key2.
     */
    private boolean first_secured_line;
    /**
     * Key position for outgoing bytes. It advances once per encoded byte and is reset to zero per
     * connection, so it matches the server's count only if every byte is sent.
     */
    private long key_cnt_out;

    /**
     * Makes seq increments and queue inserts happen as one step, so a line's number matches its
     * place in the queue.
     */
    private final Object sendMsgSync = new Object();

    private final myHandler handler;
    /**
     * Optional ring buffer of traffic: incoming lines are logged with ">" and outgoing ones with
     * "<", each with a timestamp.
     */
    private final RingStringBuffer command_log;

    /**
     * Runs on the main looper, so callbacks fire on the UI thread and never on the socket threads.
     * A null callback makes each message a no-op.
     */
    private static class myHandler extends Handler {
        ConnectionCallback connectionCallback;
        myHandler(ConnectionCallback connectionCallback) {
            super(Looper.getMainLooper());
            this.connectionCallback = connectionCallback;
        }
        @Override
        public void handleMessage(Message msg) {
            if (connectionCallback != null)
                connectionCallback.onIncomingMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    }

    interface ConnectionCallback {
        void onIncomingMessage(int what, Object param);
    }

    /**
     * URL-encodes the login and builds private_key as the hash of the hash of the password before
     * any connection exists. No network work happens here; that starts in run().
     */
    public ConnectionThread(String programVersion, String login, String password, ArrayList<String> ip_addr, ConnectionCallback cb, boolean messengerMode, RingStringBuffer command_log, Context context) {
        try {
            Login = URLEncoder.encode(login, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.programVersion = programVersion;
        this.packageName = context.getPackageName();
        Password = password;
        IP = ip_addr;
        String oldHash = HttpFunctions.getHash("MD5", Password);
        String hash = HttpFunctions.getHash("MD5", oldHash);
        private_key = hash.toCharArray();
        this.command_log = command_log;
        handler = new myHandler(cb);
        this.messengerMode = messengerMode;
        this.context = context;
        dbh = new DBAdapter(context);
    }

    /**
     * Sets the read timeout, which does nothing before a socket exists. A read that waits longer
     * throws an IOException in proc, so the connection is closed and opened again.
     */
    void setSocketTimeout(int timeout){
        if(socket != null) try {
            socket.setSoTimeout(timeout);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the first two addresses so that the next init_socket tries the other one; a single
     * address or an empty second entry leaves the list as it is.
     */
    private void switchIPs(){
        if(IP.size() > 1 && !IP.get(1).isEmpty()) Collections.swap(IP, 0, 1);
    }

    /**
     * Tries IP.get(0) until two connect attempts have failed, each with a 2 s connect timeout.
     * After two failures it swaps addresses, reports MSG_DISCONNECTED with the failing address and
     * returns false. On success it stores the input stream and returns true. It returns false at
     * once whenever keepalive has been cleared.
     */
    private boolean init_socket() {
        String[] server_info;
        try {
            if (!keepalive) return false;
            handler.sendEmptyMessage(MSG_CLEAR);
            String server_addr = "";
            // fails counts only failed connect attempts; reaching two ends this call, and proc
            // then sleeps and retries with the swapped address.
            for (int fails = 0; ; ) {
                if (fails >= 2) {
                    switchIPs();
                    handler.sendMessage(handler.obtainMessage(MSG_DISCONNECTED, server_addr));
                    return false;
                }
                server_addr = IP.get(0);
                server_info = server_addr.split(":");
                String server_ip = server_info[0];
                // A missing or unparsable port falls back to 8000, for example "host:abc" gives
                // 8000 and "host:9000" gives 9000.
                int port = 8000;
                if (server_info.length > 1)
                    try {
                        port = Integer.parseInt(server_info[1]);
                    } catch (Exception e) {
                        Log.d("TADRIVER", "Could not parse port number: " + server_info[1]);
                        port = 8000;
                    }

                if (keepalive) {
                    handler.sendMessage(handler.obtainMessage(MSG_CONNECTION_1, fails));
                    if (port > 0)
                        try {
                            // A fresh socket is made for each attempt; the 10 s timeout is set
                            // before connect so it applies to every later read.
                            socket = new Socket();
                            setSocketTimeout(10*1000);
                            socket.connect(new InetSocketAddress(server_ip, port), 2000);
                            // interrupt() may run while connect blocks; checking again avoids
                            // reporting a connection that was asked to stop.
                            if (keepalive) {
                                handler.sendEmptyMessage(MSG_CONNECTION_3);
                                is = socket.getInputStream();
                                Log.d("TADRIVER", "socket connected");
                                return true;
                            } else
                                return false;
                        } catch (AssertionError | Exception e) {
                            e.printStackTrace();
                            fails++;
                        }
                } else
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Outer loop: each pass connects, sends hello, reads and dispatches lines until the connection
     * ends, then closes and waits 1 s before the next pass while keepalive holds. fails is never
     * reset, so in messenger mode the second pass reports a disconnect and stops instead of
     * reconnecting.
     */
    private void proc() {

        for(int fails = 0; keepalive; ) {
            fails++;
            if(messengerMode && fails > 1){
                Log.d("TADRIVER", "must be disconnected");
                try {
                    handler.sendEmptyMessage(MSG_DISCONNECTED);
                } catch (Exception e) {
                }
                break;
            }
            handler.sendEmptyMessage(MSG_CONNECTION_SOCKET);
            // Each connection attempt moves the outgoing counter on by one even if the attempt
            // fails.
            seq++;
            if(init_socket()) {
                last_command_time = System.currentTimeMillis();
                StringBuilder decoded = new StringBuilder();
                // Per-connection secure state starts over: no second key, plain text, and the
                // outgoing key position back at zero. key_cnt_in is a local variable, so the
                // incoming position starts at zero as well.
                first_secured_line = false;
                private_key2 = null;
                key_cnt_out = 0;
                long key_cnt_in = 0;
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                // A new writer thread is made for each socket, and the old one was stopped when
                // the previous socket was closed.
                sendMessageThread = new SendMessageThread(this.socket, false);
                sendMessageThread.start();

                Log.d("TADRIVER", programVersion);
                // Sent in plain text as the first line; the server is expected to answer with
                // random_key.
                sendMsgPrivate("hello " + programVersion + " " + packageName);

                boolean secure_stage = false;

                // interrupt() from another thread may null the field at any time, so it is read once.
                Socket readSocket = this.socket;
                while (readSocket != null && readSocket.isConnected() && keepalive) {
                    StringBuilder message = new StringBuilder();
                    String inputLine;
                    try {
                        char[] buff = null;
                        int end = 0;
                        // In the secure stage, characters are read one at a time because a newline
                        // can only be recognized after it has been decoded.
                        if(secure_stage){
                            buff = new char[1];
                            end = reader.read(buff);
                        }
                        // A read result of zero or less (-1 at end of stream) in the secure stage
                        // closes the connection.
                        if (secure_stage && end > 0) {
                            int decoded1;
                            synchronized (encodingLock) {
                                // Character n is decoded as c ^ key[n % key length], and also ^
                                // key2[n % key2 length] once key2 exists. For example, with a
                                // 32-character key, character 40 uses key[8].
                                decoded1 = buff[0] ^ private_key[(int) (key_cnt_in % private_key.length)];
                                if(!first_secured_line && private_key2 != null) decoded1 ^= private_key2[(int) (key_cnt_in % private_key2.length)];
                                key_cnt_in++;
                            }
                            char b = (char) decoded1;
                            // A decoded newline completes a line; any other character is buffered
                            // and inputLine stays null, so the loop reads the next character.
                            if(b == '\n'){
                                inputLine = decoded.toString();
                                decoded.setLength(0);
                            }else{
                                decoded.append(b);
                                inputLine = null;
                            }
                        }else if(!secure_stage) inputLine = reader.readLine();
                        else{
                            socketCloseProperly();
                            break;
                        }
                    } catch (IOException e) {
                        Log.d("TADRIVER", "connection interrupted");
                        socketCloseProperly();
                        break;
                    }

                    if (inputLine != null) {

                        // The first token is the sequence number and message is the rest of the
                        // line joined by spaces, so "17 order 5" gives seq 17 and message "order
                        // 5". A line of one token, such as "17", gives message "17", and the
                        // token-count check below skips it.
                        String[] tokens = inputLine.split(" ");
                        try {
                            seq = Integer.valueOf(tokens[0]);
                        } catch (Exception e) {
                        }
                        for (int i = 1; i < tokens.length - 1; i++) {
                            message.append(tokens[i]).append(" ");
                        }
                        message.append(tokens[tokens.length - 1]);


                        // The first decoded secure line becomes the second key; it is taken before
                        // any other check and is never dispatched as a command.
                        if (first_secured_line) {
                            private_key2 = inputLine.toCharArray();
                            first_secured_line = false;
                            continue;
                        }

                        // Lines without a command word are ignored and do not update
                        // last_command_time.
                        if (tokens.length < 2) continue;

                        last_command_time = System.currentTimeMillis();

                        Log.d("TADRIVER", "recv msg: " + message);

                        if (command_log != null) {
                            command_log.add("> [" + (new Date()) + "] " + message);
                        }

                        // Answers the challenge "random_key <value>" only when message has exactly
                        // two tokens. The reply is the mode word, the SHA-1 of Login, the SHA-1 of
                        // Login + MD5(password) + challenge, and the URL-encoded SHA-1 of the
                        // device id. An encoding failure leaves the device part empty.
                        if (message.toString().contains("random_key")) {
                            String[] msg = message.toString().split(" ");
                            if (msg.length == 2) {
                                String deviceIdHash = "";
                                try {
                                    deviceIdHash = URLEncoder.encode(HttpFunctions.getHash("SHA-1", TalmefenService.getDevID(context)), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                if (messengerMode)
                                    sendMsgPrivate("messenger "
                                            + HttpFunctions.getHash("SHA-1", Login)
                                            + " "
                                            + HttpFunctions.getHash("SHA-1", Login
                                            + HttpFunctions.getHash("MD5", Password)
                                            + msg[1])
                                            + " " + deviceIdHash);
                                else
                                    sendMsgPrivate("driver "
                                            + HttpFunctions.getHash("SHA-1", Login)
                                            + " "
                                            + HttpFunctions.getHash("SHA-1", Login
                                            + HttpFunctions.getHash("MD5", Password)
                                            + msg[1])
                                            + " " + deviceIdHash);
                             }
                        } else if(message.toString().equals("secure_start")){
                            // The writer switches to encoding before this thread reads any coded
                            // byte, so later outgoing lines are coded. first_secured_line keeps
                            // key2 out of both directions until the server sends it.
                            sendMessageThread.setSecure();
                            secure_stage = true;
                            first_secured_line = true;
                        }else if (message.toString().contains("auth_error")) {
                            try {
                                stopOutputThread();
                                socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            socket = null;
                            keepalive = false;
                            String msg = "";
                            String[] msgf = message.toString().split(" ");
                            if (msgf.length == 2) {
                                try {
                                    msg = URLDecoder.decode(msgf[1], "UTF-8");
                                } catch (UnsupportedEncodingException ignored) {
                                }
                            }
                            handler.sendMessage(handler.obtainMessage(MSG_AUTH_ERROR, msg));
                        } else if (message.toString().contains("hello " + Login)) {
                            String login_str = "";
                            try {
                                login_str = URLDecoder.decode(Login, "UTF-8");
                            } catch (UnsupportedEncodingException e1) {
                                handler.sendEmptyMessage(MSG_AUTH_ERROR);
                            }
                            handler.sendMessage(handler.obtainMessage(MSG_ONLINE, "Online (" + login_str + ")"));
                            if (tokens.length > 4) {
                                handler.sendMessage(handler.obtainMessage(MSG_DRIVER_ID, Long.valueOf(tokens[3])));
                                TimeCorrectionInfo info = new TimeCorrectionInfo();
                                // Correction is server seconds minus local seconds; for example,
                                // server 1000100 and local 1000000000 ms (1000000 s) give +100.
                                info.time_correction = Long.parseLong(tokens[4]) - System.currentTimeMillis() / 1000L;
                                if(tokens.length > 7){
                                    try {
                                        String driverTitle = URLDecoder.decode(tokens[7], "UTF-8");
                                        handler.sendMessage(handler.obtainMessage(MSG_DRIVER_TITLE, driverTitle));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                                handler.sendMessage(handler.obtainMessage(MSG_TIME_CORRECTION, info));
                                if (tokens.length > 6) {
                                    int connect_friend = Integer.parseInt(tokens[6]);
                                    handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FRIEND_PROGRAM_ENABLED, connect_friend));
                                }

                                if (tokens.length > 5) {
                                    String[] dispatcher_numbers = tokens[5].split("&");
                                    ArrayList<String> result = new ArrayList<String>(dispatcher_numbers.length);
                                    for (String number : dispatcher_numbers) {
                                        // split("&") gives empty entries for "a&&b" or a trailing
                                        // '&'; these are skipped, so that case posts two numbers.
                                        if(!number.equals("")) {
                                            try {
                                                result.add(URLDecoder.decode(number, "UTF-8"));
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    handler.sendMessage(handler.obtainMessage(MSG_DISPATCHER_NUMBERS, result));
                                }
                            }

                            handler.sendEmptyMessage(MSG_SERVER_CONNECTED);

                            send_enabled = true;
                        } else if (tokens[1].equals("hb") || tokens[1].equals("hb2")) {
                            handler.sendEmptyMessage(MSG_HEARTBEAT);
                        } else if (tokens[1].equals("order")) {
                            try {
                                seq = Integer.valueOf(tokens[0]);
                            } catch (Exception e) {
                            }
                            handler.sendMessage(handler.obtainMessage(MSG_ORDER, inputLine));
                        } else if (tokens[1].equals("ip_addr")) {
                            handler.sendMessage(handler.obtainMessage(MSG_IP_ADDR, inputLine));
                        } else if (tokens[1].equals("change_order_type")) {
                            // Tokens 2 to 5 are the old id, the old type, the new id and the new
                            // type; if a number cannot be parsed, the command is dropped.
                            try {
                                ChangeOrderInfo info = new ChangeOrderInfo();
                                info.oldId = Long.parseLong(tokens[2]);
                                info.oldExtern = Integer.parseInt(tokens[3]);
                                info.newId = Long.parseLong(tokens[4]);
                                info.newExtern = Integer.parseInt(tokens[5]);
                                handler.sendMessage(handler.obtainMessage(MSG_CHANGE_ORDER_TYPE, info));
                            } catch (NumberFormatException ignored) {
                            }
                        } else if (tokens[1].equals("units")) {
                            handler.sendMessage(handler.obtainMessage(MSG_UNITS, inputLine));
                        } else if (tokens[1].equals("set_order_id")) {
                            handler.sendMessage(handler.obtainMessage(MSG_SET_ORDER_ID, inputLine));
                        } else if (tokens[1].equals("history")) {
                            handler.sendMessage(handler.obtainMessage(MSG_HISTORY, inputLine));
                        } else if (tokens[1].equals("statistics")) {
                            handler.sendMessage(handler.obtainMessage(MSG_STATISTICS, inputLine));
                        } else if (tokens[1].equals("pickup_distance")) {
                            handler.sendMessage(handler.obtainMessage(MSG_PICKUP_DISTANCE, inputLine));
                        } else if (tokens[1].equals("demo_mode")) {
                            // The payload is the integer in token 2 and not the text.
                            handler.sendMessage(handler.obtainMessage(MSG_DEMO_MODE, Integer.parseInt(tokens[2])));
                        } else if (tokens[1].equals("make_screenshot")) {
                            handler.sendMessage(handler.obtainMessage(MSG_MAKE_SCREENSHOT, null));
                        }else if (tokens[1].equals("balance_driver")) {
                            try {
                                // An unparsable balance is dropped without any message.
                                float balance = Float.parseFloat(tokens[2]);
                                handler.sendMessage(handler.obtainMessage(MSG_BALANCE_DRIVER, balance));
                            } catch (NumberFormatException ignored) {}
                        } else if (tokens[1].equals("ack")) {
                            // For heartbeat and taximeter acks, the text from token 2 on is the
                            // key for removing the stored command; for example, "9 ack heartbeat
                            // 123" removes "heartbeat 123" and posts MSG_ACK with no object. Other
                            // acks post the whole line.
                            if (tokens[2].equals("heartbeat") || tokens[2].equals("taximeter")) {
                                StringBuilder sb = new StringBuilder();
                                for (int i = 2; i < tokens.length - 1; i++) {
                                    sb.append(tokens[i]).append(" ");
                                }
                                sb.append(tokens[tokens.length - 1]);
                                dbh.removeCommand(sb.toString());
                                handler.sendEmptyMessage(MSG_ACK);
                            } else handler.sendMessage(handler.obtainMessage(MSG_ACK, inputLine));
                        } else if (tokens[1].equals("order_status")) {
                            try {
                                seq = Integer.valueOf(tokens[0]);
                            } catch (Exception e) {
                            }
                            handler.sendMessage(handler.obtainMessage(MSG_ORDER_STATUS, inputLine));
                        } else if (tokens[1].equals("new_order")) {
                            try {
                                seq = Integer.valueOf(tokens[0]);
                            } catch (Exception e) {
                            }
                            handler.sendMessage(handler.obtainMessage(MSG_NEW_ORDER, inputLine));
                        } else if (tokens[1].equals("order_saved")) {
                            try {
                                seq = Integer.valueOf(tokens[0]);
                            } catch (Exception e) {
                            }
                            handler.sendMessage(handler.obtainMessage(MSG_ORDER_SAVED, inputLine));
                        } else if (tokens[1].equals("rush_order")) {
                            try {
                                seq = Integer.valueOf(tokens[0]);
                            } catch (Exception e) {
                            }
                            handler.sendMessage(handler.obtainMessage(MSG_RUSH_ORDER, inputLine));
                        } else if (tokens[1].equals("info_msg")) {
                            handler.sendMessage(handler.obtainMessage(MSG_INFORMATION, message.toString()));
                        } else if (tokens[1].equals("err_msg")) {
                            handler.sendMessage(handler.obtainMessage(MSG_ERROR, message.toString()));
                        } else if (tokens[1].equals("notice_msg")) {
                            handler.sendMessage(handler.obtainMessage(MSG_NOTICE, message.toString()));
                        } else if (tokens[1].equals("goto_msg")) {

                            handler.sendMessage(handler.obtainMessage(MSG_GOTO, message.toString()));
                        } else if (tokens[1].equals("message")) {
                            handler.sendMessage(handler.obtainMessage(MSG_MESSAGE, message.toString()));
                        } else if (tokens[1].equals("messages")) {
                            handler.sendMessage(handler.obtainMessage(MSG_MESSAGES, message.toString()));
                        } else if (tokens[1].equals("send_message_ack")) {
                            handler.sendMessage(handler.obtainMessage(MSG_MESSAGE_ACK, message.toString()));
                        } else if (tokens[1].equals("message_read")) {
                            if (tokens.length > 2)
                                handler.sendMessage(handler.obtainMessage(MSG_MESSAGE_READ, tokens[2]));
                        } else if (tokens[1].equals("new_msgs")) {
                            if (tokens.length > 2)
                                handler.sendMessage(handler.obtainMessage(MSG_NEW_MESSAGES, tokens[2]));
                        } else if (tokens[1].equals("alarm") || tokens[1].equals("cancel_alarm") || tokens[1].equals("alarm_re")) {
                            handler.sendMessage(handler.obtainMessage(MSG_ALARM, message.toString()));
                        } else if (tokens[1].equals("take_order")) {
                            handler.sendMessage(handler.obtainMessage(MSG_TAKE_ORDER, inputLine));
                        } else if (tokens[1].equals("qiwi_announce")) {
                            try {
                                seq = Integer.valueOf(tokens[0]);
                            } catch (Exception ignored) {
                            }
                            handler.sendMessage(handler.obtainMessage(MSG_QIWI_ANNOUNCE, inputLine));
                        } else if (tokens[1].equals("sberbank_announce")) {
                            try {
                                seq = Integer.valueOf(tokens[0]);
                            } catch (Exception ignored) {
                            }
                            handler.sendMessage(handler.obtainMessage(MSG_SBERBANK_ANNOUNCE, inputLine));
                        } else if (tokens[1].equals("update")) {
                            handler.sendMessage(handler.obtainMessage(MSG_UPDATE, inputLine));
                        } else if (tokens[1].equals("queue")) {
                            handler.sendMessage(handler.obtainMessage(MSG_QUEUE, inputLine));
                        } else if (tokens[1].equals("keep_car_accounting")) {
                            handler.sendMessage(handler.obtainMessage(MSG_KEEP_CAR_ACCOUNTING, inputLine));
                        } else if (tokens[1].equals("disallow_obd2_reconfiguring")) {
                            handler.sendMessage(handler.obtainMessage(MSG_DISALLOW_OBD_CONFIG, inputLine));
                        } else if (tokens[1].equals("unlock_obd2_settings")) {
                            handler.sendMessage(handler.obtainMessage(MSG_UNLOCK_OBD_CONFIG, inputLine));
                        } else if (tokens[1].equals("ready")) {
                            connected = true;
                            handler.sendMessage(handler.obtainMessage(MSG_READY, inputLine));
                        } else if (tokens[1].equals("obd2_msg")) {
                            handler.sendMessage(handler.obtainMessage(MSG_OBD2_MSG, inputLine));
                        } else if (tokens[1].equals("order_reserved")) {
                            handler.sendMessage(handler.obtainMessage(MSG_ORDER_RESERVED, inputLine));
                        } else if (tokens[1].equals("reserve_order_status")) {
                            handler.sendMessage(handler.obtainMessage(MSG_RESERVE_ORDER_STATUS, inputLine));
                        } else if (tokens[1].equals("permits_request")) {
                            handler.sendMessage(handler.obtainMessage(MSG_PERMITS_REQUEST, tokens[2]));
                        } else if (tokens[1].equals("permits_waiting")) {
                            handler.sendMessage(handler.obtainMessage(MSG_PERMITS_WAITING, inputLine));
                        } else if (tokens[1].equals("permits_confirmed")) {
                            handler.sendMessage(handler.obtainMessage(MSG_PERMITS_CONFIRMED, inputLine));
                        } else if (tokens[1].equals("call_status")) {
                            handler.sendMessage(handler.obtainMessage(MSG_CALL_STATUS, inputLine));
                        } else if (tokens[1].equals("sms_status")) {
                            handler.sendMessage(handler.obtainMessage(MSG_SMS_STATUS, inputLine));
                        } else if (tokens[1].equals("push_status")) {
                            handler.sendMessage(handler.obtainMessage(MSG_PUSH_STATUS, inputLine));
                        } else if (tokens[1].equals("gps_full_track_debug")) {
                            handler.sendMessage(handler.obtainMessage(MSG_GPS_FULL_TRACK_DEBUG, inputLine));
                        } else if (tokens[1].equals("cars")) {
                            handler.sendMessage(handler.obtainMessage(MSG_CAR_LIST, inputLine));
                        } else if (tokens[1].equals("zones_opts_tables")) {
                            handler.sendMessage(handler.obtainMessage(MSG_ZONES_OPTIONS, inputLine));
                        } else if (tokens[1].equals("zones")) {
                            handler.sendMessage(handler.obtainMessage(MSG_ZONES, inputLine));
                        } else if (tokens[1].equals("show_queue")) {
                            handler.sendMessage(handler.obtainMessage(MSG_SHOW_QUEUE, inputLine));
                        } else if (tokens[1].equals("alarm_enabled")) {
                            handler.sendMessage(handler.obtainMessage(MSG_ALARM_ENABLED, inputLine));
                        } else if (tokens[1].equals("get_packages_icons")) {
                            handler.sendMessage(handler.obtainMessage(MSG_GET_PACKAGES_ICONS, inputLine));
                        } else if (tokens[1].equals("shifts_variants")) {
                            handler.sendMessage(handler.obtainMessage(MSG_SHIFTS_VARIANTS, inputLine));
                        } else if (tokens[1].equals("connect_friend_variants")) {
                            handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FRIEND_VARIANTS, inputLine));
                        } else if (tokens[1].equals("receipt_info")) {
                            handler.sendMessage(handler.obtainMessage(MSG_RECEIPT, tokens[2]));
                        } else if (tokens[1].equals("wait_for_receipt")) {
                            handler.sendEmptyMessage(MSG_WAIT_FOR_RECEIPT);
                        } else if (tokens[1].equals("no_receipt_info")) {
                            handler.sendEmptyMessage(MSG_NO_RECEIPT);
                        } else if (tokens[1].equals("shift_left")) {
                            handler.sendMessage(handler.obtainMessage(MSG_SHIFT_LEFT, tokens[2]));
                        } else if (tokens[1].equals("rating")) {
                            handler.sendMessage(handler.obtainMessage(MSG_RATING, inputLine));
                        } else if (tokens[1].equals("rating_stat")) {
                            handler.sendMessage(handler.obtainMessage(MSG_RATING_INFO, inputLine));
                        } else if (tokens[1].equals("late_order")) {
                            handler.sendMessage(handler.obtainMessage(MSG_LATE_ORDER, inputLine));
                        } else if (tokens[1].equals("zonal_tariffs")) {
                            handler.sendMessage(handler.obtainMessage(MSG_GRID_TARIFFS, inputLine));
                        } else if(tokens[1].equals("stops")){
                            handler.sendMessage(handler.obtainMessage(MSG_STOPS, tokens[2]));
                        } else if(tokens[1].equals("driver_registered_at_stop")){
                            handler.sendMessage(handler.obtainMessage(MSG_DRIVER_REGISTERED_AT_STOP, inputLine));
                        }   else if(tokens[1].equals("stop_info")){
                            handler.sendMessage(handler.obtainMessage(MSG_STOP_INFO, tokens[2]));
                        }   else if(tokens[1].equals("sberbank_invoice_error")){
                            handler.sendMessage(handler.obtainMessage(MSG_SBERBANK_INVOICE_ERROR, inputLine));
                        }   else if(tokens[1].equals("sberbank_invoice_ok")){
                            handler.sendMessage(handler.obtainMessage(MSG_SBERBANK_INVOICE_OK, inputLine));
                        }   else if(tokens[1].equals("confirm_buy_shift")){
                            handler.sendMessage(handler.obtainMessage(MSG_CONFIRM_BUY_SHIFT, inputLine));
                        }   else if(tokens[1].equals("history_new")){
                            handler.sendMessage(handler.obtainMessage(MSG_HISTORY_NEW, inputLine));
                        }   else if(tokens[1].equals("switch_to_rest")){
                            handler.sendMessage(handler.obtainMessage(MSG_SWITCH_TO_REST, inputLine));
                        }   else if (tokens[1].equals("bye")) {
                            socketCloseProperly();
                            break;
                        } else {
                            // Unknown commands are logged, and when a command log exists it is
                            // sent on with the report.
                            Log.d("TADRIVER", "unknown command: " + message);
                            if (command_log != null) {
                                CustomExceptionHandler.sendToServer(context, "Unknown incoming command!!\n" + command_log, false);
                            }
                        }


                    } else {

                        // A null line in the plain stage means end of stream; in the secure stage
                        // it only means the line is not finished yet.
                        if(!secure_stage){
                            socketCloseProperly();
                            break;
                        }
                    }
                }
            }

            // Runs after every pass, even after a failed connect, so the callback gets
            // MSG_DISCONNECTED each time.
            socketCloseProperly();
            try {
                if (keepalive) sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt while sleeping leaves proc right away; interrupt() has already
                // closed the socket and stopped the writer.
                return;
            }
        }

        stopOutputThread();
        Log.d("TADRIVER", "socket closed");
    }

    /**
     * Resets both send gates, closes the socket, stops its writer and nulls the field. It posts
     * MSG_DISCONNECTED even when no socket was open. It is called from the reader thread and also
     * from interrupt() on the caller's thread.
     */
    private void socketCloseProperly(){
        Log.d("TADRIVER", "Close socket properly");
        connected = false;
        send_enabled = false;
        if(socket != null){
            try {
                socket.close();
                stopOutputThread();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
        handler.sendEmptyMessage(MSG_DISCONNECTED);
    }

    @Override
    public void run() {
        proc();
    }

    /**
     * Clears keepalive before closing, so that the IOException thrown by the blocked read ends the
     * loops and does not lead to a reconnect.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        keepalive = false;
        socketCloseProperly();
    }

    /**
     * Encodes the string's bytes in the default charset and XORs each byte with key2 (once it is
     * active) and then with the base key. key_cnt_out advances by one per byte, so every byte has
     * to be sent for both sides to stay in step.
     */
    private byte[] encodeMessage(String s){
        byte[] a_msg = s.getBytes();
        synchronized (encodingLock) {
            for(long i = 0; i < a_msg.length; i++){
                if(!first_secured_line && private_key2 != null) a_msg[(int) i] = (byte) (a_msg[(int) i] ^ private_key2[(int) (key_cnt_out % private_key2.length)]);
                a_msg[(int) i] = (byte) (a_msg[(int) i] ^ private_key[(int) (key_cnt_out++ % private_key.length)]);
            }
        }
        return a_msg;
    }

    /**
     * Drops any unsent lines, queues the shutdown marker, interrupts the writer and waits for it
     * to finish. After this returns, the writer no longer touches the stream.
     */
    private void stopOutputThread(){
        Log.d("TADRIVER", "Stop output thread");
        if(sendMessageThread != null) {
            sendMessageThread.messages.clear();
            if(sendMessageThread.isAlive()) {
                sendMessageThread.messages.offer("!!!shutdown!!!");
                sendMessageThread.interrupt();
                try {
                    sendMessageThread.join();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Writer for one socket. Lines wait in a queue of at most 2000 entries, and addMessage blocks
     * while the queue is full.
     */
    private class SendMessageThread extends Thread{
        Socket socket;
        final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<String> (2000);
        boolean secure;
        SendMessageThread(Socket socket, boolean secure){
            this.socket = socket;
            this.secure = secure;
        }

        /**
         * Takes effect for the next line taken from the queue; lines already written stay plain.
         */
        void setSecure(){secure = true;}

        /**
         * If it is interrupted while blocked on a full queue, the line is dropped.
         */
        void addMessage(String msg){
            try {
                messages.put(msg);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run(){
            if(socket != null && socket.isConnected()) {
                OutputStream o;
                try {
                    o = socket.getOutputStream();
                }catch (Exception e){
                    return;
                }
                if (o != null) {
                    while (true) {
                        if(isInterrupted()) return;
                        try {
                            String s = messages.take();
                            if(s.equals("!!!shutdown!!!")) {
                                Log.d("TADRIVER", "output thread shutdown received ");
                                break;
                            }
                            try {
                                Log.d("TADRIVER", "WRITE to Socket: " + s);
                                s = s + "\n";
                                if (secure)
                                    o.write(encodeMessage(s));
                                else
                                    o.write(s.getBytes());
                                o.flush();
                            } catch (Exception writeError) {
                                if (socket != null) {
                                    try {
                                        socket.close();
                                        socket = null;
                                        return;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                writeError.printStackTrace();
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (socket != null) {
                    try {
                        stopOutputThread();
                        socket.close();
                        socket = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }else{
                Log.d("TADRIVER", "send socket closed");
            }
        }
    }

    /**
     * Adds the whole batch in one locked step, so the lines get consecutive numbers with no other
     * message in between; nothing is sent before "ready".
     */
    void sendMsgs(String[] msgs){
        if(!connected) return;
        synchronized (sendMsgSync){
            for(String msg: msgs){
                addMessageToQueue(msg);
            }
        }
    }

    void sendMsg(String msg){
        if(!connected) return;
        synchronized (sendMsgSync){
            addMessageToQueue(msg);
        }
    }

    /**
     * Allowed once the login reply has set send_enabled, which is earlier than the "ready" gate
     * used by sendMsg.
     */
    void resendMessageOnConnection(String msg){
        if(!send_enabled) return;
        synchronized (sendMsgSync){
            addMessageToQueue(msg);
        }
    }

    /**
     * Has no gate, so the handshake lines (hello and the login reply) can go out before connected
     * or send_enabled is set.
     */
    private void sendMsgPrivate(String msg){
        synchronized (sendMsgSync){
            addMessageToQueue(msg);
        }
    }

    /**
     * метод не потоко безопасный, вызывать в синхронном контексте
     */
    private void addMessageToQueue(String msg){
        // The line is logged and seq advances even when there is no socket and the line is
        // dropped; for example, with seq at 41 the queued text is "42 <msg>".
        if (command_log != null) {
            command_log.add("< ["+(new Date())+"] " + msg);
        }
        seq++;
        if(socket != null && socket.isConnected()){
            if(sendMessageThread != null) sendMessageThread.addMessage(seq.toString() + " " + msg);
        }

    }

    /**
     * Codes passed as Message.what to the callback; they are not consecutive, MSG_DISCONNECTED is
     * -1, and each value must stay unique.
     */
    static final int MSG_ONLINE = 0;
    static final int MSG_CLEAR = 1;
    static final int MSG_CONNECTION_1 = 2;
    static final int MSG_CONNECTION_2 = 3;
    static final int MSG_CONNECTION_3 = 4;
    static final int MSG_CONNECTION_SOCKET = 5;
    static final int MSG_AUTH_ERROR = 6;
    static final int MSG_DRIVER_ID = 7;
    static final int MSG_TIME_CORRECTION = 8;
    static final int MSG_DISPATCHER_NUMBERS = 9;
    static final int MSG_SERVER_CONNECTED = 10;
    static final int MSG_ORDER = 11;
    static final int MSG_IP_ADDR = 12;
    static final int MSG_CHANGE_ORDER_TYPE = 13;
    static final int MSG_UNITS = 14;
    static final int MSG_SET_ORDER_ID = 15;
    static final int MSG_HISTORY = 16;
    static final int MSG_BALANCE_DRIVER = 17;
    static final int MSG_ACK = 18;
    static final int MSG_ORDER_STATUS = 19;
    static final int MSG_NEW_ORDER = 20;
    static final int MSG_ORDER_SAVED = 21;
    static final int MSG_INFORMATION = 22;
    static final int MSG_ERROR = 23;
    static final int MSG_NOTICE = 24;
    static final int MSG_GOTO = 25;
    static final int MSG_MESSAGE = 26;
    static final int MSG_ALARM = 27;
    static final int MSG_TAKE_ORDER = 28;
    static final int MSG_QIWI_ANNOUNCE = 29;
    static final int MSG_SBERBANK_ANNOUNCE = 30;
    static final int MSG_UPDATE = 31;
    static final int MSG_QUEUE = 34;
    static final int MSG_KEEP_CAR_ACCOUNTING = 35;
    static final int MSG_CANCEL_ALARM = 36;
    static final int MSG_HEARTBEAT = 37;
    static final int MSG_MESSAGES = 38;
    static final int MSG_NEW_MESSAGES = 39;
    static final int MSG_MESSAGE_ACK = 40;
    static final int MSG_MESSAGE_READ = 41;
    static final int MSG_DISCONNECTED = -1;
    static final int MSG_DISALLOW_OBD_CONFIG = 42;
    static final int MSG_UNLOCK_OBD_CONFIG = 43;
    static final int MSG_READY = 44;
    static final int MSG_OBD2_MSG = 45;
    static final int MSG_ORDER_RESERVED = 46;
    static final int MSG_RESERVE_ORDER_STATUS = 47;
    static final int MSG_PERMITS_REQUEST = 48;
    static final int MSG_PERMITS_WAITING = 49;
    static final int MSG_PERMITS_CONFIRMED = 50;
    static final int MSG_CALL_STATUS = 52;
    static final int MSG_SMS_STATUS = 53;
    static final int MSG_PUSH_STATUS = 54;
    static final int MSG_GPS_FULL_TRACK_DEBUG = 55;
    static final int MSG_RUSH_ORDER = 56;
    static final int MSG_CAR_LIST = 57;
    static final int MSG_ZONES_OPTIONS = 59;
    static final int MSG_ZONES = 60;
    static final int MSG_SHOW_QUEUE = 61;
    static final int MSG_ALARM_ENABLED = 73;
    static final int MSG_CONNECT_FRIEND_PROGRAM_ENABLED = 85;
    static final int MSG_CONNECT_FRIEND_VARIANTS = 86;
    static final int MSG_GET_PACKAGES_ICONS = 62;
    static final int MSG_SHIFTS_VARIANTS = 63;
    static final int MSG_RECEIPT = 65;
    static final int MSG_WAIT_FOR_RECEIPT = 66;
    static final int MSG_NO_RECEIPT = 67;
    static final int MSG_SHIFT_LEFT = 69;
    static final int MSG_DRIVER_TITLE = 68;
    static final int MSG_RATING = 70;
    static final int MSG_RATING_INFO = 71;
    static final int MSG_LATE_ORDER = 72;
    static final int MSG_GRID_TARIFFS = 74;
    static final int MSG_STOPS = 75;
    static final int MSG_DRIVER_REGISTERED_AT_STOP = 76;
    static final int MSG_STOP_INFO = 77;
    static final int MSG_SBERBANK_INVOICE_OK = 78;
    static final int MSG_SBERBANK_INVOICE_ERROR = 79;
    static final int MSG_CONFIRM_BUY_SHIFT = 80;
    static final int MSG_STATISTICS = 81;
    static final int MSG_PICKUP_DISTANCE = 82;
    static final int MSG_DEMO_MODE = 83;
    static final int MSG_MAKE_SCREENSHOT = 84;
    static final int MSG_HISTORY_NEW = 87;
    static final int MSG_SWITCH_TO_REST = 88;

    /**
     * Server clock minus local clock, in seconds.
     */
    static class TimeCorrectionInfo{
        long time_correction;
    }
    /**
     * Old and new order ids and type values, taken from tokens 2 to 5 of change_order_type.
     */
    static class ChangeOrderInfo{
        int oldExtern;
        int newExtern;
        long oldId;
        long newId;
    }

}
