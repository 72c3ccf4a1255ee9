/*
 * ServiceDialogActivity shows one alert dialog at a time for requests sent by the background
 * TalmefenService: errors and notices, a chat message with an inline reply box, payment top-up
 * forms and their results, shift purchase, boarding prompts, update and permission questions, and
 * link sharing. onCreate keeps the launch extras and sets up a ServiceConnection. onStart binds
 * the service, and onServiceConnected registers this activity and calls showDialog, which picks a
 * case from the integer "Type" extra. Later requests arrive through onNewIntent, which either
 * keeps, counts or replaces the dialog on screen. The dialog, current_dialog_type, the service
 * reference and one MediaPlayer are shared by every case, and most buttons end with finish(). A
 * chat reply is matched to its server acknowledgement in onServerMessage through sentMessageId,
 * with a 15-second timeout that re-enables the input if no acknowledgement arrives.
 */
package ru.talmefen.tadriver.nonmarket;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.glxn.qrgen.android.QRCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDialogActivity extends ModActivity {
    /**
     * Key under which onServiceConnected registers this activity with the service, and under which
     * onStop removes it again.
     */
    public static final String ACTIVITY_ID = "SDA";
    /**
     * Values of the "Type" extra. showDialog switches on them, and onNewIntent compares an
     * incoming value with current_dialog_type to decide whether the new request replaces the
     * dialog on screen.
     */
    static final int D_ERROR=1;
    static final int D_NOTICE=2;
    static final int D_GOTO=3;
    static final int D_ALARM=4;
    static final int D_ALARM_RE=5;
    static final int D_ALARM_CANCEL=6;
    static final int D_MESSAGE=7;
    static final int D_ORDER_CANCELED=9;
    static final int D_QIWI_ANNONUNCE=10;
    static final int D_SBER_ANNOUNCE=11;
    static final int D_QIWI_DISABLED=12;
    static final int D_SBER_DISABLED=13;
    static final int D_ERROR_NO_BT_ADAPTER=15;
    static final int D_ERROR_BT_DISABLED=16;
    static final int D_ERROR_GPS_ABSENT=17;
    static final int D_ERROR_GPS_DISABLED=18;
    static final int D_ERROR_FAKE_GPS=19;
    static final int D_RIDE_WITHOUT_BOARDING=20;
    static final int D_BOARDING_CONFIRM=21;
    static final int D_UPDATE_CONFIRM=22;
    static final int D_REQUEST_OVERLAY_PERMISSION=23;
    static final int D_SHIFTS_VARIANTS=24;
    static final int D_CONFIRM_BUY_SHIFT=30;
    static final int D_SBER_INVOICE_OK=28;
    static final int D_SBER_INVOICE_ERROR=29;
    /**
     * Value of the "error" extra in a D_SBER_INVOICE_ERROR request that selects the configuration
     * message. Any other value shows the generic message together with the numeric "code" extra.
     */
    static final int SBER_INVOICE_ERROR_CONFIG=1;
    static final int D_CLIENTS_APP_SHARE=31;
    static final int D_CONNECT_FRIEND_VARIANTS=32;
    /**
     * The setting that points the invitation link's registration host elsewhere, e.g.
     * "http://127.0.0.1:8000/registration/".
     */
    static final String REGISTRATION_SERVER="registration_server";

    /**
     * The dialog currently owned by this activity. Every showDialog case and both variant methods
     * overwrite it, and onNewIntent dismisses it before building the next one. It is null until
     * the first showDialog call.
     */
    AlertDialog dialog;
    /**
     * The chat views are looked up only in the D_MESSAGE case. Until then they stay null, which is
     * why timeoutRunnable checks two of them before touching any.
     */
    TextView tvMessage;
    EditText etAnswer;
    TextView tvNewMessageCount;
    LinearLayout llSendingMessage;
    TextView tvSendingError;
    ImageButton bSend;
    /**
     * Copy of the draft answer, taken in onNewIntent when another request arrives while the chat
     * reply is being edited.
     */
    String enteredAnswer;
    AlertDialog.Builder dialogBuilder;
    MediaPlayer mediaPlayer;
    /**
     * -1 means no request has been shown yet. showDialog stores the new type before building
     * anything, so the value changes even when parsing fails and no dialog appears.
     */
    int current_dialog_type=-1;
    /**
     * Set to true on the first edit of the chat answer, and nothing in this class sets it back.
     * While it is true and the chat dialog is showing, onNewIntent only counts new requests
     * instead of replacing the dialog.
     */
    boolean isMessageAnswerChanged=false;
    /**
     * Number of requests that arrived while the draft was protected; shown through
     * tvNewMessageCount.
     */
    int newMessagesCount=0;
    /**
     * Millisecond timestamp used as the temporary id of the last reply sent. onServerMessage
     * closes the activity only when an acknowledgement carries the same temp_id. It stays 0 until
     * the first send.
     */
    long sentMessageId=0;
    /**
     * Raw resource id of the sound started last. The completion listener sets it back to 0 once a
     * non-looping sound ends.
     */
    int sound_playing=0;
    /**
     * Groups parsed by the D_SHIFTS_VARIANTS case. selectShiftVariant and the group list's click
     * positions index into this list.
     */
    ArrayList<TAShiftGroup> shiftGroups;
    ArrayList<TAConnectFriendGroup> connectFriendGroups;
    /**
     * Posted 15000 ms after the service accepts a reply. If no matching acknowledgement removes it
     * first, it shows the error row, hides the progress row and enables the input and Send button
     * again, so the driver can retry.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if(tvSendingError!=null&&llSendingMessage!=null){
                tvSendingError.setVisibility(View.VISIBLE);
                llSendingMessage.setVisibility(View.GONE);
                etAnswer.setEnabled(true);
                bSend.setEnabled(true);
            }
        }
    };

    /**
     * Created during field initialisation, so it uses the looper of the thread that constructs the
     * activity, which is the main thread. timeoutRunnable therefore runs where it may change
     * views.
     */
    Handler handler = new Handler();
    /**
     * Becomes true only when sendMessageRead reports success. Until then every text change and
     * both chat buttons try again, so the read notification is sent at most once after it
     * succeeds.
     */
    protected boolean msgReadSend=false;
    /**
     * Set just before the shift list is dismissed because a shift was picked. The list's dismiss
     * listener then does not finish the activity, and the confirmation dialog can open in its
     * place.
     */
    boolean isShiftVariantsCanBeClosed=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.show_dialog_activity, R.anim.hide_dialog_activity);
        // A color_schema of 0 selects the day theme. Any other value, including the default of 1,
        // selects the night theme.
        setTheme(sPref.getInt("color_schema",1)==0?R.style.TransparentDialogDay:R.style.TransparentDialogNight);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Without extras there is no Type to show, so the activity finishes at once and never
        // binds the service.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Login, Password and inKioskMode are passed on unchanged when a chat button opens
            // MainMaterialActivity.
            Login =extras.getString("Login");
            Password=extras.getString("Password");
            inKioskMode=extras.getBoolean("inKioskMode");
            // The dialog is built only once the service is bound, because most buttons call into
            // talmefenService. A reconnect shows the dialog from these launch extras again, not
            // from any later onNewIntent extras, only when no dialog is still on screen.
            sConn=new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // The cast works because the service hands out its own ServiceBinder. The
                    // reference obtained here is what every button checks before calling the
                    // service.
                    talmefenService = ((TalmefenService.ServiceBinder) binder).getService();
                    // Registration under ACTIVITY_ID is undone in onStop under the same key before
                    // unbinding.
                    talmefenService.setCallback(ACTIVITY_ID,ServiceDialogActivity.this);
                    if(dialog==null||!dialog.isShowing())
                        showDialog(extras);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Clearing the reference makes the buttons take their "not connected" path.
                    // The boarding and buy-shift buttons rebind instead of calling the service.
                    talmefenService=null;
                }
            };
            // This intent is reused by onStart and by the boarding and buy-shift buttons when they
            // need to rebind.
            serviceIntent=new Intent(this,TalmefenService.class);
            // Create MediaPlayer instance
            initializeMediaPlayer();
        }else finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.show_dialog_activity, R.anim.hide_dialog_activity);
    }

    @Override
    protected void onStart() {
        // onStop clears talmefenService after unbinding, so every return to the foreground binds
        // again. BIND_AUTO_CREATE creates the service if it is not running.
        if(talmefenService==null) {
            bindService(serviceIntent, sConn, BIND_AUTO_CREATE);
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * New requests reuse this activity. A typed-but-unsent chat answer is protected first: while
     * it is on screen, requests are only counted. After that, a request for the dialog type already
     * on screen is dropped, and anything else replaces the current dialog.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if(extras!=null){
            // A missing Type yields -1, which matches no case in showDialog.
            int dialog_type=extras.getInt("Type",-1);
            if(current_dialog_type==D_MESSAGE) {
                // dialog.isShowing matters because a draft left in a closed dialog must not block
                // new requests.
                if (isMessageAnswerChanged && dialog.isShowing()) {              //Не закрываем окно, показываем счётчик новых сообщений
                    // Saving the draft text and counting arrivals leaves the window open. This
                    // path returns, so no incoming type replaces the answer being typed.
                    enteredAnswer = etAnswer.getText().toString();
                    newMessagesCount++;
                    tvNewMessageCount.setText(getString(R.string.new_messages_count, newMessagesCount));
                    tvNewMessageCount.setVisibility(View.VISIBLE);
                    return;
                } else {

                    // Replaces the chat dialog with an "unread messages" notice, then falls
                    // through to the general checks below. Trace: if the new Type is D_MESSAGE
                    // again, the same-type check finds this notice showing and returns, so it
                    // stays. For any other Type the notice is dismissed a few lines later and
                    // showDialog builds the new dialog.
                    if (dialog.isShowing())
                        dialog.dismiss();
                    dialogBuilder = new AlertDialog.Builder(ServiceDialogActivity.this);
                    dialogBuilder.setTitle(getResources().getString(R.string.attention));
                    dialogBuilder.setMessage(getResources().getString(R.string.you_have_unread_messages));
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton(getResources().getString(R.string.show),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle bundle = new Bundle();
                            bundle.putString("showFragment", "Chat");
                            // The "showFragment" value of "Chat" tells MainMaterialActivity which
                            // screen to open. The current Login, Password and kiosk flag are
                            // passed along with it.
                            CommonFunctions.startActivity(ServiceDialogActivity.this, MainMaterialActivity.class, Login, Password, inKioskMode, bundle);
                            finish();
                        }
                    });
                    dialogBuilder.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    dialog = dialogBuilder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
            // A repeat of the type already on screen is ignored, so input already typed into it,
            // for example a top-up amount, is kept.
            if(current_dialog_type==dialog_type)
                if(dialog!=null)
                    if(dialog.isShowing())
                        return;
            // While a boarding confirmation is the current type, the ride-without-boarding
            // reminder is dropped, whether or not that confirmation is still showing.
            if(current_dialog_type==D_BOARDING_CONFIRM&&dialog_type==D_RIDE_WITHOUT_BOARDING)
                return;
            // An invoice result closes the top-up form that asked for it. The general dismissal
            // below then finds that dialog already closed.
            if(current_dialog_type==D_SBER_ANNOUNCE&&(dialog_type==D_SBER_INVOICE_OK||dialog_type==D_SBER_INVOICE_ERROR)&&dialog.isShowing()){
                dialog.dismiss();
            }
            if(dialog!=null)
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }
            // showDialog overwrites current_dialog_type with the type from these extras.
            showDialog(extras);
        }
    }

    /**
     * Builds and shows the dialog for the "Type" extra and stores it in dialog. Nearly every
     * button ends in finish(), so the activity lasts as long as the one dialog it shows. In the
     * error, notice and most status dialogs, cancelable false together with
     * canceled-on-touch-outside false makes Back and outside taps do nothing, so only a button
     * closes them.
     */
    private void showDialog(Bundle extras){
        // Holds the "message" extra for the D_ERROR, D_NOTICE and D_ALARM_CANCEL cases.
        String error="";
        current_dialog_type=extras.getInt("Type",-1);
        switch (current_dialog_type){
            case D_ERROR:
                error=extras.getString("message");
                dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle(getResources().getString(R.string.error));
                dialog.setMessage(error);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog.show();
                // The error sound plays once (loop is false) after the dialog is shown.
                playSound(R.raw.error,false);
                break;
            case D_NOTICE:
                error=extras.getString("message");
                dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle(getResources().getString(R.string.info));
                dialog.setMessage(error);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog.show();
                break;
            case D_ALARM_CANCEL:
                error=extras.getString("message");
                // The error sound loops, starting before the dialog is built, until Close calls
                // stopPlayback.
                playSound(R.raw.error,true);
                dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(getResources().getString(R.string.alarm_canceled));
                dialogBuilder.setMessage(error);
                dialogBuilder.setCancelable(false);
                dialogBuilder.setNegativeButton(getResources().getString(R.string.close),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopPlayback();
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog= dialogBuilder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                break;
            case D_MESSAGE:
                String messageJson="";
                long msg_id=0;
                try {
                    // The "message" extra is URL-encoded JSON whose "msg" is the text and whose
                    // "id" is a string parsed as a long. A missing "id" throws JSONException,
                    // caught at the end of this try, and then no dialog is shown.
                    messageJson=URLDecoder.decode(extras.getString("message"), "UTF-8");
                    JSONObject msg=new JSONObject(messageJson);
                    String message=msg.optString("msg");
                    msg_id=Long.parseLong(msg.getString("id"));
                    dialog = new AlertDialog.Builder(ServiceDialogActivity.this).create();
                    dialog.setTitle(getResources().getString(R.string.message));
                    dialog.setIcon(R.drawable.ic_status);

                    LayoutInflater inflater = (LayoutInflater) getSystemService (LAYOUT_INFLATER_SERVICE);
                    if(inflater!=null) {
                        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.message, null);
                        tvMessage = layout.findViewById(R.id.messageText);
                        tvMessage.setText(message);
                        etAnswer = layout.findViewById(R.id.etMessage);
                        tvNewMessageCount = layout.findViewById(R.id.tvNewMessageCount);
                        tvSendingError = layout.findViewById(R.id.tvSendError);
                        llSendingMessage = layout.findViewById(R.id.llSendStatus);
                        bSend = layout.findViewById(R.id.bSend);
                        bSend.setOnClickListener(view -> {
                            String mText="";
                            try {
                                // The answer is URL-encoded with '+' turned into "%20". Example:
                                // "on my way" becomes "on%20my%20way". If encoding throws, mText
                                // stays empty.
                                mText = URLEncoder.encode(etAnswer.getText().toString(), "UTF-8").replace("+", "%20");
                            }catch (Exception ignored){}
                            // When the service is missing or not connected, pressing Send changes
                            // nothing on screen.
                            if(talmefenService!=null&&talmefenService.isConnected()){
                                // This timestamp is the temp id that the server's acknowledgement
                                // must echo in onServerMessage.
                                sentMessageId=System.currentTimeMillis();
                                // An accepted send locks the input and shows progress until a
                                // matching acknowledgement or the 15000 ms timeout. A rejected
                                // send shows the error row at once and leaves the input enabled.
                                if(talmefenService.sendChatMessage(sentMessageId,mText)) {
                                    tvSendingError.setVisibility(View.GONE);
                                    llSendingMessage.setVisibility(View.VISIBLE);
                                    etAnswer.setEnabled(false);
                                    bSend.setEnabled(false);
                                    handler.postDelayed(timeoutRunnable, 15000);
                                }else{
                                    tvSendingError.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        // The keyboard's Send action goes through the same path as the button.
                        etAnswer.setOnEditorActionListener((v, actionId, event) -> {
                            if(actionId==EditorInfo.IME_ACTION_SEND){
                                bSend.performClick();
                                return true;
                            }
                            return false;
                        });
                        // msg_id is reassigned above, so it is not effectively final. The listeners
                        // below therefore read this final copy.
                        final long finalMsg_id = msg_id;
                        etAnswer.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // The first keystroke marks the draft, and from then on
                                // onNewIntent keeps this dialog open.
                                isMessageAnswerChanged=true;
                                //Отправка readnotify при первом изменении
                                if (talmefenService == null) return;
                                if (!msgReadSend) {
                                    msgReadSend = talmefenService.sendMessageRead(finalMsg_id);
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                        dialog.setView(layout);
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        // Opens the main screen on the Chat fragment, after one more attempt at
                        // the read notification if it has not succeeded yet.
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.goto_chat_button), (dialogInterface, which) -> {
                            if (!msgReadSend) {
                                if (talmefenService == null) return;
                                msgReadSend = talmefenService.sendMessageRead(finalMsg_id);
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("showFragment", "Chat");
                            CommonFunctions.startActivity(ServiceDialogActivity.this, MainMaterialActivity.class, Login, Password, inKioskMode, bundle);
                            finish();
                        });
                        // Close also attempts the read notification first, so a message dismissed
                        // without a reply is still reported as read.
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialogInterface, which) -> {
                            if(!msgReadSend){
                                if(talmefenService==null) return;
                                msgReadSend=talmefenService.sendMessageRead(finalMsg_id);
                            }
                            finish();
                        });
                        dialog.show();
                        try {
                            // Plays the default notification ringtone of the device. Failures are
                            // only logged, and the dialog stays up.
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                            r.play();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Without an inflater the chat layout cannot be built, so the activity
                        // ends before any sound.
                        finish();
                        return;
                    }
                }catch (UnsupportedEncodingException ignored){ }catch (JSONException ignored) {}

                // This block also runs after decoding or JSON parsing failed, so a message that
                // could not be shown still sounds a notification.
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    r.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case D_GOTO:
                // Title, text, button label and target URL all come from the request extras.
                String title=extras.getString("title");
                String message=extras.getString("message");
                String btn_title=extras.getString("button_title");
                final String url=extras.getString("url");
                System.err.println("!!!!!");
                dialog=new AlertDialog.Builder(this).create();
                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                // Only an explicit empty "button_title" suppresses the link button. A missing
                // title (null) still adds it.
                if(btn_title==null||!btn_title.equals("")){
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, btn_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        // The URL is handed to whatever app handles ACTION_VIEW for it, and then
                        // the activity ends.
                        browserIntent.setData(Uri.parse(url));
                        startActivity(browserIntent);
                        finish();
                    }
                });}
                dialog.show();
                break;
            case D_ORDER_CANCELED:
                // The error sound plays once, before the dialog is created.
                playSound(R.raw.error,false);
                dialog = new AlertDialog.Builder(ServiceDialogActivity.this).create();
                dialog.setTitle(getResources().getString(R.string.order_cancelled));
                dialog.setMessage(getResources().getString(R.string.current_order_cancelled));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    finish();
                });
                dialog.show();
                break;
            case D_QIWI_ANNONUNCE:
                // The phone number comes from the request. Only the amount is typed by the driver,
                // into summText.
                final String qiwiPhone = extras.getString("number");
                dialog = new AlertDialog.Builder(ServiceDialogActivity.this).create();
                LayoutInflater qInflater = dialog.getLayoutInflater();
                final View qiwiLayout = qInflater.inflate(R.layout.qiwi_number, null, false);
                EditText etSumm = qiwiLayout.findViewById(R.id.summText);
                String qiwi_note = getResources().getString(R.string.bill_will_be_issued_to_qiwi) + " " + qiwiPhone + ".\n" + getResources().getString(R.string.input_amount);
                TextView textView = qiwiLayout.findViewById(R.id.qiwiText);
                textView.setText(qiwi_note);
                textView=qiwiLayout.findViewById(R.id.accuracy);
                textView.setText(getResources().getString(R.string.rub));
                textView=qiwiLayout.findViewById(R.id.note);
                textView.setText(getResources().getString(R.string.qiwi_note));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.get_bill), (dialogInterface, which) -> {
                    // Hides the keyboard before either outcome, because the form is about to
                    // close.
                    CommonFunctions.hideSoftKeyboard(dialog.getContext(),etSumm);
                    // Without a connected service, an error dialog is shown, and its Close
                    // finishes the activity.
                    if(talmefenService==null||!talmefenService.isConnected()){
                        new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getResources().getString(R.string.error))
                                .setMessage(getResources().getString(R.string.no_server_connection))
                                .setNegativeButton(getResources().getString(R.string.close), (errorDialog, errorWhich) -> finish())
                                .show();
                    }else {
                        try {
                            // The command is "create_qiwi_invoice", the URL-encoded number and the
                            // amount exactly as typed. Encoding turns any space in the number into
                            // '+', so the number stays a single space-separated token. The amount
                            // is not checked here.
                            String qiwi_pay_command = "create_qiwi_invoice " + URLEncoder.encode(qiwiPhone, "UTF-8") + " " + etSumm.getText().toString();
                            talmefenService.sendMessage(qiwi_pay_command);
                            dialogInterface.dismiss();
                            finish();
                        }catch (UnsupportedEncodingException e){
                            e.printStackTrace();
                        }
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), (dialogInterface, which) -> {
                    dialog.dismiss();
                    finish();
                });
                dialog.setTitle(getResources().getString(R.string.recharge_balance_via_qiwi));
                dialog.setView(qiwiLayout);
                dialog.setCancelable(false);
                dialog.show();
                break;
            case D_SBER_ANNOUNCE:
                // "requisites" fills note1. The "currency" code is shown through its localized
                // name.
                String requisites = extras.getString("requisites");
                String currency = extras.getString("currency");
                currency=CommonFunctions.getCurrencyLocalized(this,currency);
                dialog = new AlertDialog.Builder(ServiceDialogActivity.this).create();
                LayoutInflater sInflater = dialog.getLayoutInflater();
                final View sberLayout = sInflater.inflate(R.layout.sberbank_payment, null, false);
                TextInputEditText etInvoiceSumm=sberLayout.findViewById(R.id.summText);
                TextView tvCurrency = sberLayout.findViewById(R.id.tvCurrency);
                tvCurrency.setText(currency);
                textView = sberLayout.findViewById(R.id.note1);
                textView.setText(requisites);
                sberLayout.findViewById(R.id.info_link).setOnClickListener(v -> {
                    ArrayList<String> servers=CommonFunctions.LoadIPFromSPrefs(sPref);
                    if(servers.size()>0) {
                        String address=servers.get(0).contains(":")?"":":8070";

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse("http://"+servers.get(0)+address+"/sberbank_desc.html"));
                        startActivity(browserIntent);
                    }
                });
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.continue1), (dialogInterface, which) -> {
                    if(talmefenService==null||!talmefenService.isConnected()){
                        new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getResources().getString(R.string.error))
                                .setMessage(getResources().getString(R.string.no_server_connection))
                                .setNegativeButton(getResources().getString(R.string.close), (errorDialog, errorWhich) -> finish())
                                .show();
                    }else {
                        // Keyboard hiding happens only on the connected path here, unlike the Qiwi
                        // form.
                        CommonFunctions.hideSoftKeyboard(dialog.getContext(),etInvoiceSumm);
                        // getText of TextInputEditText may return null, and then no command is
                        // sent. Either way the activity finishes.
                        if(etInvoiceSumm.getText()!=null){
                            // The command is "create_sberbank_invoice" followed by the typed
                            // amount, unvalidated.
                            String sberbank_invoice_command = "create_sberbank_invoice " + etInvoiceSumm.getText().toString();
                            talmefenService.sendMessage(sberbank_invoice_command);
                        }
                        finish();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), (dialogInterface, which) -> finish());
                dialog.setTitle(getResources().getString(R.string.recharge_balance_via_sberbank));
                dialog.setView(sberLayout);
                dialog.setCancelable(false);
                dialog.show();
                break;
            case D_QIWI_DISABLED:
                dialog=new AlertDialog.Builder(this).create();
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setTitle(getResources().getString(R.string.recharge_balance_via_qiwi));
                dialog.setMessage(getResources().getString(R.string.recharge_balance_via_qiwi_not_available));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog.show();
                break;
            case D_SBER_DISABLED:
                dialog=new AlertDialog.Builder(this).create();
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setTitle(getResources().getString(R.string.recharge_balance_via_sberbank));
                dialog.setMessage(getResources().getString(R.string.recharge_balance_via_sberbank_not_available));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                // Close only finishes. The dialog closes with the activity.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialogInterface, which) -> finish());
                dialog.show();
                break;
            case D_ERROR_NO_BT_ADAPTER:
                dialog=new AlertDialog.Builder(this).create();
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setTitle(getResources().getString(R.string.error));
                dialog.setMessage(getResources().getString(R.string.no_bluetooth_adapter));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    finish();
                });
                dialog.show();
                break;
            case D_ERROR_BT_DISABLED:
                dialog=new AlertDialog.Builder(this).create();
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setTitle(getResources().getString(R.string.error));
                dialog.setMessage(getResources().getString(R.string.bluetooth_disabled));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.turn_on_bluetooth), (dialogInterface, which) -> {
                    Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // From Android 12 (API S), a request to enable Bluetooth needs the
                    // BLUETOOTH_CONNECT permission. If it is missing, this press only asks for the
                    // permission and does not open the enable screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 0);
                    } else {
                        this.startActivity(turnOn);
                    }
                    finish();
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog.show();
                break;
            case D_ERROR_GPS_ABSENT:
                dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle(R.string.no_gps);
                dialog.setMessage(getResources().getString(R.string.no_gps_str));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                // cancel() closes the dialog, and finish() ends the activity.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialogInterface, id) -> {
                    dialogInterface.cancel();
                    finish();
                });
                dialog.show();
                break;
            case D_ERROR_GPS_DISABLED:
                dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle(R.string.no_gps);
                dialog.setMessage(getResources().getString(R.string.gps_msg3));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes2), (dialogInterface, id) -> {
                    // Opens the system location settings screen so the driver can turn location
                    // on.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    finish();
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no2), (dialogInterface, id) -> {
                    dialogInterface.cancel();
                    finish();
                });
                dialog.show();
                break;
            case D_ERROR_FAKE_GPS:
                dialog = new AlertDialog.Builder(ServiceDialogActivity.this).create();
                dialog.setMessage(getResources().getString(R.string.fake_gps_str));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialogInterface, id) -> {
                    dialogInterface.dismiss();
                    finish();
                });
                dialog.show();
                break;
            case D_RIDE_WITHOUT_BOARDING:
                // The reminder sound loops. The dismiss listener set below stops it however the
                // dialog closes.
                playSound(R.raw.notify12,true);
                dialog = new AlertDialog.Builder(ServiceDialogActivity.this).create();
                dialog.setMessage(getResources().getString(R.string.you_forgot_press) + " \"" + getResources().getString(R.string.boarding) + "\"!");
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.boarding), (dialogInterface, id) -> {
                    // The dialog and activity are closed before doBoarding runs, with false as the
                    // second argument. Without a service, the press only starts a rebind.
                    if (talmefenService != null) {
                        dialogInterface.dismiss();
                        finish();
                        talmefenService.doBoarding(talmefenService.getCurrentOrder(),false);
                    } else
                        bindService(serviceIntent, sConn, BIND_AUTO_CREATE);
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), (dialogInterface, id) -> {
                    dialogInterface.dismiss();
                    finish();
                });
                dialog.setOnDismissListener(dialogInterface -> stopPlayback());
                dialog.show();
                break;
            case D_BOARDING_CONFIRM:
                dialog = new AlertDialog.Builder(ServiceDialogActivity.this).create();
                dialog.setTitle(getResources().getString(R.string.confirm));
                dialog.setMessage(getResources().getString(R.string.lets_go));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes), (dialogInterface, id) -> {
                    dialogInterface.dismiss();
                    if (talmefenService != null)
                        talmefenService.doBoarding(talmefenService.getCurrentOrder(),true);
                    finish();
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), (dialogInterface, id) -> {
                    dialogInterface.dismiss();
                    finish();
                });
                dialog.show();
                break;
            case D_UPDATE_CONFIRM:
                // Both version values arrive as strings and are shown exactly as sent.
                String version_new = extras.getString("ver");
                String version_installed = extras.getString("versionCode");
                dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.new_version_found)).setMessage(getString(R.string.current_version) + ": " + version_installed +
                        "\n" + getString(R.string.new_version) + ": " + version_new).setCancelable(false).setPositiveButton(getString(R.string.update), (dialogInterface, i) -> {
                    Intent intent = new Intent(getBaseContext(), UpdateService.class);
                    // From Android 8 (API O), the updater is started with startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(intent);
                    else
                        startService(intent);
                    dialogInterface.dismiss();
                    finish();
                }).setNeutralButton(getString(R.string.cancel), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    finish();
                }).create();
                dialog.show();
                break;
            case D_REQUEST_OVERLAY_PERMISSION:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.permissions_missing_title)
                        .setMessage(R.string.overlay_windows_permission_request)
                        .setCancelable(false)
                        .setNegativeButton(R.string.no,(dialogInterface, i) -> finish())
                        .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                            // The Yes button hands the permission request to ExternalTaxometer and
                            // then ends the activity.
                            ExternalTaxometer.requestPermission(this);
                            finish();
                        })
                        .setNeutralButton(R.string.do_not_ask, (dialogInterface, i) -> {
                            // "Do not ask" stores false under external_taxometer_ask_permission
                            // and then ends the activity.
                            SharedPreferences.Editor edit = sPref.edit();
                            edit.putBoolean("external_taxometer_ask_permission",false);
                            edit.apply();
                            finish();
                        }).create();
                dialog.show();
                break;
            case D_SHIFTS_VARIANTS:
                // The "json" extra is a URL-encoded array of groups, each with id, title and a
                // "shifts" array.
                String shifts_str=extras.getString("json");
                TAUnit taUnit=null;
                // Every parsed shift is bound to the first unit, or to null when there are no
                // units or no bound service.
                ArrayList<TAUnit> units=talmefenService!=null?talmefenService.getUnits():new ArrayList<>();
                if(units.size()>0)
                    taUnit=units.get(0);
                try {
                    ArrayList<TAShiftGroup> shiftGroupList=new ArrayList<>();
                    JSONArray shifts_json=new JSONArray(URLDecoder.decode(shifts_str, "UTF-8"));
                    for(int i=0;i<shifts_json.length();i++){
                        JSONObject shift_group_json=shifts_json.getJSONObject(i);
                        // Groups and shifts without "id" are skipped. In a kept entry, any other
                        // missing field throws JSONException, which abandons the whole list, and
                        // then no dialog is shown.
                        if(shift_group_json.has("id")){
                            TAShiftGroup shiftGroup=new TAShiftGroup();
                            shiftGroup.id=shift_group_json.getLong("id");
                            shiftGroup.title=shift_group_json.getString("title");
                            JSONArray jsonShifts=shift_group_json.getJSONArray("shifts");
                            for(int j=0;j<jsonShifts.length();j++) {
                                JSONObject shift_json = jsonShifts.getJSONObject(j);
                                if(shift_json.has("id")){
                                    // Each shift gets the base context and the unit chosen above.
                                    TAShift taShift=new TAShift(getBaseContext(),taUnit);
                                    taShift.id=shift_json.getLong("id");
                                    taShift.title=shift_json.getString("title");
                                    taShift.display_title_for_driver=shift_json.getInt("display_title_for_driver");
                                    taShift.type=shift_json.getInt("shift_type");
                                    // Numeric fields are read as double and narrowed to float.
                                    taShift.shift_hours=(float)shift_json.getDouble("shift_hours");
                                    taShift.shift_price=(float)shift_json.getDouble("shift_price");
                                    taShift.price_fix=(float)shift_json.getDouble("shift_price_fix");
                                    taShift.price_percent=(float)shift_json.getDouble("shift_price_percent");
                                    shiftGroup.shifts.add(taShift);
                                }
                            }
                            shiftGroupList.add(shiftGroup);
                        }
                    }
                    shiftGroups=shiftGroupList;
                    // Zero groups shows a message whose dismissal finishes the activity. Exactly
                    // one group skips the group list and opens its shifts directly. Two or more
                    // show a list first.
                    if(shiftGroups.size()==0) {
                        dialog=new AlertDialog.Builder(this).setMessage(R.string.no_shifts_available).setPositiveButton(R.string.close, null).create();
                        dialog.setOnDismissListener(dialogInterface -> finish());
                        dialog.show();
                    }else if(shiftGroups.size()==1){
                        selectShiftVariant(0);
                    }else {
                        dialog = new AlertDialog.Builder(this).create();
                        View dialogLayout = dialog.getLayoutInflater().inflate(R.layout.units_list, null);
                        dialog.setView(dialogLayout);
                        dialog.setCancelable(true);
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialogInterface, which) -> {
                            try {
                                dialogInterface.dismiss();
                                finish();
                            } catch (Exception ignored) {
                            }
                        });
                        ListView unitsListView = dialogLayout.findViewById(R.id.unitsListView);
                        // The adapter fills unit_row with each group's toString(), in the same
                        // order as shiftGroups.
                        @SuppressLint("ResourceType") ArrayAdapter<TAShiftGroup> aa = new ArrayAdapter<>(this, R.layout.unit_row, shiftGroups.toArray(new TAShiftGroup[]{}));
                        unitsListView.setAdapter(aa);
                        // The clicked position is a valid index into shiftGroups because the
                        // adapter was built from that same list.
                        unitsListView.setOnItemClickListener((parent, view, position, id) -> {
                            try {
                                dialog.dismiss();
                                selectShiftVariant(position);
                            } catch (Exception ignored) {}
                        });
                        dialog.show();
                    }
                }catch (JSONException | UnsupportedEncodingException se){
                }
                break;
            case D_CONFIRM_BUY_SHIFT:
                // A missing "id" reads as 0. The "code" selects one of five confirmation texts.
                int shift_id=extras.getInt("id");
                int code=extras.getInt("code");
                String shift_text="";
                switch (code){
                    case 1:
                        shift_text=getString(R.string.shift_confirm_1);
                        break;
                    case 2:
                        shift_text=getString(R.string.shift_confirm_2);
                        break;
                    case 3:
                        shift_text=getString(R.string.shift_confirm_3);
                        break;
                    case 4:
                        shift_text=getString(R.string.shift_confirm_4);
                        break;
                    case 5:
                        shift_text=getString(R.string.shift_confirm_5);
                        break;
                    // Any code outside 1..5 ends the activity without showing anything.
                    default:
                        finish();
                        return;
                }
                dialog=new AlertDialog.Builder(this).create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.no), (dialogInterface, which) -> finish());
                dialog.setMessage(shift_text);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), (dialogInterface, which) -> {
                    if (talmefenService != null) {
                        dialog.dismiss();
                        finish();
                        // The purchase request is the plain text "buy_shift <id> 1". The activity
                        // closes first. Without a service the press only rebinds.
                        talmefenService.sendMessage("buy_shift "+shift_id+" 1");
                    } else
                        bindService(serviceIntent, sConn, BIND_AUTO_CREATE);
                });

                dialog.show();
                break;
            case D_SBER_INVOICE_OK:
                String redirect_url=extras.getString("url");
                String invoiceSumm=extras.getString("total");
                currency=extras.getString("currency");
                // Without a currency extra no dialog is built.
                if(currency==null) return;
                String currencyLocalized=CommonFunctions.getCurrencyLocalized(this,currency);
                dialog=new AlertDialog.Builder(this).create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.sberbank_invoice_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(redirect_url));
                        startActivity(browserIntent);
                        finish();
                    }
                });

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog.setTitle(getResources().getString(R.string.sberbank_invoice_title));
                // "RUR" selects the ruble message. Any other code uses the non-ruble text with the
                // localized currency name.
                if(currency.equals("RUR")){
                    dialog.setMessage(getString(R.string.sberbank_invoice_message,invoiceSumm,currencyLocalized));
                }else
                    dialog.setMessage(getString(R.string.sberbank_invoice_message_non_ruble,invoiceSumm,currencyLocalized));
                dialog.show();
                break;
            case D_SBER_INVOICE_ERROR:
                int errorType=extras.getInt("error");
                int errorCode=extras.getInt("code");
                dialog=new AlertDialog.Builder(this).create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog.setTitle(getResources().getString(R.string.sberbank_invoice_title));
                // An "error" equal to SBER_INVOICE_ERROR_CONFIG shows the configuration message.
                // Anything else shows the generic message with the code.
                if(errorType==SBER_INVOICE_ERROR_CONFIG){
                    dialog.setMessage(getString(R.string.sberbank_invoice_error_config));
                }else
                    dialog.setMessage(getString(R.string.sberbank_invoice_error_other,errorCode));
                dialog.show();
                break;
            case D_CLIENTS_APP_SHARE:
                // The two allow flags enable the QR code and the messenger buttons only when equal
                // to 1. Any other value, including a missing extra (0), hides them.
                int clientsapp_share_allow_qrcode=extras.getInt("clientsapp_share_allow_qrcode");
                int clientsapp_share_allow_messages=extras.getInt("clientsapp_share_allow_messages");
                long order_id=extras.getLong("order_id");
                String clientsapp_share_phone=extras.getString("phone");
                String clientsapp_share_text=extras.getString("clientsapp_share_text");
                String clientsapp_share_link=extras.getString("clientsapp_share_link");
                String clientsapp_auto_share_sound=extras.getString("clientsapp_auto_share_sound");
                int clientsapp_auto_share_close_seconds=extras.getInt("clientsapp_auto_share_close_seconds");
                dialog = new AlertDialog.Builder(ServiceDialogActivity.this).create();
                View clientsapp_share_layout = dialog.getLayoutInflater().inflate(R.layout.clientsapp_share_dialog, null, false);
                dialog.setView(clientsapp_share_layout);
                dialog.setTitle("Поделиться ссылкой");
                dialog.setMessage("\n"+clientsapp_share_text+"\n"+clientsapp_share_link);
                dialog.setCancelable(true);
                ImageView iv= clientsapp_share_layout.findViewById(R.id.clientsapp_share_qrcode);
                if(iv!=null){
                    if(clientsapp_share_allow_qrcode==1) {
                        try {
                            // Encodes the share link as a 150x150 QR bitmap. If encoding fails,
                            // the error is logged and the view is still made visible.
                            iv.setImageBitmap(QRCode.from(clientsapp_share_link).withSize(150, 150).bitmap());
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        iv.setVisibility(View.VISIBLE);
                    }else
                        iv.setVisibility(View.GONE);
                }
                LinearLayout ll= clientsapp_share_layout.findViewById(R.id.messagesBtns_layout);
                if(clientsapp_share_allow_messages==1){
                    ll.setVisibility(View.VISIBLE);
                    ImageView whatsappBtn= clientsapp_share_layout.findViewById(R.id.ic_whatsapp);
                    whatsappBtn.setOnClickListener(view -> {
                        try {
                                // Opens a WhatsApp chat with the phone number and the share text
                                // plus link. If nothing handles the link, a toast appears and the
                                // dialog stays open.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("whatsapp://send?phone=%s&text=%s", clientsapp_share_phone, clientsapp_share_text+"\n"+clientsapp_share_link))));
                                dialog.dismiss();
                                finish();
                            } catch (ActivityNotFoundException e) {
                                if(getApplicationContext()!=null)Toast.makeText(ServiceDialogActivity.this, R.string.whatsapp_did_not_installed, Toast.LENGTH_LONG).show();
                            }

                    });
                    ImageView smsBtn= clientsapp_share_layout.findViewById(R.id.ic_sms);
                    smsBtn.setOnClickListener(view -> {
                        // The smsto: URI addresses the message, and "sms_body" pre-fills the same
                        // text and link.
                        Uri uri = Uri.parse( "smsto:"+clientsapp_share_phone);
                        Intent intent = new Intent(Intent.ACTION_SENDTO, uri );
                        intent.putExtra( "sms_body", clientsapp_share_text+"\n"+clientsapp_share_link);
                        startActivity(intent);
                        dialog.dismiss();
                        finish();
                    });

                }else
                    ll.setVisibility(View.GONE);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), (dialogInterface, which) -> {
                    try {
                        dialogInterface.dismiss();
                        finish();
                    } catch (Exception ignored){}
                });
                dialog.show();
                // The auto-share sound plays only the first time this order is shown. Example:
                // order 42 plays the sound, the preference then stores 42, and a second request
                // for order 42 stays silent. The id is written after every display, whether or not
                // a sound played.
                if(sPref.getLong("last_app_share_order_id",0)!=order_id)
                    if(talmefenService!=null)
                        if(talmefenService.soundNotifyThread!=null)
                            talmefenService.soundNotifyThread.clientsappAutoShareSound(clientsapp_auto_share_sound);
                SharedPreferences.Editor editor=sPref.edit();
                editor.putLong("last_app_share_order_id",order_id);
                editor.apply();
                break;
            case D_CONNECT_FRIEND_VARIANTS:
                // The "json" extra is a URL-encoded array of groups. Each kept group needs every
                // field read below; any missing one abandons the whole list without a dialog.
                String connect_friend_str=extras.getString("json");
                try {
                    ArrayList<TAConnectFriendGroup> friendGroupList=new ArrayList<>();
                    JSONArray connect_friend_json=new JSONArray(URLDecoder.decode(connect_friend_str, "UTF-8"));
                    for(int i=0;i<connect_friend_json.length();i++){
                        JSONObject connect_friend_group_json=connect_friend_json.getJSONObject(i);
                        if(connect_friend_group_json.has("id")){
                            TAConnectFriendGroup connectFriendGroup=new TAConnectFriendGroup();
                            connectFriendGroup.id=connect_friend_group_json.getLong("id");
                            connectFriendGroup.title=connect_friend_group_json.getString("title");
                            connectFriendGroup.unique_id=connect_friend_group_json.getString("unique_id");
                            connectFriendGroup.partner_driver_profit=(float)connect_friend_group_json.getDouble("partner_driver_profit");
                            connectFriendGroup.new_driver_bonus=(float)connect_friend_group_json.getDouble("new_driver_bonus");
                            connectFriendGroup.new_driver_orders_count=connect_friend_group_json.getInt("new_driver_orders_count");
                            connectFriendGroup.currencyStr=connect_friend_group_json.getString("currency");
                            friendGroupList.add(connectFriendGroup);
                        }
                    }
                    connectFriendGroups=friendGroupList;
                    // Same rule as for shifts: zero groups shows a message, one opens its details
                    // directly, and more show a list first.
                    if(connectFriendGroups.size()==0) {
                        dialog=new AlertDialog.Builder(this).setMessage(R.string.connect_friend_program_is_not_available).setPositiveButton(R.string.close, null).create();
                        dialog.setOnDismissListener(dialogInterface -> finish());
                        dialog.show();
                    }else if(connectFriendGroups.size()==1){
                        showConnectFriendVariant(0);
                    }else {
                        dialog = new AlertDialog.Builder(this).create();
                        View dialogLayout = dialog.getLayoutInflater().inflate(R.layout.units_list, null);
                        dialog.setView(dialogLayout);
                        dialog.setCancelable(true);
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialogInterface, which) -> {
                            try {
                                dialogInterface.dismiss();
                                finish();
                            } catch (Exception ignored) {
                            }
                        });
                        ListView unitsListView = dialogLayout.findViewById(R.id.unitsListView);
                        @SuppressLint({"ResourceType", "SetTextI18n"}) ArrayAdapter<TAConnectFriendGroup> aa = new ArrayAdapter<>(this, R.layout.unit_row, connectFriendGroups.toArray(new TAConnectFriendGroup[]{}));
                        unitsListView.setAdapter(aa);
                        // Positions index connectFriendGroups, which built the adapter in the same
                        // order. Failures are only logged.
                        unitsListView.setOnItemClickListener((parent, view, position, id) -> {
                            try {
                                dialog.dismiss();
                                showConnectFriendVariant(position);
                            } catch (Exception e) {
                                Log.d("TADRIVER", "Exception!!!");
                            }
                        });
                        dialog.show();
                    }
                }catch (JSONException | UnsupportedEncodingException se){
                }
                break;
        }
    }

    /**
     * Shows the shifts of group i from shiftGroups, and then a confirmation for the one picked. i
     * must be a valid index into shiftGroups.
     */
    public void selectShiftVariant(int i){
        // A group with no shifts shows a message instead, and its dismissal ends the activity.
        if(shiftGroups.get(i).shifts.size()==0) {
            dialog=new AlertDialog.Builder(this).setMessage(R.string.no_shifts_available).setPositiveButton(R.string.close, null).create();
            dialog.setOnDismissListener(dialogInterface -> finish());
            dialog.show();
            return;
        }
        dialog = new AlertDialog.Builder(this).create();
        View dialogLayout = dialog.getLayoutInflater().inflate(R.layout.units_list, null);
        dialog.setView(dialogLayout);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // The title is the group's toString() followed by ':'.
        dialog.setTitle(shiftGroups.get(i)+":");
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialogInterface, which) -> {
            try {
                dialogInterface.dismiss();
                finish();
            } catch (Exception ignored) {
            }
        });
        // Closing the list by Back or Close ends the activity, unless a shift was just picked and
        // the flag was set.
        dialog.setOnDismissListener(dialogInterface -> {
            if(!isShiftVariantsCanBeClosed)
                finish();
        });
        ListView shiftsListView = dialogLayout.findViewById(R.id.unitsListView);
        @SuppressLint("ResourceType") ShiftsAdapter aa = new ShiftsAdapter(this, shiftGroups.get(i).shifts);
        shiftsListView.setAdapter(aa);
        // Picking a shift swaps the list for a confirmation showing the shift text and price.
        shiftsListView.setOnItemClickListener((parent, view, position, id) -> {
            try {
                isShiftVariantsCanBeClosed=true;
                dialog.dismiss();
            } catch (Exception ignored) {}
            TAShift shift=shiftGroups.get(i).shifts.get(position);
            dialog = new AlertDialog.Builder(ServiceDialogActivity.this).create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(getResources().getString(R.string.confirm));
            dialog.setMessage(shift.toString()+"\n"+shift.getPriceStr());
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes), (dialogInterface, which) -> {
                if(talmefenService==null||!talmefenService.isConnected()){
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getResources().getString(R.string.error))
                            .setMessage(getResources().getString(R.string.no_server_connection))
                            .setNegativeButton(getResources().getString(R.string.close), (errorDialog, errorWhich) -> finish())
                            .show();
                }else {
                    // buyShift receives the parsed shift object, unlike the "buy_shift" text
                    // command in D_CONFIRM_BUY_SHIFT.
                    talmefenService.buyShift(shift);
                    finish();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialogInterface, which) -> {
                try {
                    dialogInterface.dismiss();
                } catch (Exception ignored) {}
            });
            // The confirmation's dismiss listener finishes the activity, so Close on it ends the
            // activity too. It does not return to the list.
            dialog.setOnDismissListener(dialogInterface -> finish());
            dialog.show();
        });
        dialog.show();
    }

    /**
     * Shows the invitation details for connectFriendGroups at pos: explanatory notes, the personal
     * registration link, and a share button.
     */
    public void showConnectFriendVariant(int pos){
        dialog = new AlertDialog.Builder(this).create();
        View dialogLayout = dialog.getLayoutInflater().inflate(R.layout.connect_friend_layout, null);
        dialog.setView(dialogLayout);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(connectFriendGroups.get(pos).toString());
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialogInterface, which) -> {
            try {
                dialogInterface.dismiss();
                finish();
            } catch (Exception ignored) {
            }
        });
        TextView note = dialogLayout.findViewById(R.id.note);
        // A positive partner profit selects note "a"; zero or less selects note "b".
        if(connectFriendGroups.get(pos).partner_driver_profit>0){
            note.setText(getString(R.string.connect_friend_note_a));
        }else
            note.setText(getString(R.string.connect_friend_note_b));
        // The link is the registration server setting, or the built-in default, followed by
        // unique_id, "/d", the driver id and "/". Example: unique_id "abc" and driver_id 17 give
        // <server>abc/d17/. The setting must end with '/' because none is inserted.
        String partner_link=sPref.getString(REGISTRATION_SERVER,"https://drivers.cabservice.example/registration/")+connectFriendGroups.get(pos).unique_id+"/d"+TalmefenService.driver_id+"/";
        TextView partner_url = dialogLayout.findViewById(R.id.partner_url);
        partner_url.setText(partner_link);
        partner_url.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(partner_link));
                startActivity(intent);
            }
        });
        TextView note1 = dialogLayout.findViewById(R.id.note1);
        if(connectFriendGroups.get(pos).new_driver_bonus>0){
            // Amount formatting: "%.02f" gives two decimals, '.' becomes ',', and a trailing ",00"
            // is dropped. Example: 500.0 becomes "500.00", then "500,00", then "500". 12.5 becomes
            // "12,50" and stays that way.
            note1.setText(getString(R.string.connect_friend_note_1,String.format("%.02f",connectFriendGroups.get(pos).new_driver_bonus).replace(".",",").replace(",00",""),getString(CommonFunctions.getCurrencySymbolIdForCode(connectFriendGroups.get(pos).currencyStr))));
        }else
            note1.setVisibility(View.GONE);

        TextView note2 = dialogLayout.findViewById(R.id.note2);
        if(connectFriendGroups.get(pos).partner_driver_profit>0){
            // The first format argument is the orders count, the second the formatted profit, the
            // third the currency symbol.
            note2.setText(getString(R.string.connect_friend_note_2,connectFriendGroups.get(pos).new_driver_orders_count,String.format("%.02f",connectFriendGroups.get(pos).partner_driver_profit).replace(".",",").replace(",00",""),getString(CommonFunctions.getCurrencySymbolIdForCode(connectFriendGroups.get(pos).currencyStr))));
        }else
            note2.setVisibility(View.GONE);


        TextView share_link = dialogLayout.findViewById(R.id.share_link);
        share_link.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Shares plain text in the form "<group>: <link>" through the system chooser for
                // ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT , connectFriendGroups.get(pos).toString()+": "+partner_link);
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
            }
        });

        dialog.show();
    }

    /**
     * Unbinding here pairs with the bind in onStart. When the activity comes back,
     * onServiceConnected runs again; the dialog still on screen stays, and only a closed one is
     * rebuilt from the launch extras.
     */
    @Override
    protected void onStop() {
        // When the activity stops, release the media player resources because we won't
        // be playing any more sounds.
        releaseMediaPlayer();
        // The callback is removed before unbinding. Clearing the reference makes onStart bind
        // again on return.
        if(talmefenService!=null) {
            talmefenService.removeCallback(ACTIVITY_ID);
            unbindService(sConn);
            talmefenService = null;
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only MSG_MESSAGE_ACK is handled here, and only while a chat message dialog is open. The
     * value is a space-separated string whose second token is URL-encoded JSON carrying temp_id.
     */
    @Override
    public void onServerMessage(int type, Object value) {
        if(current_dialog_type==D_MESSAGE&&type==ConnectionThread.MSG_MESSAGE_ACK){
            // Example value: a command token, a space, then URL-encoded JSON such as
            // {"temp_id":"1700000000000"}. Only the second token is decoded.
            String[] cmds=((String)value).split(" ");
            if(cmds.length>1) {
                try {
                    String msgJson = URLDecoder.decode(cmds[1], "UTF-8");
                    JSONObject msg=new JSONObject(msgJson);
                    // A missing temp_id yields an empty string, whose parse throws
                    // NumberFormatException, caught below.
                    long temp_id=Long.parseLong(msg.optString("temp_id"));
                    // A matching acknowledgement cancels the pending timeout and closes the dialog
                    // and activity. Acknowledgements for other ids are ignored.
                    if(temp_id==sentMessageId){
                        //reset sending data
                        handler.removeCallbacks(timeoutRunnable);
                        dialog.dismiss();
                        finish();
                    }
                } catch (UnsupportedEncodingException | JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops and resets only while a sound plays. The catch covers a player whose state makes
     * isPlaying throw. release() runs in every case.
     */
    private void releaseMediaPlayer() {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        }catch (IllegalStateException ignored){}
        mediaPlayer.release();
    }

    /**
     * Creates the shared player. The completion listener clears sound_playing only for non-looping
     * sounds, since a looping sound never completes. The error listener returns false, so after an
     * error the player also reports completion.
     */
    private void initializeMediaPlayer(){
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(mp -> {
            if (!mp.isLooping())
                sound_playing = 0;
        });
        mediaPlayer.setOnErrorListener(((mediaPlayer, what, extra) -> {
            Log.d("TADRIVER","Service dialog activity media player error: "+what+" extra:"+extra);
            return false;
        }));
    }

    /**
     * Only stops playback. playSound resets the player before the next sound. A player already
     * released in onStop makes isPlaying throw, which is caught.
     */
    private void stopPlayback(){
        try {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
        }catch (IllegalStateException e){ }
    }

    private void playSound(int id, boolean loop){
        try {
            // After onStop has released the player, reset throws IllegalStateException. The catch
            // then builds a fresh player, so sounds still play after the activity returns.
            mediaPlayer.reset();
        }catch (IllegalStateException ignored){
            mediaPlayer.release();
            initializeMediaPlayer();
        }
        // Raw resources sit inside the APK, so the player needs the descriptor's offset and
        // length. Without a descriptor no sound plays.
        AssetFileDescriptor afd=getResources().openRawResourceFd(id);
        if(afd==null)return;
        try {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor is closed once the data source is set. prepare() blocks until the
            // sound is ready, and looping is switched on only after start().
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setLooping(loop);
            // Recorded only after a successful start. An IOException is logged and leaves
            // sound_playing unchanged.
            sound_playing =id;
        }catch (IOException e){ e.printStackTrace(); }
    }

    @Override
    public void onBackPressed(){
        // Back on the activity itself ends it, with the same transition as every other finish().
        finish();
    }

    @Override
    public void onServerStatusChanged(TalmefenService.ServiceConnectionStatus status) {

    }
}
