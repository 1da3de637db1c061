/*
 * Handles the result of the Google sign-in activity: it reads the signed-in account from the
 * returned intent, logs the account id, and hands the account's ID token to the activity's
 * googleLoginDialog for Firebase sign-in.
 */
package com.jalveria.gfxtool.activity

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.jalveria.gfxtool.tools.puts

internal class GoogleSignInResultCallback(private val activity: MainActivity) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; the catch below
            // only prints the stack trace, so the dialog is then never called.
            val account = task.getResult(ApiException::class.java)!!
            puts("firebaseAuthWithGoogle:" + account.id)
            activity.googleLoginDialog.firebaseAuthWithGoogle(account.idToken!!)
        } catch (e: ApiException) {
            e.printStackTrace()
        }
    }
}
