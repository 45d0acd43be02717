/*
 * Keeps a process-wide text log in memory and shows it in a dialog. Callers reach the single
 * instance through getInstance, append lines, clear them with resetBuffer, and call showBuffer to
 * display the current text with buttons to close it or copy it.
 */
package com.zenlero.cloudmanager.utils

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.widget.AppCompatEditText

import com.zenlero.cloudmanager.R

import org.jetbrains.anko.runOnUiThread

class UserLog {

    private val TAG = UserLog::class.qualifiedName

    /**
     * Grows by one line per appendLog call until resetBuffer empties it.
     */
    private var buffer: String = ""

    /**
     * Set while a dialog from showBuffer is open, and null otherwise.
     */
    var currentDialog: Dialog? = null

    /**
     * Appending "a" and then "b" leaves the buffer as "a\nb\n".
     */
    fun appendLog(str: String) {
        buffer += "$str\n"
    }

    fun resetBuffer() {
        buffer = ""
    }

    fun showBuffer(ctx: Context) {
        // The dialog is built and shown on the main thread; inside this block, this is the
        // Context.
        ctx.runOnUiThread {
            val dialog = Dialog(this)
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val v = inflater.inflate(R.layout.debug_dialog, null)
            // The text field gets the buffer as it was when the dialog opened.
            v.findViewById<AppCompatEditText>(R.id.debug_info).setText(buffer)
            v.findViewById<View>(R.id.ok_btn).setOnClickListener {
                dialog.dismiss()
            }

            v.findViewById<View>(R.id.copy_btn).setOnClickListener {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Reads the buffer at click time, so lines appended while the dialog is open are
                // copied even though they are not shown.
                val clip = ClipData.newPlainText("", buffer)
                clipboard.setPrimaryClip(clip)
            }

            // Cleared on dismiss so that currentDialog only refers to an open dialog.
            dialog.setOnDismissListener {
                currentDialog = null
            }
            dialog.setContentView(v)
            setDialogWidth(this, dialog)
            currentDialog = dialog
            dialog.show()
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: UserLog? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from each creating one.
         */
        fun getInstance(): UserLog = INSTANCE ?: synchronized(this) {
            val inst = INSTANCE ?: UserLog()
            INSTANCE = inst
            inst
        }
    }
}
