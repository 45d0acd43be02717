// Stands in for the Kotlin Android Extensions synthetic view properties of layout activity_edit_shared_cloud_device (kotlinx.android.synthetic).
package kotlinx.android.synthetic.main.activity_edit_shared_cloud_device

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudmanager.R

inline val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
inline val Activity.edit_button: Button get() = findViewById(R.id.edit_button)
inline val Activity.device_name_text: AppCompatEditText get() = findViewById(R.id.device_name_text)
inline val Activity.device_name_block: TextInputLayout get() = findViewById(R.id.device_name_block)
inline val Activity.parent_text: AppCompatEditText get() = findViewById(R.id.parent_text)
inline val Activity.parent_block: TextInputLayout get() = findViewById(R.id.parent_block)
inline val Activity.loading_frame: FrameLayout get() = findViewById(R.id.loading_frame)
inline val Activity.loading_image: ImageView get() = findViewById(R.id.loading_image)
