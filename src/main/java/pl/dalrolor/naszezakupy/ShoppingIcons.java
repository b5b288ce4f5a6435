/*
 * Picks a drawable for a shopping-list entry. product normalizes the item name, tries each keyword
 * pattern in order and returns the icon at the first matching index. If nothing matches, it falls
 * back to category, which maps an exact category name to an icon, or to ic_shop_other when the
 * name is not listed. normalize folds case and strips Polish diacritics, so keyword lists and
 * category labels are written in plain lowercase ASCII. ICONS, WORDS and the compiled PATTERNS
 * share one index, so the three arrays must stay aligned.
 */
package pl.dalrolor.naszezakupy;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

final class ShoppingIcons {
    // Parallel to WORDS: ICONS[i] is used when a keyword from WORDS[i] matches.
    static final int[] ICONS = {
        R.drawable.ic_shop_pet, R.drawable.ic_shop_milk, R.drawable.ic_shop_cheese,
        R.drawable.ic_shop_butter, R.drawable.ic_shop_egg, R.drawable.ic_shop_bread,
        R.drawable.ic_shop_carrot, R.drawable.ic_shop_fruit, R.drawable.ic_shop_banana,
        R.drawable.ic_shop_orange, R.drawable.ic_shop_grapes, R.drawable.ic_shop_potato,
        R.drawable.ic_shop_fish, R.drawable.ic_shop_meat, R.drawable.ic_shop_coffee,
        R.drawable.ic_shop_tea, R.drawable.ic_shop_drink, R.drawable.ic_shop_pill,
        R.drawable.ic_shop_phone, R.drawable.ic_shop_electronics, R.drawable.ic_shop_paper,
        R.drawable.ic_shop_cleaning, R.drawable.ic_shop_baby, R.drawable.ic_shop_flour,
        R.drawable.ic_shop_pasta, R.drawable.ic_shop_cake, R.drawable.ic_shop_chocolate,
        R.drawable.ic_shop_icecream, R.drawable.ic_shop_shoes, R.drawable.ic_shop_clothes,
        R.drawable.ic_shop_book, R.drawable.ic_shop_key
    };

    /**
     * Each entry is a regex alternation inserted verbatim into a pattern and matched against
     * normalized text, so keywords must be lowercase and free of diacritics. Earlier entries win,
     * so "mleko i ser" gets the milk icon rather than cheese.
     */
    static final String[] WORDS = {
        "karma|zwirek|przysmak dla psa|przysmak dla kota",
        "mleko|mleka|jogurt|kefir|smietana|smietanka|maslanka",
        "ser|sery|sera|serek|twarog|mozzarella|gouda",
        "maslo|margaryna",
        "jajko|jajka|jajek|jaja",
        "chleb|bulka|bulki|bagietka|bagietki|pieczywo|rogal|rogalik|tost",
        "marchew|marchewka|marchewki",
        "jablko|jablka|gruszka|gruszki|salata|ogorek|ogorki|pomidor|pomidory|brokul|papryka",
        "banan|banany|bananow",
        "pomarancza|pomarancze|mandarynka|mandarynki|cytryna|cytryny",
        "winogrona|winogrono",
        "ziemniak|ziemniaki|ziemniakow",
        "ryba|ryby|losos|tunczyk|dorsz|sledz",
        "mieso|kurczak|wolowina|wieprzowina|szynka|kielbasa|indyk|boczek",
        "kawa|kawy|espresso",
        "herbata|herbaty",
        "woda|wody|sok|soki|napoj|cola|lemoniada",
        "witamina|witaminy|tabletki|kapsulki|lek|leki|suplement",
        "telefon|smartfon|iphone",
        "laptop|monitor|komputer|sluchawki|ladowarka|kabel|baterie",
        "papier|recznik|reczniki|chusteczki",
        "detergent|plyn do naczyn|plyn do prania|proszek do prania|mydlo|szampon",
        "pieluchy|pielucha|smoczek",
        "maka|cukier|ryz|kasza|platki",
        "makaron|spaghetti|penne",
        "ciasto|tort|ciastka|ciasteczka",
        "czekolada|czekolady|baton|batony",
        "lody",
        "buty|but|obuwie|trampki",
        "koszulka|koszula|spodnie|sukienka|kurtka|skarpetki",
        "ksiazka|ksiazki|zeszyt|zeszyty",
        "klucz|klucze"
    };

    /**
     * Built during class initialization from WORDS, which is declared above so that it is already
     * set when compilePatterns runs.
     */
    private static final Pattern[] PATTERNS = compilePatterns();

    private ShoppingIcons() {}

    /**
     * Null becomes an empty string. NFD splits accented letters into a base letter plus combining
     * marks, which are then removed. ł has no such decomposition and is replaced directly, so
     * "Żółty Ślimak" becomes "zolty slimak".
     */
    static String normalize(String text) {
        return Normalizer.normalize(text == null ? "" : text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "").replace('ł', 'l');
    }

    static int category(String category) {
        // Compares the whole normalized, trimmed label, so " Nabiał " maps to the milk icon, while
        // any unlisted, empty or null label falls to the default.
        switch (normalize(category).trim()) {
            case "warzywa i owoce":
                return R.drawable.ic_shop_fruit;
            case "warzywa": return R.drawable.ic_shop_carrot;
            case "owoce": return R.drawable.ic_shop_fruit;
            case "nabial": return R.drawable.ic_shop_milk;
            case "pieczywo": return R.drawable.ic_shop_bread;
            case "mieso i wedliny": return R.drawable.ic_shop_meat;
            case "apteka": return R.drawable.ic_shop_pharmacy;
            case "apteczka": return R.drawable.ic_shop_pill;
            case "chemia gospodarcza": return R.drawable.ic_shop_cleaning;
            case "dla dzieci": case "dzieciece": return R.drawable.ic_shop_baby;
            case "dla zwierzat": return R.drawable.ic_shop_pet;
            case "woda i napoje": return R.drawable.ic_shop_drink;
            case "alkohol": return R.drawable.ic_shop_alcohol;
            case "ciasta, desery, dodatki": return R.drawable.ic_shop_cake;
            case "dania gotowe": return R.drawable.ic_shop_pizza;
            case "higiena": return R.drawable.ic_shop_hygiene;
            case "kawa, herbata": return R.drawable.ic_shop_coffee;
            case "majsterkowanie": return R.drawable.ic_shop_tools;
            case "ogrod": return R.drawable.ic_shop_garden;
            case "przetwory": return R.drawable.ic_shop_jar;
            case "przyprawy, sosy": return R.drawable.ic_shop_spices;
            case "platki i musli": return R.drawable.ic_shop_cereal;
            case "ryby i owoce morza": return R.drawable.ic_shop_fish;
            case "samochod": return R.drawable.ic_shop_car;
            case "sprzet agd i rtv": return R.drawable.ic_shop_appliances;
            case "sypkie": return R.drawable.ic_shop_flour;
            case "slodycze i przekaski": return R.drawable.ic_shop_chocolate;
            case "tluszcze": return R.drawable.ic_shop_oil;
            case "artykuly szkolne": return R.drawable.ic_shop_book;
            case "odziez": case "ubrania": return R.drawable.ic_shop_clothes;
            case "mrozonki": return R.drawable.ic_shop_frozen;
            case "elektronika": return R.drawable.ic_shop_electronics;
            default: return R.drawable.ic_shop_other;
        }
    }

    // Keywords match as whole words only: no letter may directly precede or follow them.
    private static Pattern[] compilePatterns() {
        Pattern[] result = new Pattern[WORDS.length];
        for (int i = 0; i < WORDS.length; i++) {
            // The leading group consumes the start or one non-letter, and the lookahead checks the
            // end without consuming it; "ser" therefore matches in "zolty ser" but not in "seria".
            result[i] = Pattern.compile("(?:^|[^a-z])(?:" + WORDS[i] + ")(?=$|[^a-z])");
        }
        return result;
    }

    static int product(String name, String category) {
        // A null name normalizes to an empty string, matches nothing and leaves the choice to
        // category.
        String normalized = normalize(name);
        for (int i = 0; i < PATTERNS.length; i++) {
            // Indexing ICONS with i relies on it being at least as long as WORDS. "Wino" in
            // category "Alkohol" matches no keyword and returns the alcohol icon through category.
            if (PATTERNS[i].matcher(normalized).find()) return ICONS[i];
        }
        return category(category);
    }
}
