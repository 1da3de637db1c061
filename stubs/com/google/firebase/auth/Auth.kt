// Stand-in for Firebase Auth: nobody is signed in until signInWithCredential gets a Google id token;
// the user's uid is that token. Nothing is sent anywhere.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> =
        Tasks.forResult(AuthResult(FirebaseUser(credential.idToken).also { currentUser = it }))

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }
        @JvmStatic fun getInstance() = shared
    }
}

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val idToken: String)

object GoogleAuthProvider {
    @JvmStatic fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken!!)
}
