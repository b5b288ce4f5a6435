/*
 * Tests a list's product screen: grouping by category and the totals, marking products bought with
 * undo, quick add and its ranking, the edit form's checks, quantity buttons, deleting with undo,
 * picking categories, and drag-and-drop between them. makeList makes a list through the UI and
 * keeps its snapshot in the field list; item then writes products straight to Firestore, and
 * clicking the list name opens it. milk joins these steps for the tests of one product and returns
 * its path, so stored can read back what the app wrote.
 */
package pl.dalrolor.naszezakupy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 13-20: a list's products, and the rules they rest on. */
public class ShoppingTest extends AppTest {
    /**
     * Set only by makeList; null in tests that do not call it.
     */
    DocumentSnapshot list;

    /** A new user's list, with delivery in zł, not yet opened. */
    void makeList(String delivery) {
        signUp();
        click("+ Lista");
        type("Nazwa listy", "Sklep");
        type("Dostawa w zł", delivery);
        click("Zapisz");
        list = list("Sklep");
    }

    String milk() {
        makeList("0");
        // Prices are cents as Long (350 is 3,50 zł), while quantity is stored as a string.
        String path = item(list, "name", "Mleko", "category", "Nabiał", "quantity", "2", "unit", "l", "price", 350L, "bought", false, "url", "https://example.com/mleko");
        click("Sklep");
        return path;
    }

    @Test
    public void opensListGroupedByCategoryWithTotals() {
        makeList("5");
        // Milk 2 × 3,50 = 7,00 unbought; bread has no price; butter 8,00 is bought. Products 15,00
        // plus delivery 5,00 make 20,00, and the one unpriced product marks the sum to pay as
        // incomplete.
        item(list, "name", "Mleko", "category", "Nabiał", "quantity", "2", "unit", "l", "price", 350L, "bought", false);
        item(list, "name", "Chleb", "category", "Pieczywo", "quantity", "1", "unit", "szt.", "price", null, "bought", false);
        item(list, "name", "Masło", "category", "Nabiał", "quantity", "1", "unit", "szt.", "price", 800L, "bought", true);
        click("Sklep");
        // Category headers carry a start icon.
        assertNotNull(((TextView) get("Pieczywo")).getCompoundDrawablesRelative()[0]);
        // Clicking the summary line opens the details dialog.
        click("Do kupienia: 7,00 zł • suma niepełna (1 bez ceny)  ⌄");
        assertEquals("Produkty: 15,00 zł\nDostawa: 5,00 zł\nRazem: 20,00 zł\nPozostałe produkty: 7,00 zł\nProdukty bez ceny: 1", message());
        // The first click folds the category and the second opens it again; bought products stay
        // hidden until shown.
        click("Nabiał");
        assertFalse(shown("Mleko"));
        click("Nabiał");
        assertTrue(shown("Mleko"));
        assertFalse(shown("Masło"));
        click("Pokaż kupione (1)");
        assertTrue(shown("Masło"));
        assertTrue(shown("Ukryj kupione (1)"));
    }

    /** Bought products count in the details, but not as missing from the sum to pay. */
    @Test
    public void boughtProductWithoutPriceLeavesSumComplete() {
        makeList("0");
        item(list, "name", "Chleb", "category", "Pieczywo", "quantity", "1", "unit", "szt.", "price", null, "bought", true);
        // 0.5 × 39,99 = 19,995 zł, rounded half up to 20,00; the unpriced bread is already bought,
        // so the headline is not marked incomplete.
        item(list, "name", "Ser", "category", "Nabiał", "quantity", "0.5", "unit", "kg", "price", 3999L, "bought", false);
        click("Sklep");
        click("Do kupienia: 20,00 zł  ⌄");
        assertEquals("Produkty: 20,00 zł\nDostawa: 0,00 zł\nRazem: 20,00 zł\nPozostałe produkty: 20,00 zł\nProdukty bez ceny: 1", message());
    }

    @Test
    public void marksBoughtAndUndoesUnlessChangedMeanwhile() {
        String path = milk();
        // The bought toggle is found by its content description.
        click("Kupione: Mleko");
        assertEquals(true, stored(path).getBoolean("bought"));
        assertTrue(shown("Kupione: Mleko"));
        click("Cofnij");
        assertEquals(false, stored(path).getBoolean("bought"));
        click("Kupione: Mleko");
        // A write from outside sets bought back, so undo must refuse with a dialog rather than
        // overwrite it.
        stored(path).getReference().update("bought", false);
        idle();
        click("Cofnij");
        assertEquals("Stan produktu już się zmienił. Nie nadpisano zmian.", message());
    }

    @Test
    public void quickAddCreatesThenChangesQuantity() {
        String email = signUp();
        newList("Sklep");
        click("Sklep");
        click("+ Dodaj produkt");
        type("Np. mleko", "Chleb razowy");
        // A new quick-add item is expected to get category "Inne", unit "szt.", quantity "1", and
        // as addedByName the part of the e-mail before "@".
        click("Dodaj Chleb razowy");
        DocumentSnapshot bread = query(list("Sklep").getReference().collection("items")).get(0);
        assertEquals(Arrays.asList("Chleb razowy", "Inne", "szt.", "1", email.split("@")[0]),
            Arrays.asList(bread.get("name"), bread.get("category"), bread.get("unit"), bread.get("quantity"), bread.get("addedByName")));
        // Adding the same name again raises the existing item to "2" instead of making a second
        // document.
        click("Dodaj Chleb razowy");
        assertEquals("2", stored(bread.getReference().getPath()).get("quantity"));
        // Two decreases from 2 leave 1, so this button is expected to stop at 1.
        click("Zmniejsz ilość Chleb razowy");
        click("Zmniejsz ilość Chleb razowy");
        assertEquals("1", stored(bread.getReference().getPath()).get("quantity"));
    }

    /** Exact before prefix before substring, whatever the counts; then the most used first. */
    @Test
    public void quickAddRanksHistory() {
        signUp();
        newList("Sklep");
        click("Sklep");
        click("+ Dodaj produkt");
        // The names are added 3, 2 and 1 times, so with no query the most used comes first.
        for (String name : new String[] {"Napój mleko", "Napój mleko", "Napój mleko", "Mleko owsiane", "Mleko owsiane", "Mleko"}) {
            type("Np. mleko", name);
            click("Dodaj " + name);
        }
        assertEquals(Arrays.asList("Napój mleko", "Mleko owsiane", "Mleko"), shownProducts());
        // Folded "MLEKO" is an exact match for "Mleko", a prefix of "Mleko owsiane" and inside
        // "Napój mleko", and that order must beat the counts.
        type("Np. mleko", "MLEKO");
        assertEquals(Arrays.asList("Mleko", "Mleko owsiane", "Napój mleko"), shownProducts());
    }

    private static List<String> shownProducts() {
        // The grandparent of a result's button is the results container; the first child of each
        // row holds the product name.
        ViewGroup results = (ViewGroup) get("Dodaj Mleko").getParent().getParent();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < results.getChildCount(); i++) names.add(((TextView) ((ViewGroup) results.getChildAt(i)).getChildAt(0)).getText().toString());
        return names;
    }

    @Test
    public void editsProductAfterRefusingBadFields() {
        String path = milk();
        click("Mleko");
        click("Cena i link ▾");
        click("Otwórz link");
        // The link must open as an ACTION_VIEW intent with the stored URL.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/mleko", opened.getDataString());
        type("Produkt", "");
        click("Zapisz");
        assertEquals("Wpisz nazwę", message());
        type("Produkt", "Mleko 2%");
        // Four decimal places is one more than allowed.
        type("Ilość produktu", "1,2345");
        click("Zapisz");
        assertEquals("Ilość: maksymalnie 5 cyfr i 3 miejsca po przecinku", message());
        type("Ilość produktu", "2,5");
        // 2,5 + 1 is shown as "3.5", with a dot.
        click("Zwiększ ilość o jeden");
        assertEquals("3.5", ((EditText) get("Ilość produktu")).getText().toString());
        // Undo puts the quantity back to 2.5, the value that is saved later.
        click("Cofnij ostatnią zmianę ilości");
        click("kg");
        type("Cena za jednostkę w zł", "3,50");
        // Only http and https links are accepted.
        type("Link do produktu", "ftp://example.com");
        click("Zapisz");
        assertEquals("Link musi zaczynać się od https:// lub http://", message());
        type("Link do produktu", "http://example.com/x");
        click("Zapisz");
        DocumentSnapshot saved = stored(path);
        assertEquals(Arrays.asList("Mleko 2%", "2.5", "kg", 350L, "http://example.com/x", false),
            Arrays.asList(saved.get("name"), saved.get("quantity"), saved.get("unit"), saved.get("price"), saved.get("url"), saved.get("bought")));
    }

    /** Above zero, at most 99999,999, digits only. */
    @Test
    public void quantityButtonsKeepQuantityInRange() {
        milk();
        click("Mleko");
        type("Ilość produktu", "1");
        // 1 − 1 would reach zero, and 99999 + 1 would exceed 99999,999; both are refused with a
        // toast.
        click("Zmniejsz ilość o jeden");
        assertEquals("Ilość musi być większa od zera", toast());
        type("Ilość produktu", "99999");
        click("Zwiększ ilość o jeden");
        assertEquals("Maksymalna ilość to 99999,999", toast());
        // A leading zero fails the format check, and the field keeps its text.
        type("Ilość produktu", "012");
        click("Zwiększ ilość o jeden");
        assertEquals("Wpisz ilość: maksymalnie 5 cyfr i 3 miejsca po przecinku", toast());
        assertEquals("012", ((EditText) get("Ilość produktu")).getText().toString());
    }

    @Test
    public void deletesProductOnlyWhenUndoRunsOut() {
        String path = milk();
        click("Mleko");
        // Deleting hides the row at once, and undo brings it back.
        click("Usuń produkt");
        click("Usuń");
        assertFalse(shown("Mleko"));
        click("Cofnij");
        assertTrue(shown("Mleko"));
        click("Mleko");
        click("Usuń produkt");
        click("Usuń");
        // The document stays stored while undo is offered; after 7 s of main-looper time it is
        // gone.
        assertTrue(stored(path).exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(stored(path).exists());
    }

    @Test
    public void picksAndAddsCategory() {
        String path = milk();
        click("Mleko");
        click("Kategoria: Nabiał");
        // Category search matches in part and ignores case.
        type("Szukaj kategorii", "PIECZ");
        click("Pieczywo");
        assertTrue(shown("Kategoria: Pieczywo"));
        click("Kategoria: Pieczywo");
        click("Dodaj kategorię");
        // An empty name is refused by an error on the field, not by a dialog.
        click("Dodaj");
        assertEquals("Wpisz nazwę", ((EditText) get("Nazwa kategorii")).getError().toString());
        type("Nazwa kategorii", "Domowe");
        click("Dodaj");
        click("Zapisz");
        assertEquals("Domowe", stored(path).get("category"));
        click("Mleko");
        click("Kategoria: Domowe");
        type("Szukaj kategorii", "dom");
        // The added category is offered in the list of search results.
        assertTrue(get("Domowe").getParent() instanceof ListView);
    }

    @Test
    public void movesProductByDraggingOntoCategory() {
        String path = milk();
        drag("Mleko", "Alkohol");
        assertEquals("Przeniesiono do: Alkohol", toast());
        assertEquals("Alkohol", stored(path).get("category"));
        // Dropping onto the category it is already in must show no second toast and leave no open
        // drop popup.
        drag("Mleko", "Alkohol");
        assertNull(app.categoryDrop);
        assertEquals(1, org.robolectric.shadows.ShadowToast.shownToastCount());
    }

    /** Long-presses the product, moves the finger onto the category and lifts it. */
    private void drag(String product, String category) {
        View row = get(product);
        // The long press starts the drag and opens the category popup.
        row.performLongClick();
        idle();
        int[] at = new int[2];
        get(category).getLocationOnScreen(at);
        for (int action : new int[] {MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Move and release events land 20 px inside the category's top-left corner on screen.
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 20, at[1] + 20, 0));
        }
        idle();
    }

    @Test
    public void backClosesPopupThenListThenLeaves() {
        milk();
        get("Mleko").performLongClick();
        idle();
        // Back first closes the popup, then the list, and finally finishes the activity.
        app.onBackPressed();
        assertNull(app.categoryDrop);
        assertTrue(shown("+ Dodaj produkt"));
        app.onBackPressed();
        assertTrue(shown("Twoje listy"));
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }
}
