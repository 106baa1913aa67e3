// Stand-in for the Firebase Realtime Database, which no registry here serves. It does its server's
// work on this machine: setValue writes the value as JSON to a file named after the reference path,
// under the folder that system property firebase.database.dir names (default: the temp folder).
// Only the members that the app calls are here.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.io.File

class FirebaseDatabase private constructor() {

    fun getReference(path: String) = DatabaseReference(path)

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

class DatabaseReference internal constructor(private val path: String) {

    fun child(pathString: String) = DatabaseReference("$path/$pathString")

    /** Replaces whatever was stored at this path, as the server does. */
    fun setValue(value: Any?): Task<Void> = try {
        val root = System.getProperty("firebase.database.dir") ?: System.getProperty("java.io.tmpdir")
        val file = File(root, "$path.json")
        file.parentFile?.mkdirs()
        file.writeText(JSONObject.wrap(value).toString())
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
