/*
 * Checks TDecimal's parsing, arithmetic, printing and roundPrice against fixed expected strings.
 * toString shows two decimals and drops a zero fraction entirely, while toString(true) keeps it:
 * 37.50 as against -2.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TDecimalTest {
    @Test
    public void arithmeticKeepsFourDecimals() {
        TDecimal price = TDecimal.fromString("12.5");
        assertEquals("37.50", TDecimal.mul(price, new TDecimal(3, 0)).toString(true));
        assertEquals("0.33", TDecimal.div(new TDecimal(1, 0), new TDecimal(3, 0)).toString());
        assertEquals("12.05", new TDecimal(12, 5).toString());
        assertEquals("-7.45", TDecimal.sub(new TDecimal(5, 5), TDecimal.fromString("12.5")).toString());
        assertEquals("1.23", TDecimal.fromString("1.23456").toString());
        assertEquals("-2", TDecimal.fromString("-2.").toString());
        // 0.5 times 5 is 2.5, and a raw value of 25000 shows that four decimal places are stored.
        assertEquals(25000, TDecimal.mulInt(TDecimal.fromString("0.5"), 5).getRawValue());
    }

    @Test
    public void roundPriceFollowsTheRule() {
        TDecimal val = TDecimal.fromString("1234.5");
        assertEquals("1235", TDecimal.roundPrice(val, 0).toString());
        assertEquals("1230", TDecimal.roundPrice(val, -1).toString());
        assertEquals("1200", TDecimal.roundPrice(val, -2).toString());
        assertEquals("1235", TDecimal.roundPrice(val, -0.5f).toString());
        // With -0.6 as the rule, 101 goes up to 105 while 100 stays 100. With 1 and 2 as the rule,
        // 1.25 gives 1.30 but 1.2999 gives 1.29.
        assertEquals("105", TDecimal.roundPrice(TDecimal.fromString("101"), -0.6f).toString());
        assertEquals("100", TDecimal.roundPrice(TDecimal.fromString("100"), -0.6f).toString());
        assertEquals("1.30", TDecimal.roundPrice(TDecimal.fromString("1.25"), 1).toString());
        assertEquals("1.29", TDecimal.roundPrice(TDecimal.fromString("1.2999"), 2).toString());
        assertEquals("1234.50", TDecimal.roundPrice(val, 3).toString(true));
    }
}
