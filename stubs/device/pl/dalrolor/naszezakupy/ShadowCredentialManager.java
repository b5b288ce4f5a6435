// Stand-in for the phone's Google account service behind Credential Manager, which Robolectric
// lacks: a shadow of the framework's CredentialManager that answers from the Google accounts
// added to this stand-in phone (none by default).
package pl.dalrolor.naszezakupy;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    private static final String GOOGLE_ID = "com.google.android.libraries.identity.googleid.";
    private static final List<String> accounts = new ArrayList<>();

    /** Signs a Google account in on this phone. */
    public static void addAccount(String email) {
        accounts.add(email);
    }

    @Resetter
    public static void reset() {
        accounts.clear();
    }

    /** Answers a Google ID token for the first account, naming it and the app's server client id. */
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        if (accounts.isEmpty()) {
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "Brak konta Google na telefonie")));
            return;
        }
        // Answers with the first account and no account picker, ignoring the cancellation signal,
        // where the real CredentialManager lets the user choose.
        String email = accounts.get(0);
        String clientId = request.getCredentialOptions().get(0).getCredentialRetrievalData().getString(GOOGLE_ID + "BUNDLE_KEY_SERVER_CLIENT_ID");
        Bundle data = new Bundle();
        data.putString(GOOGLE_ID + "BUNDLE_KEY_ID", email);
        try {
            data.putString(GOOGLE_ID + "BUNDLE_KEY_ID_TOKEN", new JSONObject().put("aud", clientId).put("email", email).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        GetCredentialResponse response = new GetCredentialResponse(new Credential(GOOGLE_ID + "TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", data));
        executor.execute(() -> callback.onResult(response));
    }
}
