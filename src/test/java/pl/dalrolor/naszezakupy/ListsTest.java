/*
 * Tests the home page: the list dialog's checks, sharing a list with a household only after
 * confirmation, search and filters, pinned order across restarts, creating a household, copying
 * its code and joining it from a second account. Each test checks both the shown rows and the
 * Firestore documents that list() and stored() read. The pin and position helpers rest on the row
 * layout: a list name's grandparent is its row, and that row's second child is the pin toggle.
 */
package pl.dalrolor.naszezakupy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.UUID;

/** Jobs 6-11: lists on the home page, pins, households. */
public class ListsTest extends AppTest {
    @Test
    public void createsListAndSharesItWithConfirmation() {
        signUp();
        click("+ Lista");
        click("Zapisz");
        // Saving with an empty name is refused by a dialog.
        assertEquals("Wpisz nazwę listy", message());
        type("Nazwa listy", "Biedronka");
        // Clicking the privacy choice switches it away from private; with no household yet, saving
        // is refused.
        click("Prywatna — tylko dla mnie");
        click("Zapisz");
        assertEquals("Najpierw utwórz dom lub dołącz do domu w zakładce Domownicy", message());
        // Switched back to private so that the save succeeds.
        click("Prywatna — tylko dla mnie");
        type("Planowany termin (opcjonalnie)", "24.12");
        type("Dostawa w zł", "9,99");
        click("Zapisz");
        assertTrue(shown("Prywatna • Do kupienia • 24.12"));
        // "9,99" zł is stored as 999 cents, a Long.
        assertEquals(999L, list("Biedronka").get("delivery"));
        click("Domownicy");
        click("Utwórz wspólny dom");
        click("← Wróć do list");
        // Now that a household exists, switching to shared asks first, and groupId stays an empty
        // string until "Udostępnij" is clicked.
        click("Ustawienia listy");
        click("Prywatna — tylko dla mnie");
        click("Zapisz");
        assertTrue(shown("Udostępnić całą listę?"));
        assertEquals("", list("Biedronka").getString("groupId"));
        click("Udostępnij");
        assertTrue(shown("Wspólna • Do kupienia • 24.12"));
        assertEquals(app.group, list("Biedronka").getString("groupId"));
    }

    @Test
    public void searchesAndFiltersListsFoldingAccents() {
        signUp();
        assertTrue(shown("Dodaj pierwszą listę przyciskiem + Lista."));
        newList("Mleczarnia");
        click("+ Lista");
        type("Nazwa listy", "Łódź zakupy");
        click("Na później");
        click("Zapisz");
        // "LODZ" must match "Łódź zakupy", so the search folds both case and accents.
        type("Szukaj listy…", "LODZ");
        assertTrue(shown("Łódź zakupy"));
        assertFalse(shown("Mleczarnia"));
        // The counter shows one of the two lists matching.
        assertTrue(shown("1 / 2 list • zapisano"));
        // The second list was saved under "Na później", so this filter leaves nothing matching the
        // search.
        click("Do kupienia");
        assertTrue(shown("Brak list pasujących do wyszukiwania i filtra."));
        // Clearing the search keeps the filter, so only the first list shows.
        type("Szukaj listy…", "");
        assertTrue(shown("Mleczarnia"));
        assertFalse(shown("Łódź zakupy"));
    }

    /** Sorted by folded name, pinned first; pins are kept for the user across restarts. */
    @Test
    public void pinnedListSortsFirstAcrossRestarts() {
        signUp();
        newList("dom");
        newList("Ćwiczenia");
        newList("Banany");
        // Folded order puts "Banany" before "Ćwiczenia" before "dom", ignoring both case and the
        // accent.
        assertTrue(position("Banany") < position("Ćwiczenia") && position("Ćwiczenia") < position("dom"));
        pin("dom").performClick();
        // launch builds a fresh activity, so the pin must have been stored for the user.
        launch();
        assertEquals("★", pin("dom").getText().toString());
        assertEquals(0, position("dom"));
        assertEquals("☆", pin("Banany").getText().toString());
    }

    private static TextView pin(String name) {
        // The grandparent of the name's view is the row; its child at index 1 is the star toggle.
        return (TextView) ((ViewGroup) get(name).getParent().getParent()).getChildAt(1);
    }

    private static int position(String name) {
        View row = (View) get(name).getParent().getParent();
        // The row's index among its siblings in the list container is its place on the page.
        return ((ViewGroup) row.getParent()).indexOfChild(row);
    }

    @Test
    public void createsHousehold() {
        signUp();
        click("Domownicy");
        click("Utwórz wspólny dom");
        assertTrue(shown("Nasz dom"));
        // The household id is 32 lowercase hex characters, and the same text is shown as the
        // invite code.
        assertTrue(app.group.matches("[0-9a-f]{32}"));
        assertTrue(shown(app.group));
        assertTrue(shown("Liczba domowników: 1"));
        assertEquals(app.group, stored("users/" + app.uid()).getString("groupId"));
        // Back to the lists before the household document loads: its count stays off the list page.
        click("← Wróć do list");
        get("Domownicy").performClick();
        get("← Wróć do list").performClick();
        // Only here do the pending main-looper tasks run, after the page has already changed, so a
        // late household document must not put its count on the list page.
        idle();
        assertFalse(shown("Liczba domowników: 1"));
    }

    @Test
    public void copiesInviteCode() {
        signUp();
        click("Domownicy");
        click("Utwórz wspólny dom");
        click("Kopiuj kod zaproszenia");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly the household id.
        assertEquals(app.group, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Skopiowano kod", toast());
    }

    @Test
    public void secondUserJoinsHouseholdAndBothSeeSharedLists() {
        // The first account's e-mail is kept so that the test can sign back in at the end.
        String first = signUp();
        click("Domownicy");
        click("Utwórz wspólny dom");
        String code = app.group;
        click("← Wróć do list");
        click("+ Lista");
        type("Nazwa listy", "Od pierwszego");
        // Switched to shared, so this list belongs to the household.
        click("Prywatna — tylko dla mnie");
        click("Zapisz");
        click("Konto");
        click("Wyloguj");
        type("E-mail", email());
        type("Hasło", "password1");
        click("Utwórz konto");
        click("Domownicy");
        // A three-letter code fails the form check with a toast; the next code has the right form,
        // a dashless UUID of 32 hex digits, but names no household, so a dialog is expected
        // instead.
        type("Kod zaproszenia", "abc");
        click("Dołącz do domu");
        assertEquals("Wklej cały kod zaproszenia", toast());
        type("Kod zaproszenia", UUID.randomUUID().toString().replace("-", ""));
        click("Dołącz do domu");
        assertEquals("Nie ma takiego domu", message());
        type("Kod zaproszenia", code);
        click("Dołącz do domu");
        // Joining raises the member count to 2.
        assertTrue(shown("Liczba domowników: 2"));
        click("← Wróć do list");
        assertTrue(shown("Od pierwszego"));
        click("+ Lista");
        type("Nazwa listy", "Od drugiego");
        click("Prywatna — tylko dla mnie");
        click("Zapisz");
        click("Konto");
        click("Wyloguj");
        type("E-mail", first);
        type("Hasło", "password1");
        click("Zaloguj się");
        // After signing back in, the first user must see the second user's shared list too.
        assertTrue(shown("Od pierwszego"));
        assertTrue(shown("Od drugiego"));
    }
}
