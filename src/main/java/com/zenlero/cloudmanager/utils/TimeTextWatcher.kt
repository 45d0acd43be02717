/*
 * Keeps an HH:MM field in overwrite mode with the same scheme as TimeSecondsTimeWatcher: deleted
 * digits become 0, a typed digit replaces the one at its position only when hours stay in 0..23
 * and minutes in 0..59, and any other edit restores the text saved in beforeTextChanged. Removing
 * the listener around each setText stops its own rewrites from re-entering onTextChanged.
 */
package com.zenlero.cloudmanager.utils

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import androidx.appcompat.widget.AppCompatEditText

class TimeTextWatcher(val date: AppCompatEditText) : TextWatcher {

    var originalText : String = ""

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        originalText = s?.toString() ?: ""
        Log.e("TAG", "beforeTextChanged($s, $start, $count, $after)")
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val wasDeleted = before > 0 && count == 0
        Log.e("TAG", "onTextChanged($s, $start, $before, $count)")
        // Multi-character edits such as pastes are passed through untouched.
        if (count > 1) {
            return
        }
        if (wasDeleted) {
            date.removeTextChangedListener(this)
            val char = originalText.getOrNull(start)
            if (char != ':') {
                // A deleted digit is replaced with zero, separators are kept
                val start1 = originalText.substring(0, start)
                val start2 = originalText.substring(start + 1)
                date.setText(start1 + "0" + start2)
                val txt = date.text
                // Example: deleting the 4 of 12:45 at start 3 gives 12:05; position 2 is the
                // colon, so the caret lands at 2.
                val needSkip = txt != null && txt.getOrNull(start - 1) == ':'
                date.setSelection(if (needSkip) start - 1 else start)
            } else {
                date.setText(originalText)
                date.setSelection(start)
            }
            date.addTextChangedListener(this)
        } else {
            // Start values 0 to 4 are the five characters of HH:MM; a character typed at the end
            // is discarded.
            if (start < 5) {
                val str = s.toString()
                val c = str.getOrNull(start)

                // The new character is spliced over the old text, so 12:45 with a 3 typed at start
                // 1 becomes 13:45, which is valid, and the caret skips the colon to 3.
                var text = originalText.substring(0, start) + c + originalText.substring(start + 1)
                Log.e("TAG", "onTextChanged2($originalText, $c, $text, $start, )")
                val times = text.split(":")

                var valid = false
                if (times.size == 2) {

                    val hours = times[0].toIntOrNull()
                    val minutes = times[1].toIntOrNull()
                    valid = hours != null && minutes != null &&
                            hours in 0..23 &&
                            minutes in 0..59
                }

                date.removeTextChangedListener(this)
                val newText = if (valid) text else originalText
                date.setText(newText)
                val i2 = if (valid) start + 1 else start
                date.setSelection(if (newText.getOrNull(i2) == ':') i2 + 1 else i2)
                date.addTextChangedListener(this)
            } else {
                date.removeTextChangedListener(this)
                date.setText(originalText)
                date.setSelection(start)
                date.addTextChangedListener(this)
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {

    }
}
