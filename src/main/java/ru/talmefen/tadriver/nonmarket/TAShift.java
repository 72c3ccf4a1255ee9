/*
 * Holds one shift offer for a unit and renders it as driver-facing text. toString yields either
 * the title or a duration-and-price line in the unit's currency. getPriceStr describes the extra
 * per-order charge according to the shift type. Both read string resources through the context
 * given to the constructor.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;

import java.util.Locale;

// значения shift_type
    // 0 - не обязательно пользоваться
    // 1 - обязательно пользоваться, цена складывается с ценами выбранным тарифом. То есть в данном случае price_* равны нулю
    // 2 - обязательно пользоваться, рассчитывается по фиксированным price_fix и price_percent
    // 3 - безлимитные смены

    // display_title_for_driver
    // 0 - отображать часы. Минуты, стоимость и валюту
    // 1 - отображать как title

class TAShift {
    /**
     * Values of type as listed in the comment above. Only 1, 2 and 3 change the output; 0 is the
     * constructor default.
     */
    private static final int SHIFT_TYPE_NECESSARY_USE_AND_COMMON_RATES = 1;
    private static final int SHIFT_TYPE_NECESSARY_USE_AND_FIX_RATES = 2;
    private static final int SHIFT_TYPE_UNLIM = 3;

    private final Context ctx;
    long id;
    String title;
    int type;
    float shift_hours;
    int display_title_for_driver;
    float shift_price;
    TAUnit unit;
    float price_fix;
    float price_percent;

    private static final int SHIFT_TYPE_DISABLED = 0;


    TAShift(Context context, TAUnit unit) {
        ctx = context;
        this.id = 0;
        this.title = "";
        this.type = SHIFT_TYPE_DISABLED;
        this.unit = unit;
    }


    public String toString() {
        // The title replaces the generated text only when the flag is 1 and the title is not
        // blank.
        if ((display_title_for_driver == 1) && (title.trim().length() > 0))
            return this.title;
        // Splits fractional hours: 1.5 gives 1 h and 30 min, and 0.25 gives 0 h and 15 min, so
        // only minutes are shown. A zero part is omitted, and fractions of a minute are dropped.
        float minutes_f = (shift_hours % 1) * 60;
        int h = (int) shift_hours;
        int m = (int) minutes_f;
        String str_h = "";
        if (h > 0)
            str_h = String.valueOf(h) + " ч.";
        if (m > 0)
            str_h += (str_h.length() > 0 ? " " : "") + String.valueOf(m) + " мин.";

        // The unlimited type differs only in its leading resource string; the rest of the line is
        // identical.
        if (type == SHIFT_TYPE_UNLIM) {
            // The price is formatted with two decimals in the default locale and ",00" is removed,
            // so 150 prints as "150" where the decimal mark is a comma.
            return ctx.getResources().getString(R.string.buy_shift_str) + " " + str_h + " "
                    + ctx.getResources().getString(R.string.buy_shift_str2)
                    + " " + String.format(Locale.getDefault(), "%.02f", this.shift_price).replace(",00", "") + " "
                    + ctx.getResources().getString(CommonFunctions.getCurrencyId(unit));
        } else {
            return this.ctx.getResources().getString(R.string.get_out_online_str)
                    + " " + str_h + " " + ctx.getResources().getString(R.string.buy_shift_str2)
                    + " " + String.format(Locale.getDefault(), "%.02f", this.shift_price).replace(",00", "") + " "
                    + ctx.getResources().getString(CommonFunctions.getCurrencyId(unit));
        }
    }


    String getPriceStr() {
        String priceStr = "";
        // Example: price_fix 50 and price_percent 10 give "+ 50 <currency> <and> 10 % <per
        // order>". With only the percent, the text starts with "+ ". With neither, the result
        // stays empty.
        if (type == SHIFT_TYPE_NECESSARY_USE_AND_FIX_RATES) {
            if (price_fix != 0)
                priceStr += "+ " + String.format(Locale.getDefault(), "%.2f", price_fix).replace(".", ",").replace(",00", "") + " "
                        + this.ctx.getResources().getString(CommonFunctions.getCurrencyId(unit)) + " ";

            if (price_percent != 0)
                priceStr += ((price_fix != 0) ? (this.ctx.getResources().getString(R.string.and) + " ") : "+ ")
                        + String.format(Locale.getDefault(), "%.2f", price_percent).replace(".", ",").replace(",00", "")
                        + " %";

            if ((price_fix != 0) || (price_percent != 0))
                priceStr += " " + ctx.getResources().getString(R.string.per_order);
        } else if (type == SHIFT_TYPE_NECESSARY_USE_AND_COMMON_RATES) {
            // Type 1 adds a fixed resource text only; every other type returns "".
            priceStr = "+ " + ctx.getResources().getString(R.string.per_order_by_tariff);
        }
        return priceStr;
    }


}
