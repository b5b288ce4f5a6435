/*
 * Parses decimal text into long cents, multiplies a unit price in cents by a quantity, and formats
 * cents as Polish złoty text.
 */
package pl.dalrolor.naszezakupy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public final class Money {
    public static long cents(String value) {
        BigDecimal amount = new BigDecimal(value.trim().replace(',', '.'));
        if (amount.signum() < 0) throw new IllegalArgumentException("Cena nie może być ujemna");
        // Rounds half up to whole cents, so "12,345" gives 1235; longValueExact throws if the
        // result does not fit in a long.
        return amount.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    public static long total(long unitCents, String quantity) {
        BigDecimal count = new BigDecimal(quantity.trim().replace(',', '.'));
        // Quantity must lie in (0, 100000] and may be fractional, so 1235 cents times "1,5" is
        // 1852.5, which rounds half up to 1853.
        if (count.signum() <= 0 || count.compareTo(new BigDecimal("100000")) > 0) {
            throw new IllegalArgumentException("Sprawdź ilość");
        }
        return count.multiply(BigDecimal.valueOf(unitCents)).setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    public static String format(long cents) {
        return String.format(Locale.forLanguageTag("pl-PL"), "%.2f zł", cents / 100.0);
    }
}
