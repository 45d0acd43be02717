// Stands in for the Kotlin Android Extensions synthetic view properties of layout activity_cloud_link (kotlinx.android.synthetic).
package kotlinx.android.synthetic.main.activity_cloud_link

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zenlero.cloudmanager.R

inline val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
inline val Activity.close_btn: Button get() = findViewById(R.id.close_btn)
inline val Activity.bottom_controls: LinearLayout get() = findViewById(R.id.bottom_controls)
inline val Activity.direct_link: TextView get() = findViewById(R.id.direct_link)
inline val Activity.embed_link: TextView get() = findViewById(R.id.embed_link)
inline val Activity.player_link: TextView get() = findViewById(R.id.player_link)
inline val Activity.direct_link_copy_button: Button get() = findViewById(R.id.direct_link_copy_button)
inline val Activity.embed_link_copy_button: Button get() = findViewById(R.id.embed_link_copy_button)
inline val Activity.player_link_copy_button: Button get() = findViewById(R.id.player_link_copy_button)
inline val Activity.loading_frame: FrameLayout get() = findViewById(R.id.loading_frame)
inline val Activity.loading_image: ImageView get() = findViewById(R.id.loading_image)
inline val Activity.direct_link_share_button: Button get() = findViewById(R.id.direct_link_share_button)
inline val Activity.embed_link_share_button: Button get() = findViewById(R.id.embed_link_share_button)
inline val Activity.player_link_share_button: Button get() = findViewById(R.id.player_link_share_button)
inline val Activity.paid_subscription_button: Button get() = findViewById(R.id.paid_subscription_button)
inline val Activity.premium_text: TextView get() = findViewById(R.id.premium_text)
inline val Activity.security_code_text: TextView get() = findViewById(R.id.security_code_text)
inline val Activity.security_code_update: Button get() = findViewById(R.id.security_code_update)
