// Stand-in for com.google.firebase.auth (firebase-auth): an in-memory e-mail/password sign-in service.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser(val email: String?)

class AuthResult

/**
 * Keeps the password each e-mail first signed in with; a later sign-in must give the same one.
 * The signed-in user stays until [signOut].
 */
class FirebaseAuth private constructor() {
    private val passwords = HashMap<String, String>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (email.isEmpty() || password.isEmpty())
            return Tasks.forException(IllegalArgumentException("Given String is empty or null"))
        if (passwords.getOrPut(email) { password } != password)
            return Tasks.forException(Exception("The password is invalid"))
        currentUser = FirebaseUser(email)
        return Tasks.forResult(AuthResult())
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
