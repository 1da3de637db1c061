// Stand-in for Google sign-in: the sign-in intent goes to whoever answers it (a test or a run); its
// result intent signs in only when it carries an "idToken" extra, else the account task fails.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_ID_TOKEN = "idToken"

    @JvmStatic fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient()

    @JvmStatic fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val idToken = data?.getStringExtra(EXTRA_ID_TOKEN)
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
        return Tasks.forResult(GoogleSignInAccount(idToken, idToken))
    }
}

class GoogleSignInClient internal constructor() {
    val signInIntent: Intent get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
}

class GoogleSignInAccount internal constructor(val id: String?, val idToken: String?)

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this
        fun requestEmail() = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
