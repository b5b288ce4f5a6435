/*
 * Calls Money and ShoppingIcons directly, with no activity, and fixes the values they are expected
 * to return: cents with half-up rounding, Polish formatting, quantity bounds, and icons chosen by
 * product keywords before category.
 */
package pl.dalrolor.naszezakupy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** Jobs 21 and 22: money rules and shopping icons. */
public class MoneyAndIconsTest {
    @Test
    public void moneyRoundsHalfUpAndFormatsInPolish() {
        // 12,345 zł is 1234.5 cents, rounded half up to 1235; the next line shows that a dot and
        // surrounding spaces are also accepted.
        assertEquals(1235, Money.cents("12,345"));
        assertEquals(1234, Money.cents(" 12.344 "));
        assertEquals("12,35 zł", Money.format(1235));
        // No thousands separator is expected.
        assertEquals("1234567,89 zł", Money.format(123456789));
        // 1500 cents × 2.5 = 3750; next, 3 × 0.333 = 0.999, rounded to 1; and 100 × 100000 (the
        // largest quantity) = 10000000.
        assertEquals(3750, Money.total(1500, "2,5"));
        assertEquals(1, Money.total(3, "0.333"));
        assertEquals(10000000, Money.total(100, "100000"));
    }

    @Test
    public void moneyRefusesNegativePriceAndQuantityOutOfRange() {
        assertThrows(IllegalArgumentException.class, () -> Money.cents("-0,01"));
        assertThrows(IllegalArgumentException.class, () -> Money.total(100, "0"));
        assertThrows(IllegalArgumentException.class, () -> Money.total(100, "100000.001"));
        // 92233720368547758.08 zł is 9223372036854775808 cents, one above Long.MAX_VALUE.
        assertThrows(ArithmeticException.class, () -> Money.cents("92233720368547758.08"));
    }

    @Test
    public void iconsComeFromNameThenCategory() {
        assertEquals(R.drawable.ic_shop_milk, ShoppingIcons.category("Nabiał"));
        // A keyword in the product name wins over its category; with no keyword the category picks
        // the icon, and unknown or null falls back to "other".
        assertEquals(R.drawable.ic_shop_butter, ShoppingIcons.product("Masło extra", "Pieczywo"));
        assertEquals(R.drawable.ic_shop_bread, ShoppingIcons.product("Coś", "Pieczywo"));
        assertEquals(R.drawable.ic_shop_other, ShoppingIcons.product("Coś", "Nieznana"));
        assertEquals(R.drawable.ic_shop_other, ShoppingIcons.category(null));
    }

    /** Whole words only, accents and case folded, the first matching row wins. */
    @Test
    public void keywordsMatchWholeFoldedWords() {
        // "Serwetki" starts with "ser" but is not that whole word, so it gets no cheese icon.
        assertEquals(R.drawable.ic_shop_other, ShoppingIcons.product("Serwetki", "Inne"));
        assertEquals(R.drawable.ic_shop_cheese, ShoppingIcons.product("ser 2kg", "Inne"));
        assertEquals(R.drawable.ic_shop_fish, ShoppingIcons.product("ŁOSOŚ wędzony", "Inne"));
        // Both milk and chocolate rows could match here; the milk row is expected to come first.
        assertEquals(R.drawable.ic_shop_milk, ShoppingIcons.product("Mleko czekoladowe", "Inne"));
        assertEquals(R.drawable.ic_shop_cleaning, ShoppingIcons.product("Płyn do naczyń", "Inne"));
        // The category is trimmed and case-folded before matching.
        assertEquals(R.drawable.ic_shop_chocolate, ShoppingIcons.category("  SŁODYCZE i przekąski "));
    }
}
