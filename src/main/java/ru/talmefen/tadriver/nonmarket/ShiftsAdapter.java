package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * The shifts of one group for ServiceDialogActivity's list: the shift and, below it, the price per
 * order that it adds, when it has one.
 */
class ShiftsAdapter extends ArrayAdapter<TAShift> {

    ShiftsAdapter(Context context, List<TAShift> shifts) {
        super(context, R.layout.shift_row, shifts);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View v = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.shift_row, parent, false);
        TAShift shift = getItem(position);
        ((TextView) v.findViewById(R.id.tvShiftTitle)).setText(shift.toString());
        TextView price = v.findViewById(R.id.tvShiftPrice);
        String priceStr = shift.getPriceStr();
        price.setText(priceStr);
        price.setVisibility(priceStr.isEmpty() ? View.GONE : View.VISIBLE);
        return v;
    }
}
