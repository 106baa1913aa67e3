// Stand-in for Firebase Authentication, which no registry here serves. A plain sign-in stand-in,
// not the service: accounts live in memory for the life of the process. Only the members that the
// app calls are here; results are play-services Tasks, as the real API gives.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {

    private val accounts = mutableMapOf<String, FirebaseUser>()

    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val user = accounts[email]
        return when {
            user == null -> Tasks.forException(Exception("There is no user record corresponding to this identifier."))
            user.password != password -> Tasks.forException(Exception("The password is invalid."))
            else -> signedIn(user)
        }
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = when {
        email in accounts -> Tasks.forException(Exception("The email address is already in use by another account."))
        password.length < 6 -> Tasks.forException(Exception("The given password is invalid. [ Password should be at least 6 characters ]"))
        else -> signedIn(FirebaseUser(email, UUID.randomUUID().toString(), password).also { accounts[email] = it })
    }

    fun signOut() {
        currentUser = null
    }

    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class AuthResult(val user: FirebaseUser)

class FirebaseUser internal constructor(val email: String?, val uid: String, internal var password: String) {

    fun updatePassword(password: String): Task<Void> {
        this.password = password
        return Tasks.forResult(null)
    }
}
