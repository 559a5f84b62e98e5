/*
 * Sends a log entry to the Firebase Realtime Database under the device's stored code, off the
 * calling thread. Each record call starts its own IO coroutine and returns at once. The caller
 * learns of completion only through the optional callback, which runs once whether the write
 * finishes or setup throws.
 */
package com.evroza.booking.util

import android.util.Log
import com.google.firebase.database.FirebaseDatabase
import com.evroza.booking.repository.local.prefrences.BasePref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FirebaseLogger {

    fun record(level: String?, message: String, obj: Any, onComplete: (() -> Unit)? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val crashData = hashMapOf(
                    "level" to (level ?: EXCEPTION),
                    "message" to message,
                    "obj" to obj.toString(),
                )

                // The device code read from BasePref becomes the child key, so entries group as
                // crashes/<code>/<generated key>.
                val code = BasePref.INSTANCE.getString(CONSTANT.code.toString())
                val crashesRef = FirebaseDatabase.getInstance()
                    .reference
                    .child("crashes")
                    .child(code)
                    .push() // auto-generates unique key

                val task = crashesRef.setValue(crashData)
                // The complete listener fires on success and on failure, so onComplete runs either
                // way.
                task.addOnCompleteListener {
                    Log.d(TAG, "Crash log pushed to Firebase")
                    onComplete?.invoke()
                }
            } catch (e: Exception) {
                Log.e(TAG, "record: Firebase log failed", e)
                onComplete?.invoke()
            }
        }
    }

    companion object {
        private const val LOGS_OBJECT = "logs_object"
        private const val TAG = "SignageLogger"

        const val LEVEL="level"
        const val EXCEPTION = "exception"
        const val WARNING = "warning"
        const val INFO = "info"
        const val DEBUG = "debug"
    }

}
