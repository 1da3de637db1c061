/*
 * Shows a full-screen prompt with three choices: Google sign-in, skip for now, or never show it
 * again. build starts a coroutine that sets the layout on the main thread, wires the three
 * buttons, stretches the window and then shows the dialog. The sign-in button passes Google's
 * sign-in intent to the activity's launchGoogleSignIn launcher. firebaseAuthWithGoogle turns an ID
 * token into a Firebase credential. On success it starts config synchronization for the signed-in
 * user and closes the dialog.
 */
package com.jalveria.gfxtool.dialogs

import android.app.Dialog
import android.content.Context
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.edit
import androidx.lifecycle.LifecycleCoroutineScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.jalveria.gfxtool.R
import com.jalveria.gfxtool.activity.MainActivity
import com.jalveria.gfxtool.tools.ConfigJson
import com.jalveria.gfxtool.tools.firebaseAuth
import com.jalveria.gfxtool.tools.puts
import kotlinx.coroutines.Dispatchers.Default
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GoogleLoginDialog(private val mainActivity: MainActivity, private val lifecycle: LifecycleCoroutineScope) : Dialog(mainActivity, R.style.Full) {
    /**
     * Resolved on first use from the shared firebaseAuth value.
     */
    private val auth: FirebaseAuth by lazy { firebaseAuth }

    fun firebaseAuthWithGoogle(idToken: String) {
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(mainActivity) { task ->
                if (task.isSuccessful) {
                    // The sync runs on IO, so dismiss below does not wait for it; if the result
                    // carries no user, the coroutine ends without syncing.
                    lifecycle.launch(IO) {
                        ConfigJson.single_instance.synchronizingConfig(task.result?.user ?: return@launch)
                    }
                    puts("signInWithCredential:success")
                    dismiss()
                } else puts("signInWithCredential:failure", task.exception)
            }
    }

    /**
     * Requests an ID token for the web client id so it can later be exchanged for a Firebase
     * credential, plus the user's email.
     */
    private val googleSignInOptions: GoogleSignInOptions by lazy {
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(mainActivity.getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
    }

    fun build(): Job = lifecycle.launch(Default) {
        setCanceledOnTouchOutside(false)
        withContext(Main) {
            // The layout must be set before the findViewById lookups below, or they would find no
            // views.
            setContentView(R.layout.google_dialog)
        }

        findViewById<TextView>(R.id.skip).setOnClickListener {
            dismiss()
        }
        findViewById<LinearLayout>(R.id.google_in).setOnClickListener {
            lifecycle.launch(Default) {
                mainActivity.launchGoogleSignIn.launch(
                    GoogleSignIn.getClient(mainActivity, googleSignInOptions)
                        .signInIntent
                )
            }
        }
        findViewById<TextView>(R.id.skip_ever).setOnClickListener {
            // Stores showGoogleSignIn as false in the private "Settings" preferences before
            // closing.
            mainActivity.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit {
                putBoolean("showGoogleSignIn", false)
            }
            dismiss()
        }

        // Stretch the dialog to fill the whole screen
        window?.let {
            val params = WindowManager.LayoutParams()
            // Starts from the window's current attributes so only width and height change.
            params.copyFrom(it.attributes)
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            it.attributes = params
        }

        // Shown only after the content, listeners and full-screen size are in place.
        withContext(Main) { show() }
    }
}
