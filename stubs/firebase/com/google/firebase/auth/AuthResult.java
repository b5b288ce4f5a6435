// Stand-in for Firebase Authentication's result of a sign-in (see FirebaseAuth).
package com.google.firebase.auth;

public final class AuthResult {
    AuthResult() {}
}
