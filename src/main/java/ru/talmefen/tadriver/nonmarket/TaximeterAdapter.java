/*
 * Shows taximeter rows in a RecyclerView and refreshes them from a calculation result. The row
 * list and a map from (type, index) keys to row positions are kept by reference, so row edits made
 * here are visible to the caller. updateInfo walks that map, reads the matching value from the
 * result and writes it into the row. It calls notifyItemChanged only when the value changed, so
 * onBindViewHolder redraws just those rows.
 */
package ru.talmefen.tadriver.nonmarket;

import android.annotation.SuppressLint;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TaximeterAdapter extends RecyclerView.Adapter<TaximeterAdapter.ViewHolder> {
    private final ArrayList<TaximeterRowData> items;
    /**
     * Each position must be a valid index into items, since updateInfo reads it with items.get.
     */
    private final HashMap<UpdatableIndex, Integer> updatableRows;
    /**
     * 0 and 1 select fixed value-text colors in onBindViewHolder; any other value keeps the layout
     * default.
     */
    private final int theme;

    TaximeterAdapter(ArrayList<TaximeterRowData> items, HashMap<UpdatableIndex, Integer> updatableRows, int theme) {
        this.items = items;
        this.updatableRows = updatableRows;
        this.theme = theme;
    }

    @NonNull
    @Override
    public TaximeterAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.taximeter_row, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull TaximeterAdapter.ViewHolder holder, int position) {
        TaximeterRowData rowData = items.get(position);
        TaximeterRowData.Type rowType = rowData.getType();

        holder.tvTitle.setText(rowData.title);
        // Views are recycled, so the default color must be restored when no custom color is set;
        // otherwise a row keeps the previous row's color.
        if (rowData.customColor != null) {
            holder.tvTitle.setTextColor(rowData.customColor);
        } else {
            holder.tvTitle.setTextColor(holder.defaultTextColor);
        }

        String multiplication;
        if (rowData.mustShowValue()) {
            // For time rows with a paid amount, the value shows the raw time in parentheses,
            // smaller and in a fixed color, followed by the paid time.
            if ((rowType == TaximeterRowData.Type.time || rowType == TaximeterRowData.Type.waiting_time) && rowData.getPayedValue() != 0) {    // показываем дополнительно приобретенное время
                ssb.clear();

                SpannableString ss = new SpannableString("(" + rowData.getValueString() + ")");
                ss.setSpan(new ForegroundColorSpan(0xFF999999), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ss.setSpan(new AbsoluteSizeSpan(14, true), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ssb.append(ss);
                ssb.append(" ");
                ssb.append(rowData.getPayedTimeValueString());

                holder.tvValue.setText(ssb);
            } else {
                holder.tvValue.setText(rowData.getValueString());
            }
            // The "×" separator appears only when the row has a measure; hidden values get neither
            // a value nor a separator.
            multiplication = rowData.measure.equals("") ? "" : " × ";
        } else {
            multiplication = "";
            holder.tvValue.setText("");
        }
        // Waiting-time rows ignore the custom color and the theme. They use one fixed color while
        // the time is at most 0 and another once it is positive.
        if (rowData.getType() == TaximeterRowData.Type.waiting_time) {
            if (rowData.getTime() <= 0) {
                holder.tvValue.setTextColor(0xFF777700);
            } else {
                holder.tvValue.setTextColor(0xFFFF0000);
            }
        } else if (rowData.customColor != null) {
            holder.tvValue.setTextColor(rowData.customColor);
        } else if (theme == 0) {
            holder.tvValue.setTextColor(0xFF000000);
        } else if (theme == 1) {
            holder.tvValue.setTextColor(0xFFFFFFFF);
        } else {
            holder.tvValue.setTextColor(holder.defaultTextColor);
        }

        holder.tvMeasure.setText(multiplication + rowData.pricePerUnit + " " + rowData.measure);
        if (rowData.customColor != null) {
            holder.tvMeasure.setTextColor(rowData.customColor);
        } else {
            holder.tvMeasure.setTextColor(holder.defaultTextColor);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns false as soon as a needed zone distance is missing from res. Rows handled before
     * that keep their new values and notifications, and the order follows the HashMap's
     * unspecified iteration order.
     */
    boolean updateInfo(Order.CalculationResult res) {
        for (Map.Entry<UpdatableIndex, Integer> row : updatableRows.entrySet()) {
            UpdatableIndex key = row.getKey();
            int position = row.getValue();
            TaximeterRowData rowData = items.get(position);

            switch (key.type) {
                case zone_entrance_count: {
                    // key.index is used as the zone key, and only the entrance count is copied.
                    DistancesInZone dist = res.distances.get(key.index);
                    if (dist == null) {
                        return false;
                    }
                    if (rowData.getQuantity() != dist.entrance_count) {
                        rowData.setQuantity(dist.entrance_count);
                        notifyItemChanged(position);
                    }
                    break;
                }
                case distance: {
                    TDecimal newDistance;
                    // Negative indexes select special distances, 0 selects the city zone, and any
                    // other index selects that zone's distance.
                    switch (key.index) {
                        case DISTANCE_SUBURB_INDEX:
                            DistancesInZone dist = res.distances.get(DISTANCE_SUBURB_INDEX);
                            if (dist == null) {
                                return false;
                            }
                            // The shown distance is the distance minus its free part, each passed
                            // through Order.round2. When the free part is larger, the row shows 0
                            // rather than a negative value.
                            newDistance = TDecimal.sub(TDecimal.fromFloat(Order.round2(dist.distance, 2)), TDecimal.fromFloat(Order.round2(dist.free_distance, 2)));
                            if (!newDistance.isPositive()) {
                                newDistance = new TDecimal(0, 0);
                            }
                            break;
                        case DISTANCE_INCREASE_INDEX:
                            // These values come from res already as TDecimal and are used without
                            // clamping.
                            newDistance = res.distanceIncreasePayedDistance;
                            break;
                        case DISTANCE_FREE_INDEX:
                            newDistance = res.freeDistance;
                            break;
                        case DISTANCE_INDEX:
                            dist = res.distances.get(Order.CITY_ZONE);
                            if (dist == null) {
                                return false;
                            }
                            newDistance = TDecimal.sub(TDecimal.fromFloat(Order.round2(dist.distance, 2)), TDecimal.fromFloat(Order.round2(dist.free_distance, 2)));
                            if (!newDistance.isPositive()) {
                                newDistance = new TDecimal(0, 0);
                            }
                            break;
                        default:
                            dist = res.distances.get(key.index);
                            if (dist == null) {
                                return false;
                            }
                            newDistance = TDecimal.sub(TDecimal.fromFloat(Order.round2(dist.distance, 2)), TDecimal.fromFloat(Order.round2(dist.free_distance, 2)));
                            if (!newDistance.isPositive()) {
                                newDistance = new TDecimal(0, 0);
                            }
                    }
                    if (TDecimal.compare(rowData.getDistance(), newDistance) != 0) {
                        rowData.setDistance(newDistance);
                        notifyItemChanged(position);
                    }
                    break;
                }
                case option:
                    // The price is written back even when it is equal, but a redraw is requested
                    // only when it changed.
                    if (TDecimal.compare(rowData.getPrice(true), res.optionsBasePrice) != 0) {
                        rowData.setPrice(res.optionsBasePrice);
                        notifyItemChanged(position);
                    } else {
                        rowData.setPrice(res.optionsBasePrice);
                    }
                    break;
                case time:
                    // Each index copies its own time from res; waiting and riding rows also take
                    // their paid time. The change check looks at time only, so a change in paid
                    // time alone does not refresh the row.
                    switch (key.index) {
                        case WAITING_TIME_INDEX:
                            if (rowData.getTime() != res.waitingTime) {
                                rowData.setTime(res.waitingTime);
                                rowData.setPayedValue(res.payedWaitingTime);
                                notifyItemChanged(position);
                            }
                            break;
                        case RIDING_TIME_INDEX:
                            if (rowData.getTime() != res.rideTime) {
                                rowData.setTime(res.rideTime);
                                rowData.setPayedValue(res.payedRidingTime);
                                notifyItemChanged(position);
                            }
                            break;
                        case RIDING_TIME_SUBURB_INDEX:
                            if (rowData.getTime() != res.rideTimeSuburb) {
                                rowData.setTime(res.rideTimeSuburb);
                                rowData.setPayedValue(res.payedRidingTimeSuburb);
                                notifyItemChanged(position);
                            }
                            break;
                        case FREE_WAITING_TIME_INDEX:
                            if (rowData.getTime() != res.freeWaitingTime) {
                                rowData.setTime(res.freeWaitingTime);
                                notifyItemChanged(position);
                            }
                            break;
                        case FREE_TOTAL_TIME_INDEX:
                        // The free total time row shows the same free riding time.
                        case FREE_RIDING_TIME_INDEX:
                            if (rowData.getTime() != res.freeRidingTime) {
                                rowData.setTime(res.freeRidingTime);
                                notifyItemChanged(position);
                            }
                            break;
                    }
            }
        }
        return true;
    }

    /**
     * Time and distance indexes share numbers (both use 0), so an index has meaning only together
     * with its UpdatableType.
     */
    static final int WAITING_TIME_INDEX = 0;
    static final int RIDING_TIME_INDEX = 1;
    static final int RIDING_TIME_SUBURB_INDEX = 2;
    static final int FREE_RIDING_TIME_INDEX = 3;
    static final int FREE_WAITING_TIME_INDEX = 4;
    static final int FREE_TOTAL_TIME_INDEX = 5;
    static final int DISTANCE_INDEX = 0;
    static final int DISTANCE_SUBURB_INDEX = -1;
    static final int DISTANCE_INCREASE_INDEX = -2;
    static final int DISTANCE_FREE_INDEX = -3;

    /**
     * One builder shared by all binds; onBindViewHolder clears it before each use.
     */
    private final SpannableStringBuilder ssb = new SpannableStringBuilder();

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvValue, tvMeasure;
        int defaultTextColor;

        ViewHolder(@NonNull View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvValue = view.findViewById(R.id.tvValue);
            tvMeasure = view.findViewById(R.id.tvMeasure);

            // Read from the freshly inflated value view, and also used as the default color for
            // the title and measure.
            defaultTextColor = tvValue.getTextColors().getDefaultColor();
        }
    }

    enum UpdatableType {
        time,
        distance,
        zone_entrance_count,
        option
    }

    /**
     * Defines no equals or hashCode, so keys compare by identity; updateInfo only iterates the
     * entries and never looks a key up.
     */
    static class UpdatableIndex {
        UpdatableType type;
        int index;

        UpdatableIndex(UpdatableType type, int index) {
            this.type = type;
            this.index = index;
        }
    }
}
