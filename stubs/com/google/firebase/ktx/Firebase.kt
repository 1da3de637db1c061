// Stand-in for the Firebase Kotlin entry point: the object that the service extensions hang on.
package com.google.firebase.ktx

object Firebase
