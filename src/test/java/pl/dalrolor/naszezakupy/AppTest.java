package pl.dalrolor.naszezakupy;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Drives MainActivity through its views as a user does: find by text, click, type, idle. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Destroyed before each launch and after each test, so only one MainActivity is alive at a
     * time.
     */
    ActivityController<MainActivity> controller;
    MainActivity app;
    final FirebaseFirestore db = FirebaseFirestore.getInstance();

    void launch() {
        if (controller != null) controller.destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        // Posted work runs only when the main looper is idled, so the first screen is settled
        // before any check.
        idle();
    }

    @After
    public void close() {
        if (controller != null) controller.destroy();
        // FirebaseAuth.getInstance() is one instance for the process, so signing out here stops
        // the next test from starting signed in.
        FirebaseAuth.getInstance().signOut();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String email() {
        return UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Launches signed out and makes a new account through the login page. */
    String signUp() {
        String email = email();
        launch();
        type("E-mail", email);
        // Nine characters, above the eight-character minimum; sign-in tests type the same
        // password.
        type("Hasło", "password1");
        click("Utwórz konto");
        return email;
    }

    /** Makes a private list on the home page. */
    static void newList(String name) {
        click("+ Lista");
        type("Nazwa listy", name);
        click("Zapisz");
    }

    /** The stored list of the signed-in user with that name. */
    DocumentSnapshot list(String name) {
        // Throws if no such list is stored; with several of one name, the first returned is taken.
        return query(db.collection("lists").whereEqualTo("owner", app.uid()).whereEqualTo("name", name)).get(0);
    }

    /** Stores a product on the list as another household member's phone would, and returns its path. */
    String item(DocumentSnapshot list, Object... fields) {
        DocumentReference reference = list.getReference().collection("items").document();
        reference.set(app.m(fields));
        // Idles so the write and the app's listeners settle before the path is used.
        idle();
        return reference.getPath();
    }

    /** The shown view whose text (its first line), hint or description is value, top window first; else null. */
    static View find(String value) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // Walked from the last window, so a dialog or popup wins over the same text on the screen
        // beneath it.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), value);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, String value) {
        // A hidden view is skipped together with everything inside it, so shown() is false for
        // hidden text.
        if (!view.isShown()) return null;
        if (value.equals(String.valueOf(view.getContentDescription()))) return view;
        // Only the first line counts, so a multi-line row is found by its heading.
        if (view instanceof TextView && (((TextView) view).getText().toString().split("\n")[0].equals(value) || value.equals(String.valueOf(((TextView) view).getHint())))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), value);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View get(String value) {
        View view = find(value);
        assertNotNull("not shown: " + value, view);
        return view;
    }

    static boolean shown(String value) {
        return find(value) != null;
    }

    /** Taps the view or, inside a list, its row; else the nearest parent that takes taps. */
    static void click(String value) {
        View view = get(value);
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView) && view.getParent() instanceof View) view = (View) view.getParent();
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            // Rows of an AdapterView take taps through its item-click listener, not performClick.
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else view.performClick();
        idle();
    }

    /** Types into the field with that hint or description, or the one right below that label. */
    static void type(String label, String value) {
        View view = get(label);
        if (!(view instanceof EditText)) {
            // For a label, the field must be its next sibling in the same parent and an EditText.
            ViewGroup parent = (ViewGroup) view.getParent();
            view = parent.getChildAt(parent.indexOfChild(view) + 1);
        }
        ((EditText) view).setText(value);
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the dialog shown last, an error or the costs, while it shows. */
    static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Fails if no dialog was ever shown; a dismissed dialog gives null.
        return dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    /** The stored document at path, as the app reads it. */
    DocumentSnapshot stored(String path) {
        // The path alternates collection and document: "lists/a/items/b" reads collection lists,
        // document a, collection items, document b.
        String[] parts = path.split("/");
        DocumentReference reference = db.collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) reference = reference.collection(parts[i]).document(parts[i + 1]);
        return reference.get().getResult();
    }

    /** The documents that the query finds now. */
    static List<DocumentSnapshot> query(Query query) {
        List<DocumentSnapshot> found = new ArrayList<>();
        // Keeps only what the listener delivers while idling; the listener is then removed.
        ListenerRegistration registration = query.addSnapshotListener((snapshot, error) -> snapshot.forEach(found::add));
        idle();
        registration.remove();
        return found;
    }
}
