/*
 * Feeds the rows of a navigation drawer list: ten fixed rows, plus one for the invite-a-friend
 * item and one for alarm help when each is enabled. getView reuses or inflates a menu_item
 * TextView and picks its text from the position; the rows after position 7 shift according to the
 * two flags, so getCount and getView must stay in step. The messages row shows a coloured unread
 * badge when unreadCount is positive. Only setAlarmEnabled refreshes the list; after writing a
 * field directly, the caller has to call notifyDataSetChanged.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class DrawerMenuAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inf;
    /**
     * getView reads this only for position 2; changing it does not redraw the list by itself.
     */
    int unreadCount;
    boolean inKioskMode;
    boolean connect_friend_program_enabled;
    private boolean alarmEnabled = false;

    DrawerMenuAdapter(Context context, int unreadCount, boolean inKioskMode, boolean connect_friend_program_enabled) {
        this.context = context;
        this.unreadCount = unreadCount;
        this.inKioskMode = inKioskMode;
        this.connect_friend_program_enabled = connect_friend_program_enabled;
        inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    void setAlarmEnabled(boolean flag) {
        alarmEnabled = flag;
        notifyDataSetChanged();
    }

    boolean getAlarmEnabled() {
        return alarmEnabled;
    }

    @Override
    public int getCount() {
        // The base of 10 counts the eight fixed rows 0 to 7 plus feedback and about; each enabled
        // flag adds one, so with both set the count is 12.
        int count = 10;
        if (alarmEnabled) {
            count++;
        }
        if (connect_friend_program_enabled) {
            count++;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Rows are identified only by position, which getItemId returns, so no item object is
        // needed.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {
        // A recycled view is reused, and only a null view is inflated; the root of menu_item must
        // be a TextView because of the cast below.
        if (view == null) {
            view = inf.inflate(R.layout.menu_item, container, false);
        }

        TextView menuItem = (TextView) view;

        //Об'ект заполняем
        switch (position) {
            case 0:
                menuItem.setText(context.getResources().getString(R.string.start_from_the_curb));
                break;
            case 1:
                menuItem.setText(context.getResources().getString(R.string.call_to_dispatcher));
                break;
            case 2:
                if (unreadCount > 0) {
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append(context.getResources().getString(R.string.my_messages));
                    // The badge spans start after the title, so only the appended part is coloured
                    // and bold; for unreadCount 3 this is "   +3 ✉".
                    int startSpanPos = builder.length();

                    builder.append("   +").append(String.valueOf(unreadCount)).append(" ✉");
                    ForegroundColorSpan textSpan = new ForegroundColorSpan(0xFFE6C000);
                    builder.setSpan(textSpan, startSpanPos, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    StyleSpan boldStyleSpan = new StyleSpan(Typeface.BOLD);
                    builder.setSpan(boldStyleSpan, startSpanPos, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    menuItem.setText(builder);
                } else {
                    menuItem.setText(context.getResources().getString(R.string.my_messages));
                }
                break;
            case 3:
                menuItem.setText(context.getResources().getString(R.string.recharge_balance));
                break;
            case 4:
                menuItem.setText(context.getResources().getString(R.string.buy_shift));
                break;
            case 5:
                menuItem.setText(context.getResources().getString(R.string.account_history));
                break;
            case 6:
                menuItem.setText(context.getResources().getString(R.string.choose_car));
                break;
            case 7:
                menuItem.setText(context.getResources().getString(R.string.settings));
                break;
            default:
                // Позиции последних пунктов сдвигаются, если включены
                // программа "Пригласи друга" (пункт 8) и/или помощь по будильнику
                boolean connectFriendProgramEnabled = connect_friend_program_enabled;
                boolean showAlarm = alarmEnabled;
                // With both flags on: 8 invite, 9 feedback, 10 alarm help, 11 about. With only the
                // friend program: 8 invite, 9 feedback, 10 about. With only alarm: 8 feedback, 9
                // alarm help, 10 about. With neither: 8 feedback, 9 about.
                if (position == 8 && connectFriendProgramEnabled) {
                    menuItem.setText(context.getString(R.string.invite_friend));
                } else if (position == 8 + (connectFriendProgramEnabled ? 1 : 0)) {
                    menuItem.setText(context.getResources().getString(R.string.send_feedback_menu));
                } else if (position == 8 + 1 + (connectFriendProgramEnabled ? 1 : 0) && showAlarm) {
                    menuItem.setText(context.getResources().getString(R.string.show_alarm_help));
                } else if (position == 8 + 1 + (showAlarm ? 1 : 0) + (connectFriendProgramEnabled ? 1 : 0)) {
                    menuItem.setText(context.getResources().getString(R.string.about));
                }
                break;
        }

        // The same view that was filled above is returned, so a recycled view is passed back to
        // the list.
        return view;
    }
}
