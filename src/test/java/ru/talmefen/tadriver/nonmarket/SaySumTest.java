/*
 * Checks which raw sound clips SaySum.num2str picks to speak an amount in a currency, by turning
 * each returned resource id into its "type/entry" name.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaySumTest {
    private final SaySum saySum = new SaySum();

    /**
     * Joins the clip names with single spaces, so 21.01 in RUB becomes "raw/n20 raw/n1 raw/ruble
     * raw/nn1 raw/kopeika". Resource names are compared instead of raw ids.
     */
    private String clips(float cost, String currency) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        StringBuilder sb = new StringBuilder();
        for (int id : saySum.num2str(cost, currency)) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(res.getResourceTypeName(id)).append('/').append(res.getResourceEntryName(id));
        }
        return sb.toString();
    }

    @Test
    public void picksRawClipsForUnitsTeensTensHundredsThousandsAndFractions() {
        assertEquals("raw/n20 raw/n1 raw/ruble raw/nn1 raw/kopeika", clips(21.01f, "RUB"));
        assertEquals("raw/n3 raw/grivna2 raw/nn2 raw/kopeiki", clips(3.02f, "UAH"));
        assertEquals("raw/n12 raw/euro raw/n15 raw/eurocent3", clips(12.15f, "EUR"));
        // 2345.67 shows the split: the thousands as a count clip followed by n1000, the rest as
        // hundreds, tens and units, and each part followed by its own currency clip.
        assertEquals("raw/nn2 raw/nn1000 raw/n300 raw/n40 raw/n5 raw/dollar3 raw/n60 raw/n7 raw/cent3",
                clips(2345.67f, "USD"));
        assertEquals("raw/n5 raw/n1000 raw/grivna3", clips(5000f, "UAH"));
        assertEquals("raw/n100 raw/tenge raw/n50 raw/tiin_kz", clips(100.5f, "KZT"));
    }
}
