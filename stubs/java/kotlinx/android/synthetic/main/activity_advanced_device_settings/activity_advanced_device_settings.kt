// Stands in for the Kotlin Android Extensions synthetic view properties of layout activity_advanced_device_settings (kotlinx.android.synthetic).
package kotlinx.android.synthetic.main.activity_advanced_device_settings

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.app.jagles.view.JAGLDisplay
import com.zenlero.cloudmanager.R

inline val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
inline val Activity.close_btn: Button get() = findViewById(R.id.close_btn)
inline val Activity.loading_frame: FrameLayout get() = findViewById(R.id.loading_frame)
inline val Activity.loading_image: ImageView get() = findViewById(R.id.loading_image)
inline val Activity.surface_wifikit: JAGLDisplay get() = findViewById(R.id.surface_wifikit)
