// Stands in for the Kotlin Android Extensions synthetic view properties of layout activity_registration (kotlinx.android.synthetic).
package kotlinx.android.synthetic.main.activity_registration

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudmanager.R

inline val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
inline val Activity.close_btn: Button get() = findViewById(R.id.close_btn)
inline val Activity.email_text: AppCompatEditText get() = findViewById(R.id.email_text)
inline val Activity.email_block: TextInputLayout get() = findViewById(R.id.email_block)
inline val Activity.password_text: AppCompatEditText get() = findViewById(R.id.password_text)
inline val Activity.password_block: TextInputLayout get() = findViewById(R.id.password_block)
inline val Activity.registration_button: Button get() = findViewById(R.id.registration_button)
inline val Activity.agreement: AppCompatCheckBox get() = findViewById(R.id.agreement)
inline val Activity.agreement_text: TextView get() = findViewById(R.id.agreement_text)
inline val Activity.have_promo: TextView get() = findViewById(R.id.have_promo)
inline val Activity.have_promo_switcher: SwitchCompat get() = findViewById(R.id.have_promo_switcher)
inline val Activity.password_text_repeat: AppCompatEditText get() = findViewById(R.id.password_text_repeat)
inline val Activity.password_block_repeat: TextInputLayout get() = findViewById(R.id.password_block_repeat)
inline val Activity.promo_code: AppCompatEditText get() = findViewById(R.id.promo_code)
inline val Activity.promo_code_block: TextInputLayout get() = findViewById(R.id.promo_code_block)
