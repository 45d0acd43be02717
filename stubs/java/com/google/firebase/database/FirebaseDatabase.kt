// Stand-in for com.google.firebase.database (firebase-database): an in-memory JSON tree of nodes.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)
    fun onCancelled(databaseError: DatabaseError)
}

class DatabaseError

/** The value at a path when it was read: a leaf value, a Map of children, or null when nothing is there. */
class DataSnapshot(val value: Any?)

/** A path into the tree of [FirebaseDatabase]; writing and reading go through the database's root. */
class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    fun child(pathString: String) =
        DatabaseReference(db, path + pathString.split('/').filter { it.isNotEmpty() })

    fun setValue(value: Any?): Task<Void> {
        db.write(path, value)
        return Tasks.forResult(null)
    }

    fun removeValue(): Task<Void> = setValue(null)

    /** Answers once, later on the main thread, with the value stored at this path. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val snapshot = DataSnapshot(db.read(path))
        Handler(Looper.getMainLooper()).post { listener.onDataChange(snapshot) }
    }
}

class FirebaseDatabase private constructor() {
    private val root = HashMap<String, Any?>()

    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    internal fun read(path: List<String>): Any? {
        var node: Any? = root
        for (k in path) node = (node as? Map<String, Any?>)?.get(k)
        return copy(node)
    }

    /** Stores [value] at [path], replacing what was there; null removes it and any parents left empty. */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    internal fun write(path: List<String>, value: Any?) {
        if (path.isEmpty()) {
            root.clear()
            (value as? Map<String, Any?>)?.let { root.putAll(it) }
            return
        }
        val parents = ArrayList<HashMap<String, Any?>>()
        var node = root
        for (k in path.dropLast(1)) {
            parents.add(node)
            node = node[k] as? HashMap<String, Any?> ?: HashMap<String, Any?>().also { node[k] = it }
        }
        if (value == null) node.remove(path.last()) else node[path.last()] = copy(value)
        for (i in parents.indices.reversed()) {
            if (node.isNotEmpty()) break
            parents[i].remove(path[i])
            node = parents[i]
        }
    }

    /** Maps are copied so that later changes of the caller's map don't reach the tree; numbers read back as Long or Double. */
    private fun copy(v: Any?): Any? = when (v) {
        is Map<*, *> -> HashMap<String, Any?>().apply { v.forEach { (k, c) -> put(k.toString(), copy(c)) } }
        is Float, is Double -> (v as Number).toDouble()
        is Number -> v.toLong()
        else -> v
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}
