// Stands in for the Kotlin Android Extensions synthetic view properties of layout activity_add_device (kotlinx.android.synthetic).
package kotlinx.android.synthetic.main.activity_add_device

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zenlero.cloudmanager.R

inline val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
inline val Activity.next_arrow_img: ImageView get() = findViewById(R.id.next_arrow_img)
inline val Activity.next_text: TextView get() = findViewById(R.id.next_text)
inline val Activity.close_btn: Button get() = findViewById(R.id.close_btn)
inline val Activity.next_btn: LinearLayout get() = findViewById(R.id.next_btn)
inline val Activity.loading_frame: FrameLayout get() = findViewById(R.id.loading_frame)
inline val Activity.loading_image: ImageView get() = findViewById(R.id.loading_image)
