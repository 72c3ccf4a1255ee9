/*
 * Shows an incoming chat message as a non-cancelable dialog over a transparent themed activity and
 * plays the notification sound. onCreate picks the day or night theme, keeps the login, password
 * and kiosk flag from the intent, and builds the dialog. A later intent to the existing instance
 * replaces the text and message id. The chat button opens the main screen on the chat fragment.
 * The close button starts SendMsgAckService for a non-zero message id.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class StandaloneMessageActivity extends AppCompatActivity {

    /**
     * Loaded once in onCreate and forwarded to the acknowledgement service.
     */
    private ArrayList<String> IP;
    private AlertDialog dialog;
    private String Login;
    private String Password;
    /**
     * onNewIntent overwrites this, so closing acknowledges only the latest message. 0 means there
     * is nothing to acknowledge.
     */
    long msg_id;

    boolean inKioskMode = false;

    @Override
    protected void
    onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sPref = getSharedPreferences("TADRIVER", MODE_PRIVATE);
        IP = CommonFunctions.LoadIPFromSPrefs(sPref);
        int color_schema = sPref.getInt(MainMaterialActivity.COLOR_SCHEME, MainMaterialActivity.SCHEME_NIGHT);
        // setTheme runs before the dialog is built so the dialog takes the chosen style. Without a
        // saved scheme, night is used.
        if (color_schema == MainMaterialActivity.SCHEME_DAY) // main
            setTheme(R.style.TransparentDialogDay);
        else
            setTheme(R.style.TransparentDialogNight);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Login = extras.getString("Login");
            Password = extras.getString("Password");
            inKioskMode = extras.getBoolean("inKioskMode");
            showDialog(extras);
        } else {
            // Without extras there is nothing to show, so the activity closes at once.
            finish();
        }
    }

    @Override
    protected void
    onNewIntent(Intent intent) {
        // Called when an intent reaches the existing instance. The open dialog is reused with the
        // new text instead of a second one being created.
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String message = extras.getString("message");
            msg_id = extras.getLong("id");
            if (dialog != null)
                dialog.setMessage(message);
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void
    showDialog(Bundle extras) {
        String message = extras.getString("message");
        msg_id = extras.getLong("id");

        dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getResources().getString(R.string.message));
        dialog.setIcon(R.drawable.ic_status);
        dialog.setMessage(message);
        // Neither back nor an outside touch dismisses the dialog, so it ends only through one of
        // the two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.goto_chat_button), (dialog, which) -> {
            Bundle bundle = new Bundle();
            bundle.putString("showFragment", "Chat");
            CommonFunctions.startActivity(StandaloneMessageActivity.this, MainMaterialActivity.class, Login, Password, inKioskMode, bundle);
            finish();
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialog, which) -> {
            if (msg_id != 0) {
                Intent intent = new Intent(StandaloneMessageActivity.this, SendMsgAckService.class);
                intent.putExtra("Login", Login);
                intent.putExtra("Password", Password);
                // Entries are renumbered from ip1 and empty ones skipped, so ["a","","b"] gives
                // extras ip1=a and ip2=b.
                int count = 0;
                for (int i = 0; i < IP.size(); i++) {
                    if (!IP.get(i).equals("")) {
                        count++;
                        intent.putExtra("ip" + count, IP.get(i));
                    }
                }
                intent.putExtra("id", msg_id);
                Log.d("TADRIVER", "start msg_ack_service");
                startService(intent);
            }
            finish();
        });
        dialog.show();
        // The dialog is already shown, so a sound failure is only logged.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
