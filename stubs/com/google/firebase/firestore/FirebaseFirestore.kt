// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which no registry here
// serves. A small in-memory document store with only the members the app calls: documents live as
// long as the process, results come as play-services Tasks whose listeners run on the main thread.
// FieldValue.serverTimestamp() is stored as the java.util.Date of the write.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.Date

class FirebaseFirestore private constructor() {
    private val documents = mutableMapOf<String, MutableMap<String, Any>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    @Synchronized
    internal fun read(path: String): Map<String, Any>? = documents[path]?.toMap()

    @Synchronized
    internal fun merge(path: String, data: Map<String, Any>, mustExist: Boolean): Task<Void> {
        val document = documents[path]
            ?: if (mustExist) {
                return Tasks.forException(FirebaseFirestoreException(
                    "NOT_FOUND: No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND))
            } else {
                mutableMapOf<String, Any>().also { documents[path] = it }
            }
        val now = Date()
        data.forEach { (field, value) -> document[field] = if (value is FieldValue) now else value }
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(firestore.read(path)))

    /** Only SetOptions.merge() exists here, so set always merges the fields into the document. */
    fun set(data: Map<String, Any>, options: SetOptions): Task<Void> = firestore.merge(path, data, mustExist = false)

    fun update(data: Map<String, Any>): Task<Void> = firestore.merge(path, data, mustExist = true)
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any>?) {
    fun exists() = data != null

    fun getString(field: String) = data?.get(field) as String?
}

class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge() = SetOptions()
    }
}

class FieldValue private constructor() {
    companion object {
        @JvmStatic
        fun serverTimestamp() = FieldValue()
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND, PERMISSION_DENIED }
}
