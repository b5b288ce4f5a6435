// Stand-in for Firebase Authentication (a sign-in service, not served here): accounts live in
// memory for the process, and each call answers with a real, already completed Task.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private FirebaseUser current;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return current;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Unlike Firebase, this checks no e-mail format and no six-character password minimum.
        if (email.isEmpty() || password.isEmpty()) return fail("Podaj e-mail i hasło");
        if (users.containsKey(email)) return fail("Konto z tym adresem e-mail już istnieje");
        passwords.put(email, password);
        return signIn(email);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!password.equals(passwords.get(email))) return fail("Nieprawidłowy e-mail lub hasło");
        return signIn(email);
    }

    /** No mail server here: nothing is sent. */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (email.isEmpty()) return fail("Podaj e-mail");
        return Tasks.forResult(null);
    }

    /** Signs in the Google account that the ID token names, creating its user on first use. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String email = credential.email();
        if (email == null) return fail("Nieprawidłowy token Google");
        return signIn(email);
    }

    public void signOut() {
        current = null;
    }

    private Task<AuthResult> signIn(String email) {
        current = users.computeIfAbsent(email, key -> new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), key));
        return Tasks.forResult(new AuthResult());
    }

    private static <T> Task<T> fail(String message) {
        // Firebase fails with FirebaseAuthException subclasses instead.
        return Tasks.forException(new IllegalArgumentException(message));
    }
}
