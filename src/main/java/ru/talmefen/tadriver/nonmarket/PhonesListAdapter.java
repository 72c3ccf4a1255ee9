package ru.talmefen.tadriver.nonmarket;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * The dispatcher numbers of CommonFunctions.callOperator: a tap on a row dials the number, the
 * Viber button (shown when Viber is installed) calls it through Viber.
 */
class PhonesListAdapter extends ArrayAdapter<TalmefenService.PhoneItem> {

    private final CallerActivity act;
    private final boolean night;
    private final boolean viber;

    PhonesListAdapter(CallerActivity act, ArrayList<TalmefenService.PhoneItem> items, boolean night, boolean viber) {
        super(act, R.layout.phone_row, items);
        this.act = act;
        this.night = night;
        this.viber = viber;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Recycled rows are rebound in full, including visibility and listeners, so nothing from a
        // previous number survives.
        View v = convertView != null ? convertView
                : LayoutInflater.from(act).inflate(R.layout.phone_row, parent, false);
        TalmefenService.PhoneItem item = getItem(position);

        TextView tvTitle = v.findViewById(R.id.tvPhoneTitle);
        tvTitle.setText(item.title);
        // Numbers with an empty title, such as those from the server's hello, show only the
        // number.
        tvTitle.setVisibility(item.title.isEmpty() ? View.GONE : View.VISIBLE);
        TextView tvPhone = v.findViewById(R.id.tvPhoneNumber);
        tvPhone.setText(item.phone);
        // White on the night scheme, dark grey otherwise; the title keeps its colour from the
        // layout.
        tvPhone.setTextColor(night ? 0xffffffff : 0xff222222);
        v.setOnClickListener(view -> new CallPhone(item.phone).call(act));

        View bViber = v.findViewById(R.id.bViber);
        bViber.setVisibility(viber ? View.VISIBLE : View.GONE);
        bViber.setOnClickListener(view -> {
            try {
                // Uri.encode escapes characters such as the leading + of an international number,
                // so they survive inside the query. If no installed app handles the link, the tap
                // does nothing.
                act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("viber://call?number=" + Uri.encode(item.phone))));
            } catch (ActivityNotFoundException ignored) {
            }
        });
        return v;
    }
}
