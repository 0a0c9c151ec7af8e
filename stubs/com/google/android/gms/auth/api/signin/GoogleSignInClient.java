/**
 * Stand-in for Google Play services' GoogleSignInClient: a test account is always signed in, so a
 * silent sign-in succeeds at once, with no network.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        return Tasks.forResult(new GoogleSignInAccount());
    }
}
