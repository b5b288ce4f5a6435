/*
 * Exercises the account flows through the AppTest helpers: each test starts MainActivity with
 * launch or signUp, drives it by the texts its views show, and checks both the screen and
 * FirebaseAuth's current user. AppTest.close destroys the activity and signs out after every test,
 * so each test starts signed out. signUp uses a random e-mail with the password "password1", which
 * is why later sign-ins retype that password.
 */
package pl.dalrolor.naszezakupy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

/** Jobs 1-5 and 12: start, account, sign-in, Google sign-in, password reset, sign out. */
public class AccountTest extends AppTest {
    @Test
    public void startsOnLoginPageOrHomeWhenSignedIn() {
        // Signed out, the first screen must show every login-page text listed below.
        launch();
        for (String text : new String[] {"Nasze Zakupy", "E-mail", "Hasło", "Zaloguj się", "Utwórz konto", "Zaloguj przez Google", "Nie pamiętam hasła"}) {
            assertTrue(text, shown(text));
        }
        // signUp leaves the new user signed in, and launch destroys the old activity and builds a
        // new one, so the home page here shows the session survives a restart.
        signUp();
        launch();
        assertTrue(shown("Twoje listy"));
        assertFalse(shown("Zaloguj się"));
    }

    @Test
    public void createsAccountWithLongEnoughPassword() {
        launch();
        type("E-mail", "short@example.com");
        type("Hasło", "1234567");
        click("Utwórz konto");
        // Seven characters is one below the minimum the toast names, so no account may be created
        // and the current user stays null.
        assertEquals("Użyj hasła o długości co najmniej 8 znaków", toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        String email = signUp();
        assertTrue(shown("Twoje listy"));
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void signsInAfterWrongPasswordWasRefused() {
        String email = signUp();
        // A list is made before signing out so that the later sign-in can be checked to bring the
        // account's data back.
        click("+ Lista");
        type("Nazwa listy", "Moja lista");
        click("Zapisz");
        click("Konto");
        click("Wyloguj");
        type("E-mail", email);
        type("Hasło", "wrong-password");
        click("Zaloguj się");
        assertEquals("Nieprawidłowy e-mail lub hasło", message());
        assertTrue(shown("Zaloguj się"));
        // Only the password is retyped; the e-mail field keeps the address typed above.
        type("Hasło", "password1");
        click("Zaloguj się");
        assertTrue(shown("Twoje listy"));
        assertTrue(shown("Moja lista"));
    }

    @Test
    public void signsInWithGoogleAccountOfThePhone() {
        launch();
        click("Zaloguj przez Google");
        // With no accounts added, the shadow getCredential answers TYPE_NO_CREDENTIAL, and a
        // dialog is expected while the login page stays.
        assertNotNull(message());
        assertTrue(shown("Zaloguj się"));
        String email = email();
        // The shadow answers with the first added account, whose e-mail goes into the returned ID
        // token.
        ShadowCredentialManager.addAccount(email);
        click("Zaloguj przez Google");
        assertTrue(shown("Twoje listy"));
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void sendsPasswordResetOnlyWithEmail() {
        launch();
        click("Nie pamiętam hasła");
        // With an empty e-mail field the request is refused by a toast.
        assertEquals("Wpisz e-mail", toast());
        type("E-mail", email());
        click("Nie pamiętam hasła");
        // The random address has no account, yet the same confirmation is expected.
        assertEquals("Sprawdź pocztę, jeśli konto istnieje.", toast());
    }

    @Test
    public void signOutShowsLoginPageWithNothingOfTheAccount() {
        signUp();
        click("+ Lista");
        type("Nazwa listy", "Sekretna lista");
        click("Zapisz");
        click("Konto");
        click("Wyloguj");
        assertTrue(shown("Zaloguj się"));
        // shown searches every window, so the list name must be gone from all of them.
        assertFalse(shown("Sekretna lista"));
        assertFalse(shown("Twoje listy"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
