// Stands in for the Kotlin Android Extensions synthetic view properties of layout activity_pin_recovery (kotlinx.android.synthetic).
package kotlinx.android.synthetic.main.activity_pin_recovery

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.zenlero.cloudmanager.R

inline val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
inline val Activity.close_btn: Button get() = findViewById(R.id.close_btn)
inline val Activity.cancel_btn: Button get() = findViewById(R.id.cancel_btn)
inline val Activity.bottom_controls: LinearLayout get() = findViewById(R.id.bottom_controls)
inline val Activity.loading_frame: FrameLayout get() = findViewById(R.id.loading_frame)
inline val Activity.loading_image: ImageView get() = findViewById(R.id.loading_image)
inline val Activity.send_btn: Button get() = findViewById(R.id.send_btn)
