/*
 * Shows the driver's rating and the history behind it. Each time the fragment resumes with the
 * service bound, onServiceConnected shows the last stored rating with a spinner and asks the
 * server for fresh data. onRatingInfo then replaces both the number and the list with the server's
 * answer. Rows are drawn by bindRow through an anonymous adapter that starts empty, with an empty
 * view shown while the list has no items.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver's rating and the events that made it. The history is asked for with
 * "get_rating_stat"; the server answers "rating_stat RATING HISTORY", HISTORY being a URL-encoded
 * JSON array of events with id, date, type, points, comment, order_id and expire_date.
 */
public class Rating_Fragment extends Fragment {

    static final String STACK_NAME = "Rating";

    private TextView tvRating;
    private ProgressBar pbRating;
    private ArrayAdapter<RatingHistoryInfo> adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rating_fragment, container, false);
        tvRating = v.findViewById(R.id.tvRatingValue);
        pbRating = v.findViewById(R.id.pbRating);
        // The adapter's backing list is created here and starts empty; onRatingInfo refills it
        // through clear and addAll.
        adapter = new ArrayAdapter<RatingHistoryInfo>(inflater.getContext(), R.layout.rating_history_row, new ArrayList<>()) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.rating_history_row, parent, false);
                bindRow(row, getItem(position));
                return row;
            }
        };
        ListView lvHistory = v.findViewById(R.id.lvRatingHistory);
        // The ListView shows this view whenever the adapter holds no rows, including after an
        // answer that could not be parsed.
        lvHistory.setEmptyView(v.findViewById(R.id.tvRatingHistoryEmpty));
        lvHistory.setAdapter(adapter);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getActivity is null when the fragment is detached. When the activity is missing or the
        // service is not bound yet, nothing is requested here.
        MainMaterialActivity act = (MainMaterialActivity) getActivity();
        if (act != null && act.talmefenService != null) {
            onServiceConnected(act);
        }
    }

    void onServiceConnected(MainMaterialActivity act) {
        // TalmefenService writes "Rating" when the server's rating message arrives. Until then 0
        // shows as "0.00", formatted with the device locale, so the decimal separator may be a
        // comma.
        tvRating.setText(String.format(Locale.getDefault(), "%.2f", act.sPref.getFloat("Rating", 0f)));
        pbRating.setVisibility(View.VISIBLE);
        // The spinner stays visible until onRatingInfo hides it, so without an answer it keeps
        // spinning.
        act.talmefenService.sendMessage("get_rating_stat");
    }

    /**
     * The rating is shown exactly as received, without the two-decimal formatting used for the
     * stored value.
     */
    void onRatingInfo(String rating, String history) {
        pbRating.setVisibility(View.GONE);
        tvRating.setText(rating);
        ArrayList<RatingHistoryInfo> events = new ArrayList<>();
        try {
            // Events parsed before a JSON error are kept and shown, because the error only ends
            // the loop early. Missing fields read as 0 or "" through the opt getters.
            JSONArray array = new JSONArray(URLDecoder.decode(history, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject event = array.getJSONObject(i);
                RatingHistoryInfo info = new RatingHistoryInfo();
                info.id = event.optLong("id");
                info.date = event.optString("date");
                info.eventType = RatingHistoryInfo.parseEventType(event.optString("type"));
                info.points = event.optInt("points");
                info.comment = event.optString("comment");
                info.order_id = event.optString("order_id");
                info.expireDate = event.optString("expire_date");
                events.add(info);
            }
        } catch (JSONException | UnsupportedEncodingException ignored) {
        }
        // The list is replaced, not appended to, so repeated answers do not duplicate events.
        adapter.clear();
        adapter.addAll(events);
    }

    private void bindRow(View row, RatingHistoryInfo info) {
        ((TextView) row.findViewById(R.id.tvRatingDate)).setText(info.date);
        ((TextView) row.findViewById(R.id.tvRatingEvent)).setText(info.eventTypeStr(row.getContext()));
        TextView points = row.findViewById(R.id.tvRatingPoints);
        // Positive points get a plus sign, so 5 shows as "+5", 0 as "0" and -3 as "-3".
        points.setText(info.points > 0 ? "+" + info.points : String.valueOf(info.points));
        // Zero counts as a gain and is drawn green; only negative points are red.
        points.setTextColor(info.points >= 0 ? 0xff43a047 : 0xffe53935);

        StringBuilder details = new StringBuilder(info.comment);
        if (!info.order_id.isEmpty()) {
            // Each part after the first starts on a new line. For example, a comment, an order
            // "17" and no expiry give two lines, the second built from R.string.rating_order.
            details.append(details.length() > 0 ? "\n" : "").append(getString(R.string.rating_order, info.order_id));
        }
        if (!info.expireDate.isEmpty()) {
            details.append(details.length() > 0 ? "\n" : "").append(getString(R.string.rating_expires, info.expireDate));
        }
        TextView tvDetails = row.findViewById(R.id.tvRatingDetails);
        tvDetails.setText(details);
        // Hidden when the comment, order and expiry are all empty, so the row keeps no blank gap.
        tvDetails.setVisibility(details.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
