/*
 * Builds TAShift objects on the application context and checks the strings they produce. Every
 * case goes through the shift helper, which overwrites type, hours and the two rates on a fresh
 * shift. getPriceStr is checked for each type, and toString is checked for hours, minutes and the
 * driver title.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The texts a shift shows in the shift list and its confirmation: the per-order price by type,
 * the hours and minutes, the driver title.
 */
@RunWith(RobolectricTestRunner.class)
public class TAShiftTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Every shift belongs to the same unit 1, so only the four fields set here vary between cases.
     */
    private TAShift shift(int type, float hours, float fix, float percent) {
        TAShift s = new TAShift(ctx, new TAUnit(1, "Город"));
        s.type = type;
        s.shift_hours = hours;
        s.price_fix = fix;
        s.price_percent = percent;
        return s;
    }

    @Test
    public void fixedRatesPriceJoinsAmountAndPercent() {
        String rub = ctx.getString(R.string.rub);
        String perOrder = ctx.getString(R.string.per_order);
        // For type 2 the rates are printed with a comma and two decimals. 20 and 5 are joined by
        // the "and" string, 12.5 alone leaves an empty middle with two spaces, 2.5 alone prints
        // only the percent part, and both at zero give an empty string.
        assertEquals("+ 20 " + rub + " " + ctx.getString(R.string.and) + " 5 % " + perOrder, shift(2, 12, 20, 5).getPriceStr());
        assertEquals("+ 12,50 " + rub + "  " + perOrder, shift(2, 12, 12.5f, 0).getPriceStr());
        assertEquals("+ 2,50 % " + perOrder, shift(2, 12, 0, 2.5f).getPriceStr());
        assertEquals("", shift(2, 12, 0, 0).getPriceStr());
    }

    @Test
    public void onlyRatedTypesHaveAPrice() {
        // Type 1 prints the per-tariff text whatever its rates are, while types 0 and 3 print
        // nothing even with nonzero rates.
        assertEquals("+ " + ctx.getString(R.string.per_order_by_tariff), shift(1, 12, 20, 5).getPriceStr());
        assertEquals("", shift(0, 12, 20, 5).getPriceStr());
        assertEquals("", shift(3, 12, 20, 5).getPriceStr());
    }

    @Test
    public void titleOrHoursAndMinutes() {
        TAShift s = shift(0, 4.5f, 0, 0);
        s.title = "Полсмены";
        // 4.5 hours splits into 4 ч. and 30 мин., and 0.25 hours into 15 мин. A title is used only
        // when display_title_for_driver is 1 and the title is not blank; type 3's 24 hours switch
        // to the buy_shift_str prefix and show no minutes.
        assertTrue(s.toString().startsWith(ctx.getString(R.string.get_out_online_str) + " 4 ч. 30 мин. " + ctx.getString(R.string.buy_shift_str2)));
        s.display_title_for_driver = 1;
        assertEquals("Полсмены", s.toString());
        s.title = " ";
        assertTrue(s.toString().contains(" 4 ч. 30 мин. "));
        TAShift unlimited = shift(3, 24, 0, 0);
        assertTrue(unlimited.toString().startsWith(ctx.getString(R.string.buy_shift_str) + " 24 ч. " + ctx.getString(R.string.buy_shift_str2)));
        assertTrue(shift(0, 0.25f, 0, 0).toString().contains(" 15 мин. "));
    }
}
