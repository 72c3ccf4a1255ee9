/*
 * Holds one phone number and opens the dialer through a tel: URI with ACTION_DIAL, so the number
 * is only prefilled and the user still places the call.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the dialer with a phone number.
 */
class CallPhone {
    private final String phone;

    CallPhone(String phone) {
        this.phone = phone;
    }

    void call(Context context) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }
}
