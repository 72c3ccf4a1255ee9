/*
 * Checks DrawerMenuAdapter's row count and the titles after the eight fixed rows for every
 * combination of the invite-a-friend and alarm flags. Invite a friend comes before feedback, and
 * alarm help sits between feedback and about.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The drawer rows after the eight fixed ones shift with the optional invite-a-friend and alarm-help
 * rows, as MainFragment's click positions expect.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerMenuAdapterTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The friend flag goes into the constructor and the alarm flag is set afterwards. Each call
     * then expects eight fixed rows plus the given titles, with settings at index 7 and the titles
     * from index 8 on.
     */
    private void assertRows(boolean friend, boolean alarm, int... titles) {
        DrawerMenuAdapter adapter = new DrawerMenuAdapter(ctx, 0, false, friend);
        adapter.setAlarmEnabled(alarm);
        assertEquals(8 + titles.length, adapter.getCount());
        FrameLayout parent = new FrameLayout(ctx);
        assertEquals(ctx.getString(R.string.settings), ((TextView) adapter.getView(7, null, parent)).getText().toString());
        for (int i = 0; i < titles.length; i++)
            assertEquals(ctx.getString(titles[i]), ((TextView) adapter.getView(8 + i, null, parent)).getText().toString());
    }

    @Test
    public void optionalRowsShiftTheLastOnes() {
        // With neither optional row, feedback is row 8 and about is row 9. Each flag adds one row
        // and pushes about one place further down.
        assertRows(false, false, R.string.send_feedback_menu, R.string.about);
        assertRows(true, false, R.string.invite_friend, R.string.send_feedback_menu, R.string.about);
        assertRows(false, true, R.string.send_feedback_menu, R.string.show_alarm_help, R.string.about);
        assertRows(true, true, R.string.invite_friend, R.string.send_feedback_menu, R.string.show_alarm_help, R.string.about);
    }
}
