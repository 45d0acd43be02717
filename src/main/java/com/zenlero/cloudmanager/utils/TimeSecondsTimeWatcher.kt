/*
 * Keeps an HH:MM:SS field in overwrite mode: beforeTextChanged saves the old text, and
 * onTextChanged rewrites the field after each single-character edit. A deleted digit becomes 0,
 * and a typed digit replaces the one at its position only if hours stay within 0..23 and minutes
 * and seconds within 0..59. Any other edit restores the saved text. The watcher detaches itself
 * around each setText so its own rewrites do not call it again.
 */
package com.zenlero.cloudmanager.utils

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import androidx.appcompat.widget.AppCompatEditText

class TimeSecondsTimeWatcher(val date: AppCompatEditText) : TextWatcher {

    var originalText : String = ""

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        originalText = s?.toString() ?: ""
        Log.e("TAG", "beforeTextChanged($s, $start, $count, $after)")
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val wasDeleted = before > 0 && count == 0
        Log.e("TAG", "onTextChanged($s, $start, $before, $count)")
        // Edits of more than one character, such as a paste, are left unchanged.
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
                // Example: deleting the 3 of 12:34:56 at start 3 gives 12:04:56, and since
                // position 2 is a colon the caret moves to 2.
                val needSkip = txt != null && txt.getOrNull(start - 1) == ':'
                date.setSelection(if (needSkip) start - 1 else start)
            } else {
                date.setText(originalText)
                date.setSelection(start)
            }
            date.addTextChangedListener(this)
        } else {
            // Positions 0 to 7 cover the eight characters of HH:MM:SS; a character typed past the
            // end restores the old text.
            if (start < 8) {
                val str = s.toString()
                val part1 = str.substring(0, start)
                val part2 = str.substring(start + 1)

                // The typed character overwrites the one at its position
                val removed = part1 + part2
                val c = str.getOrNull(start)
                val sb = StringBuilder()
                sb.append(removed.substring(0, start))
                sb.append("$c")
                sb.append(removed.substring(start + 1))
                val text = sb.toString()
                Log.e("TAG", "onTextChanged2($removed, $c, $text, $start, )")
                val times = text.split(":")

                var valid = false
                if (times.size == 3) {

                    val hours = times[0].toIntOrNull() ?: -1
                    val minutes = times[1].toIntOrNull() ?: -1
                    val seconds = times[2].toIntOrNull() ?: -1
                    valid = hours in 0..23 &&
                            minutes in 0..59 &&
                            seconds in 0..59
                }

                date.removeTextChangedListener(this)
                val newText = if (valid) text else removed
                date.setText(newText)
                val i2 = if (valid) start + 1 else start
                // After a valid edit the caret advances past the new digit and also past a colon,
                // so typing runs on into the next field.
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
