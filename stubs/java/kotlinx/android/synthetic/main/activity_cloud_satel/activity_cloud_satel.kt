// Stands in for the Kotlin Android Extensions synthetic view properties of layout activity_cloud_satel (kotlinx.android.synthetic).
package kotlinx.android.synthetic.main.activity_cloud_satel

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zenlero.cloudmanager.R

inline val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
inline val Activity.viewpager: ViewPager2 get() = findViewById(R.id.viewpager)
inline val Activity.loading_frame: FrameLayout get() = findViewById(R.id.loading_frame)
inline val Activity.loading_image: ImageView get() = findViewById(R.id.loading_image)
inline val Activity.navigation: BottomNavigationView get() = findViewById(R.id.navigation)
