/*
 * Backs a PIN keypad grid in which each PinCodeItem becomes a key cell with an optional icon and
 * label. Tapping an enabled key gives haptic feedback and passes its PinCodeCommand to the
 * onClicked callback. The owner assigns onClicked and can swap the whole key set with setList,
 * which redraws the grid.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.zenlero.cloudmanager.R

class PinCodeAdapter(val ctx: Context, var items: List<PinCodeItem>) : BaseAdapter() {
    /**
     * Defaults to a no-op, so taps are ignored until a handler is assigned.
     */
    var onClicked: (command: PinCodeAdapter.PinCodeCommand) -> Unit = { _ -> }

    /**
     * A negative resID means no icon, and an empty text means no label.
     */
    data class PinCodeItem(
        var text: String,
        var resID: Int,
        var command: PinCodeCommand,
        var enabled: Boolean = true
    )

    enum class PinCodeCommand {
        DIGIT_1,
        DIGIT_2,
        DIGIT_3,
        DIGIT_4,
        DIGIT_5,
        DIGIT_6,
        DIGIT_7,
        DIGIT_8,
        DIGIT_9,
        DIGIT_0,
        REMOVE,
        FINGERPRINT,
        SAVE,
        RESET
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items.get(position)
    }

    /**
     * Ids are positions, so they do not follow an item across setList.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val item = items.get(position)
        // Recycled cells are reused, so every branch below sets visibility and the click listener
        // explicitly to clear the previous item's state.
        val rowView = view ?: run {
            val layoutInflater =
                ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            layoutInflater.inflate(R.layout.pincode_item, parent, false)
        }
        val tv = rowView.findViewById<AppCompatTextView>(R.id.text)
        val icon = rowView.findViewById<AppCompatImageView>(com.app.jagles.R.id.image)
        val layout = rowView.findViewById<FrameLayout>(R.id.layout)

        if (item.resID >= 0) {
            icon.setImageResource(item.resID)
            icon.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the cell's space, so the grid does not shift when a key has no icon.
            icon.visibility = View.INVISIBLE
        }
        if (item.text.length > 0) {
            tv.setText(item.text)
            tv.visibility = View.VISIBLE
        } else {
            tv.visibility = View.INVISIBLE
        }

        if (item.enabled) {
            layout.setOnClickListener {
                layout.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                onClicked(item.command)
            }
            layout.visibility = View.VISIBLE
        } else {
            // A recycled cell may still carry an earlier item's listener; replacing it with an
            // empty one stops a hidden key from firing.
            layout.setOnClickListener {
            }
            layout.visibility = View.INVISIBLE
        }
        return rowView
    }

    fun setList(items: List<PinCodeItem>) {
        this.items = items
        notifyDataSetChanged()
    }
}
