// Stands in for the Kotlin Android Extensions synthetic view properties of layout yes_no_dialog (kotlinx.android.synthetic).
package kotlinx.android.synthetic.main.yes_no_dialog.view

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.zenlero.cloudmanager.R

inline val View.message: TextView get() = findViewById(R.id.message)
inline val View.positive_btn: Button get() = findViewById(R.id.positive_btn)
inline val View.negative_btn: Button get() = findViewById(R.id.negative_btn)
