/*
 * A fixed-point decimal stored as a long scaled by 10000, so four fractional digits are exact.
 * Addition, subtraction and comparison work directly on the scaled value; only mul and div
 * rescale. Values come in through the constructors, fromString, fromFloat or fromRawValue. They go
 * out through toString (two decimals), toFloat or getRawValue. roundPrice applies price rounding
 * rules, and each operation returns a new instance without changing its arguments.
 */
package ru.talmefen.tadriver.nonmarket;

// класс, оперирующий большими числами. Нужен для исключения проблем с нехваткой точности у дробных типов
// Храним данные в целочисленном поле. Вторые 4 числа - это дробная часть, которыая конвертируется автоматически
// то есть, число 15, хранящееся в int_value, это 0.0015
public class TDecimal {
    private long int_value;
    private static final long SIGNIFICANT_DIGITS = 10000;   // сколько значащих цифр после запятой
    private static final long SIGNIFICANT_DIGITS_COUNT = 4;

    TDecimal() {
        int_value = 0;
    }

    /**
     * float_part counts hundredths and is scaled by 100 to fill four digits: (12, 5) gives 120500,
     * i.e. 12.05, not 12.5. The sign comes only from int_part and applies to the whole value, so
     * (-3, 25) is -3.25.
     */
    public TDecimal(long int_part, long float_part) {
        int_value = 0;

        if ((int_part == 0) && (float_part == 0))
            return;
        if ((float_part < 0) || (float_part > 99))
            throw new RuntimeException("Fraction part must be in range 0 - 99");

        // в часть после запятой можно вводить только два знака после запятой
        if (float_part > 0)
            for (int i = 2; i < SIGNIFICANT_DIGITS_COUNT; i++) {
                float_part *= 10;
            }

        int_value = Math.abs(int_part) * SIGNIFICANT_DIGITS + float_part;
        if (int_part < 0) {
            int_value = -int_value;
        }
    }

    TDecimal(TDecimal b) {
        int_value = b.int_value;
    }

    // операции со значениями (все в int_value)
    static TDecimal add(TDecimal a, TDecimal b) {
        TDecimal result = new TDecimal();
        result.int_value = a.int_value + b.int_value;
        return result;
    }

    public static TDecimal sub(TDecimal a, TDecimal b) {
        TDecimal result = new TDecimal();
        result.int_value = a.int_value - b.int_value;
        return result;
    }

    public static TDecimal mul(TDecimal a, TDecimal b) {
        TDecimal result = new TDecimal();
        // Multiplying two scaled values gives a scale of 10^8, so one factor of 10000 is divided
        // out. Example: 2.5 × 1.5 is 25000 × 15000 / 10000 = 37500, i.e. 3.75. The intermediate
        // product must fit in a long, and the division truncates toward zero.
        result.int_value = a.int_value * b.int_value / SIGNIFICANT_DIGITS;
        return result;
    }

    static TDecimal mulInt(TDecimal a, int b) {
        TDecimal result = new TDecimal();
        // The int factor is unscaled, so no rescaling is needed.
        result.int_value = a.int_value * b;
        return result;
    }

    public static TDecimal div(TDecimal a, TDecimal b) {
        TDecimal result = new TDecimal();
        // The dividend is scaled up first to keep four fractional digits: 1 / 4 is 10000 × 10000 /
        // 40000 = 2500, i.e. 0.25. A zero divisor throws ArithmeticException.
        result.int_value = (a.int_value * SIGNIFICANT_DIGITS) / b.int_value;
        return result;
    }

    static TDecimal invertSign(TDecimal a) {
        TDecimal result = new TDecimal();
        result.int_value = -a.int_value;
        return result;
    }

    static int compare(TDecimal a, TDecimal b) {
        if (a.int_value > b.int_value)
            return 1;
        else if (a.int_value < b.int_value)
            return -1;
        return 0;
    }

    public boolean isGreaterThan(TDecimal val) {
        return int_value > val.int_value;
    }

    public boolean isLessThan(TDecimal val) {
        return int_value < val.int_value;
    }

    public String toString(boolean addCents) {
        long int_part = Math.abs(int_value) / SIGNIFICANT_DIGITS;
        // Example: -1234567 gives int_part 123 and float_part 4567, which the loop cuts to 45,
        // printing "-123.45". Digits past the second decimal are truncated, not rounded.
        long float_part = Math.abs(int_value) % SIGNIFICANT_DIGITS;

        // в этом блоке мы отбросим лишние цифры float части и оставим только два знака после запятой
        for (int i = 2; i < SIGNIFICANT_DIGITS_COUNT; i++) {
            float_part /= 10;
        }

        StringBuilder result = new StringBuilder();
        if (int_value < 0)
            result.append("-");
        result.append(int_part);
        if (float_part != 0) {

            result.append(".");
            // Pads a single-digit cents value, so 0.05 prints as "0.05" rather than "0.5".
            if (float_part < 10)
                result.append("0");
            result.append(float_part);
        } else if (addCents)
            result.append(".00");
        return result.toString();
    }

    @Override
    public String toString() {
        return toString(false);
    }

    float toFloat() {
        return (float) int_value * 1 / SIGNIFICANT_DIGITS;
    }

    public boolean isZero() {
        return int_value == 0;
    }

    boolean isPositive() {
        return int_value > 0;
    }

    public static TDecimal roundPrice(TDecimal val, float roundingRule) {
        long long_val = val.int_value;
        // Rounds the scaled value by rule: -2 to the nearest 100, -1 to the nearest 10, -0.5 to
        // the nearest 5, -0.6 up to the next multiple of 5, 0 to the nearest whole, 1 to the
        // nearest 0.1, and 2 cuts to 0.01. Halves round up, and any other rule returns the value
        // unchanged.
        if (roundingRule == -2) {
            long_val = (long_val % 1000000 >= 500000 ? 1000000 : 0) + (long_val / 1000000) * 1000000;
        } else if (roundingRule == -1) {
            long_val = (long_val % 100000 >= 50000 ? 100000 : 0) + (long_val / 100000) * 100000;
        } else if (roundingRule == -0.5f) {
            long_val = (long_val % 50000 >= 25000 ? 50000 : 0) + (long_val / 50000) * 50000;
        } else if (roundingRule == -0.6f) {
            // Example: 123.40 is 1234000, which leaves 34000 modulo 50000, so the result is 24 ×
            // 50000 + 50000 = 1250000, i.e. 125. An exact multiple is kept.
            if (long_val % 50000 != 0) {
                long_val = (long_val / 50000) * 50000 + 50000;
            } else {
                long_val = (long_val / 50000) * 50000;
            }
        } else if (roundingRule == 0) {
            // округлить до целых
            long_val = (long_val % 10000 >= 5000 ? 10000 : 0) + (long_val / 10000) * 10000;
        } else if (roundingRule == 1) {
            long_val = (long_val % 1000 >= 500 ? 1000 : 0) + (long_val / 1000) * 1000;
        } else if (roundingRule == 2) {
            long_val = (long_val / 100) * 100;
        }
        TDecimal res = new TDecimal();
        res.int_value = long_val;
        return res;
    }

    public static TDecimal fromString(String val) {
        // разбираем строку и преобразуем к чиселкам
        long int_part = 0;
        long float_part = 0;

        String _val = val;
        // A lone "-" or "." (also "-.") parses as zero; other text that is not digits makes
        // Long.parseLong throw NumberFormatException.
        boolean isSigned = val.startsWith("-");
        if (isSigned && val.length() == 1)
            return new TDecimal();
        if (isSigned)
            _val = val.substring(1);

        // выбираем целую и дробную часть
        int dot_index = _val.indexOf(".");
        // введена только точка
        if ((dot_index != -1) && (_val.length() == 1))
            return new TDecimal();

        // если здесь что-то ввели, например, 23., то считаем это число 23.00 (т.е. без дробной части)
        // если точка не введена, то дробной части нет
        if ((dot_index == -1) || (dot_index == _val.length() - 1)) {
            // "23" and "23." both give 230000.
            int_part = Long.parseLong(dot_index == -1 ? _val : _val.substring(0, _val.length() - 1)) * SIGNIFICANT_DIGITS;
        } else {
            // иначе есть дробная часть: дополняем её нулями до четырёх знаков или обрезаем до четырёх
            if (dot_index > 0)
                int_part = Long.parseLong(_val.substring(0, dot_index)) * SIGNIFICANT_DIGITS;
            int fraction_len = _val.length() - (dot_index + 1);
            // Short fractions are padded to four digits: "12.5" has fraction_len 1, so 5 × 1000 =
            // 5000 and the value is 125000. Longer fractions keep only their first four digits, so
            // "0.123456" gives 1234.
            if (fraction_len < SIGNIFICANT_DIGITS_COUNT) {
                float_part = Long.parseLong(_val.substring(dot_index + 1));
                for (int i = 0; i < SIGNIFICANT_DIGITS_COUNT - fraction_len; i++) {
                    float_part *= 10;
                }
            } else {
                float_part = Long.parseLong(_val.substring(dot_index + 1, dot_index + 1 + (int) SIGNIFICANT_DIGITS_COUNT));
            }
        }

        long int_value = int_part + float_part;
        if (isSigned)
            int_value = -int_value;

        // преобразуем в TDecimal
        TDecimal result = new TDecimal();
        result.int_value = int_value;

        return result;
    }

    public static TDecimal fromFloat(float val) {
        TDecimal d = new TDecimal();
        // val * SIGNIFICANT_DIGITS is a float, so Math.round returns an int. This limits the
        // result to about ±214748.3647 and to float precision.
        d.int_value = Math.round(val * SIGNIFICANT_DIGITS);
        return d;
    }

    /**
     * The scaled long, which fromRawValue turns back into the same value.
     */
    long getRawValue() {
        return int_value;
    }

    static TDecimal fromRawValue(long raw) {
        TDecimal res = new TDecimal();
        res.int_value = raw;
        return res;
    }
}
