/*
 * Turns a list of units into bonus rows, keeping the units' order. A unit yields a money row when
 * autotake_bonus is positive and a rating row when autotake_rating_bonus is nonzero, so each unit
 * gives zero, one or two rows. Each Bonus builds its own text from string resources. A tap reports
 * the row's current position to the Callback set through setCallback.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The units' autotake bonuses, money and rating, each with the autotake radius it needs. A tap
 * reports the row's position.
 */
class AutotakeBonusesAdapter extends RecyclerView.Adapter<AutotakeBonusesAdapter.ViewHolder> {

    interface Callback {
        void onItemClick(int position);
    }

    static class Bonus {
        private final TAUnit unit;
        private final int distance;
        private final boolean rating;

        Bonus(TAUnit unit, int distance, boolean rating) {
            this.unit = unit;
            this.distance = distance;
            this.rating = rating;
        }

        int getDistance() {
            return distance;
        }

        String getText(Context ctx) {
            if (rating) {
                return ctx.getString(R.string.autotake_bonus_rating, unit.autotake_rating_bonus, distance);
            }
            // The amount is formatted to two decimals in the default locale, and a zero fraction
            // is stripped with either separator: 150.00 becomes "150", while 150,50 stays
            // "150,50".
            String amount = String.format(Locale.getDefault(), "%.2f", unit.autotake_bonus)
                    .replace(".00", "").replace(",00", "");
            return ctx.getString(R.string.autotake_bonus_money, amount,
                    ctx.getString(CommonFunctions.getCurrencySymbolId(unit)), distance);
        }
    }

    private final Context ctx;
    private final ArrayList<Bonus> items = new ArrayList<>();
    /**
     * This may stay null, and taps are then ignored.
     */
    private Callback callback;

    AutotakeBonusesAdapter(Context ctx, ArrayList<TAUnit> units) {
        this.ctx = ctx;
        for (TAUnit u : units) {
            if (u.autotake_bonus > 0) {
                items.add(new Bonus(u, u.autotake_bonus_distance, false));
            }
            // Only a rating bonus of zero is skipped, so a negative rating bonus still gets a row,
            // unlike the money check.
            if (u.autotake_rating_bonus != 0) {
                items.add(new Bonus(u, u.autotake_rating_distance, true));
            }
        }
    }

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    Bonus getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.autotake_bonus_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvBonus.setText(items.get(position).getText(ctx));
        // The position is read from the holder when the tap happens rather than captured at bind
        // time, so it stays correct after rows move.
        holder.itemView.setOnClickListener(v -> {
            if (callback != null) {
                callback.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvBonus;

        ViewHolder(View v) {
            super(v);
            tvBonus = v.findViewById(R.id.tvAutotakeBonus);
        }
    }
}
