// Stands in for the Kotlin Android Extensions synthetic view properties of layout activity_share_accounts_list (kotlinx.android.synthetic).
package kotlinx.android.synthetic.main.activity_share_accounts_list

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zenlero.cloudmanager.R

inline val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
inline val Activity.fab: FloatingActionButton get() = findViewById(R.id.fab)
inline val Activity.loading_frame: FrameLayout get() = findViewById(R.id.loading_frame)
inline val Activity.loading_image: ImageView get() = findViewById(R.id.loading_image)
inline val Activity.shared_account_list: RecyclerView get() = findViewById(R.id.shared_account_list)
