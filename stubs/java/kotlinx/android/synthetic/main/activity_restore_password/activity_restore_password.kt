// Stands in for the Kotlin Android Extensions synthetic view properties of layout activity_restore_password (kotlinx.android.synthetic).
package kotlinx.android.synthetic.main.activity_restore_password

import android.app.Activity
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import com.zenlero.cloudmanager.R

inline val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
inline val Activity.close_btn: Button get() = findViewById(R.id.close_btn)
