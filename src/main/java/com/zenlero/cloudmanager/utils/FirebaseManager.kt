/*
 * Keeps one shared object for Firebase sign-in and per-device push subscription records. Entries
 * live at push_subscription/<sha256 of the lowercased email>/<instance token> and hold the device
 * SDK level. addAccountIfNotExist reads that node once and calls addAccount only when it is empty.
 * signinFirebase blocks its calling thread until the sign-in task finishes.
 */
package com.zenlero.cloudmanager.utils

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import java.util.Locale

class FirebaseManager private constructor(ctx: Context) {
    val ctx: Context = ctx

    private val TAG = FirebaseManager::class.qualifiedName

    fun initFirebase() {
        FirebaseApp.initializeApp(ctx)
        Log.e(TAG, "init firebase")
    }

    fun signoutFirebase() {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        Log.e(TAG, "signed out")
    }

    fun isSingnedInFirebase(): Boolean {
        val auth = FirebaseAuth.getInstance()
        // A null user or a null email makes the chain null, and null == false is false, so only a
        // non-empty email gives true.
        return auth?.currentUser?.email?.isNullOrEmpty() == false
    }

    fun signinFirebase(email: String, password: String): Boolean {
        // Locale.ROOT keeps the lowercasing the same whatever the device locale, so the same
        // address always maps to the same key.
        val username = email.toLowerCase(Locale.ROOT)
        Log.e(TAG, "signing in")
        val auth = FirebaseAuth.getInstance()
        // Tasks.await rethrows a failed sign-in as an exception, so a wrong password throws rather
        // than returning false.
        Tasks.await(auth.signInWithEmailAndPassword(username, password))
        return isSingnedInFirebase()
    }

    fun addAccount(email: String) {
        val username = email.toLowerCase(Locale.ROOT)
        val database = FirebaseDatabase.getInstance()
        val pushSubscriptionsRef = database.reference

        val email = sha256(username)
        val deviceId = FirebaseInstanceId.getInstance().token?.let { it } ?: ""
        // Key order is fixed as subscription root, hashed email, then device token; removeAccount
        // and addAccountIfNotExist must build the same path.
        val userRef = pushSubscriptionsRef?.child("push_subscription")?.child(email)?.child(deviceId)

        // Both listeners only log, so callers are never told whether the write succeeded.
        val signInTask = userRef?.setValue(Build.VERSION.SDK_INT)

        signInTask?.addOnFailureListener {
            Log.e(TAG, "addAccount addOnFailureListener() $it")
        }

        signInTask?.addOnSuccessListener {
                Log.e(TAG, "addAccount addOnSuccessListener() $it")
        }
    }

    fun removeAccount(email: String) {
        val username = email.toLowerCase(Locale.ROOT)
        val database = FirebaseDatabase.getInstance()
        val pushSubscriptionsRef = database.reference

        val email = sha256(username)
        val deviceId = FirebaseInstanceId.getInstance().token?.let { it } ?: ""
        val userRef = pushSubscriptionsRef?.child("push_subscription")?.child(email)?.child(deviceId)

        // Deletes only this device's node, leaving other devices under the same hashed email
        // untouched.
        val signUpTask = userRef?.removeValue()

        signUpTask?.addOnFailureListener {
            Log.e(TAG, "removeAccount addOnFailureListener() $it")
        }

        signUpTask?.addOnSuccessListener {
                Log.e(TAG, "removeAccount addOnSuccessListener() $it")
        }
    }

    fun addAccountIfNotExist(email: String) {
        val username = email.toLowerCase(Locale.ROOT)
        val database = FirebaseDatabase.getInstance()
        val pushSubscriptionsRef = database.reference
        val email = sha256(username)
        val deviceId = FirebaseInstanceId.getInstance().token?.let { it } ?: ""
        val userRef = pushSubscriptionsRef?.child("push_subscription")?.child(email)?.child(deviceId)
        // A single-value read fires once and detaches, so this check does not keep watching the
        // node.
        userRef?.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.value == null) {
                    Log.e(TAG, "doesn't exists")
                    // Passing the already lowercased username is fine, since addAccount lowercases
                    // again with the same result.
                    addAccount(username)
                } else {
                    Log.e(TAG, "exists")
                }
            }

            // A read error is swallowed, so nothing is written in that case.
            override fun onCancelled(databaseError: DatabaseError) {
                // Failed to read value
            }
        })
    }

    companion object {
        @Volatile
        private var instance: FirebaseManager? = null

        public fun getInstance(ctx: Context): FirebaseManager {
            return instance ?: synchronized(this) {
                instance
                    ?: FirebaseManager(ctx).also { instance = it }
            }
        }
    }
}
