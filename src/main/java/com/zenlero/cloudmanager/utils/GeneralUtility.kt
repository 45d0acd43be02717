/*
 * Top-level helpers shared across the app's screens, grouped by task: the soft keyboard, the
 * loading spinner, dialog sizing, and conversions for dates, durations, MAC addresses and hashes.
 * Most are extensions on Context, Activity, Fragment, View or ImageView, so callers invoke them on
 * the object they already hold. The keyboard helpers funnel into the Context versions, which get
 * the InputMethodManager. The error dialog calls hideKeyboard and setDialogWidth before showing.
 * The animation getters and isRTL read the default locale on every access, so results follow
 * runtime locale changes.
 */
package com.zenlero.cloudmanager.utils

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Point
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.hardware.biometrics.BiometricManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment

import com.zenlero.cloudmanager.R

import java.lang.reflect.Field
import java.security.MessageDigest
import java.util.Calendar
import java.util.Date
import java.util.Locale

//Fragment hide keyboard
fun Fragment.hideKeyboard() {
    // Does nothing when the fragment has no view yet or is detached from its activity.
    view?.let {
        activity?.hideKeyboard(it)
    }
}

//AppCompatActivity hide keyboard
fun AppCompatActivity.hideKeyboard() {
    // When nothing has focus, a new unattached View stands in so the call still has a view to
    // pass.
    hideKeyboard(currentFocus ?: View(this))
}

//Activity hide keyboard, the activity given as argument
fun hideKeyboard(activity: Activity) {
    activity.hideKeyboard(activity.currentFocus ?: View(activity))
}

//Dialog hide keyboard
fun Dialog.hideKeyboard() {
    // Sets the window's soft input mode instead of calling the input method manager, so it acts on
    // how the dialog window handles the keyboard rather than on a specific focused view.
    this.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
}

//Context hide keyboard with current View
fun Context.hideKeyboard(view: View) {
    // Hiding needs the window token of a view in the target window, which is why every variant
    // above ends up passing a view here.
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

//Fragment show keyboard
fun Fragment.showKeyboard() {
    view?.let {
        activity?.showKeyboard(it)
    }

}

//AppCompatActivity show keyboard
fun AppCompatActivity.showKeyboard() {
    showKeyboard(currentFocus ?: View(this))
}

//Context show keyboard
fun Context.showKeyboard(view: View) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
}

//Imageview start loading animation
fun ImageView.startLoadingAnimation() {
    // The cm_loading background is cast to AnimationDrawable, so that drawable must be an
    // animation list.
    this.setBackgroundResource(R.drawable.cm_loading)
    (this.background as AnimationDrawable?)?.start()
    // Starts fully transparent and only fades in after a 1 second delay over 5 seconds, so the
    // spinner stays invisible for the first second of a load.
    this.alpha = 0f
    this.visibility = View.VISIBLE
    this.animate()
        .alpha(1f)
        .setDuration(5000)
        .setStartDelay(1000)
        .setListener(null);
}

//Imageview start loading animation without delay
fun ImageView.forceLoadingAnimation() {
    this.setBackgroundResource(R.drawable.cm_loading)
    (this.background as AnimationDrawable?)?.start()
    // Full opacity at once, with no fade.
    this.alpha = 1f
    this.visibility = View.VISIBLE
}

//ImageView stop loading animation
fun ImageView.stopLoadingAnimation() {

    // Hides the view before stopping its frame animation; the background drawable is left in
    // place.
    this.visibility = View.GONE
    (this.background as AnimationDrawable?)?.stop()
}

// The same, with the image given as argument
@JvmName("startLoadingAnimationOf")
fun startLoadingAnimation(view: ImageView) = view.startLoadingAnimation()

/**
 * The JvmName annotations stop these wrappers from clashing on the JVM with the extensions of the
 * same name, which compile to static methods with the same ImageView parameter.
 */
@JvmName("stopLoadingAnimationOf")
fun stopLoadingAnimation(view: ImageView) = view.stopLoadingAnimation()

//Get current locale from Context
fun Context.getCurrentLocale(): Locale {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // From API 24 the configuration holds a locale list; the first entry is the primary
        // locale.
        resources.configuration.locales[0]
    } else {
        @Suppress("DEPRECATION")
        resources.configuration.locale
    }
}

//Check if the touch screen coordinates fall within the boundaries of View
fun View.isPointInView(
    pX: Int,
    pY: Int,
    padding: Int = 0
): Boolean {
    val location = IntArray(2) { 0 }
    this.getLocationInWindow(location)
    // Uses window coordinates. The padding widens the box, but the left and top edges are clamped
    // at 0. For example, location (100,200), width 50 and padding 10 accept x from 90 to 160.
    val viewX = if (location[0] - padding >= 0) location[0] - padding else 0
    // Despite its name, this is the right edge, not a width; viewHeight below is likewise the
    // bottom edge.
    val viewWidth = location[0] + this.width + padding
    val viewY = if (location[1] - padding >= 0) location[1] - padding else 0
    val viewHeight = location[1] + this.height + padding
    // Both edges are inclusive.
    return (viewX <= pX && pX <= viewWidth) && (viewY <= pY && pY <= viewHeight)
}

//Show error message dialog
fun AppCompatActivity.showErrorDialog(
    title: String,
    message: String
): Dialog {
    // Hides the keyboard before showing the dialog so it does not cover the dialog.
    this.hideKeyboard()
    val dialog = Dialog(this)
    val layout = layoutInflater.inflate(R.layout.error_dialog, null)
    layout.findViewById<TextView>(R.id.message).text = message
    layout.findViewById<TextView>(R.id.title).text = title
    layout.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
        dialog.dismiss()
    }
    dialog.setContentView(layout)
    // Must be called after setContentView so the window's layout attributes are set on the dialog
    // that is shown.
    setDialogWidth(this, dialog)
    dialog.show()
    return dialog
}

//Apply color by ColorStateList
fun setTintColorListCompat(imageView: ImageView, colorList: ColorStateList) {
    val drawable = DrawableCompat.wrap(imageView.drawable)
    DrawableCompat.setTintList(drawable, colorList);
}

//Set the width of the Dialog
fun setDialogWidth(
    context: Context,
    dialog: Dialog,
    maxWidthDP: Float=380f
) {
    dialog.window?.let {
        val layoutParams = WindowManager.LayoutParams().apply {
            // Copies the current attributes so only the width changes.
            copyFrom(it.attributes)
        }

        val display: Display = it.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        // Converts the screen width to dp. For example, 1080 px at density 2.75 gives about 392.7
        // dp, which is over 380, so the width becomes 380 × 2.75 = 1045 px. Narrower screens fill
        // the width.
        val currentWith = size.x / context.resources.displayMetrics.density
        layoutParams.width = if(currentWith>maxWidthDP) (maxWidthDP*context.resources.displayMetrics.density).toInt() else WindowManager.LayoutParams.MATCH_PARENT

        it.attributes = layoutParams
        // A transparent window background lets only the inflated layout's own background show.
        it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}

// Date to string date and time: 30 Mar 2021 20:12:01
fun formatDateTime(timestamp: Long): String {
    val calendar = Calendar.getInstance().apply {
        // Calendar.getInstance uses the default time zone and locale, so the same timestamp prints
        // differently on devices set to other zones.
        timeInMillis = timestamp
    }
    val strBuilder = StringBuilder()
    strBuilder.append(calendar.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0'))
    strBuilder.append(" ")
    // The month abbreviation comes from the default locale, so its text varies by language.
    strBuilder.append(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()))
    strBuilder.append(" ")
    strBuilder.append(calendar.get(Calendar.YEAR))
    strBuilder.append(" ")
    strBuilder.append(calendar.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')).append(":")
    strBuilder.append(calendar.get(Calendar.MINUTE).toString().padStart(2, '0')).append(":")
    strBuilder.append(calendar.get(Calendar.SECOND).toString().padStart(2, '0'))

    return strBuilder.toString()

}

//Mac string to Long
fun macStrToLong(mac: String):Long{
    val macArray = mac.split(":")
    // Any string that does not split into exactly six parts gives 0. Parts that are not hex throw
    // NumberFormatException.
    if(macArray.count() != 6) return 0L
    var i = 0L
    // The infix shl binds looser than *, so the shift is (5-index)*8 bits. For example,
    // "00:1A:2B:3C:4D:5E" gives 0x001A2B3C4D5E.
    for(index in 0..5) i += macArray[index].toLong(16) shl (5-index)*8

    return i
}

//Mac Long to String
fun macLongToStr(mac: Long):String{
    // Reverses macStrToLong using only the low 48 bits, printed as uppercase hex with two digits
    // per byte.
    return String.format("%02X:%02X:%02X:%02X:%02X:%02X",
        (mac shr 40 and 0xFF).toInt(),
        (mac shr 32 and 0xFF).toInt(),
        (mac shr 24 and 0xFF).toInt(),
        (mac shr 16 and 0xFF).toInt(),
        (mac shr 8 and 0xFF).toInt(),
        (mac and 0xFF ).toInt()

    )


}

//Bitmap to grayscale image
fun bmpToGrayscale(bmpOriginal: Bitmap): Bitmap {
    val width: Int
    val height: Int
    height = bmpOriginal.height
    width = bmpOriginal.width
    val bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmpGrayscale)
    val paint = Paint()
    val cm = ColorMatrix()
    // A saturation of 0 maps each pixel to its luminance and keeps alpha, giving grey output. The
    // result is always ARGB_8888 and the same size as the source.
    cm.setSaturation(0f)
    val f = ColorMatrixColorFilter(cm)
    paint.colorFilter = f
    c.drawBitmap(bmpOriginal, 0f, 0f, paint)
    return bmpGrayscale
}

//Check if the device is currently in TV UI mode
fun isTVDevice(ctx: Context): Boolean {
    val uiManager = ctx.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    // Only the current UI mode is checked, not the device's hardware features.
    return uiManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}
//Время из Int в String
fun intToTimeMinutes(time: Int): String {
    // Minutes are not wrapped into hours. For example, 125 gives "02:05" and 3725 gives "62:05".
    var minutes =(time /60).toString()
    var sec =(time % 60).toString()
    minutes = if (minutes.length==1) "0$minutes" else minutes
    sec =if (sec.length==1) "0$sec" else sec
    val timeString = "$minutes:$sec"
    return timeString
    }
fun intToTimeSeconds(time: Int): String {
    // For example, 3725 gives "01:02:05". Hours of 100 or more print in full.
    var hours =(time /3600).toString()
    var minutes =(time % 3600/60).toString()
    var sec =(time % 60).toString()
    hours =if (hours.length==1) "0$hours" else hours
    minutes = if (minutes.length==1) "0$minutes" else minutes
    sec =if (sec.length==1) "0$sec" else sec
    val timeString = "$hours:$minutes:$sec"
    return timeString
    }
//Время из String в Int
fun timeMinutesToInt(time: String): Int {
    val mins = time.split(":")
    // Extra parts after the first two are ignored. Fewer than two parts give 0. Non-numeric parts
    // throw NumberFormatException.
    if (mins.size >=2) {
        val minutes = mins[0].toInt()
        val seconds = mins[1].toInt()
        val timeInt = minutes*60 + seconds
        return timeInt
    }
    return 0
    }
fun timeSecondsToInt(time: String): Int {
    val mins = time.split(":")
    // Three or more parts are read as h:m:s, for example "01:02:05" gives 3725. Two parts are read
    // as m:s. Anything else gives 0.
    if (mins.size >=3) {
        val hours = mins[0].toInt()
        val minutes = mins[1].toInt()
        val seconds = mins[2].toInt()
        val timeInt = hours*60*60+minutes*60 + seconds
        return timeInt
        }
    else if(mins.size==2){
        val minutes = mins[0].toInt()
        val seconds = mins[1].toInt()
        val timeInt = minutes*60 + seconds
        return timeInt
        }
    return 0
    }
fun sha256(text: String): String {
    // toByteArray encodes as UTF-8. Each digest byte becomes two lowercase hex digits, so the
    // result is always 64 characters.
    return MessageDigest
        .getInstance("SHA-256")
        .digest(text.toByteArray())
        .fold("", { str, it -> str + "%02x".format(it) })
    }
fun getNowTimeWithoutTimezone(): Long {
    var tz = Calendar.getInstance().timeZone
    // Subtracts the zone's current offset, including the DST saving while it is in effect. For
    // example, at UTC+3 with no DST, 3 hours are taken off the epoch time.
    return Date().time - if ((tz.inDaylightTime(Date())) ) (tz.rawOffset + tz.dstSavings) else tz.rawOffset
    }


fun isRTL(): Boolean {
    return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
    }

val animationStartToEnd: Int get() {
    // Each of these getters swaps the pair under RTL, so "start" follows the reading direction of
    // the default locale.
    return if (isRTL()) R.anim.right_to_left_transition
    else R.anim.left_to_right_transition
    }

val animationStartToEndExit: Int get() {
    return if(isRTL()) R.anim.right_to_left_exit_transition
    else R.anim.left_to_right_exit_transition
    }

val animationEndToStart: Int get() {
    return if(isRTL()) R.anim.left_to_right_transition
    else R.anim.right_to_left_transition
    }

val animationEndToStartExit: Int get() {
    return if(isRTL()) R.anim.left_to_right_exit_transition
    else R.anim.right_to_left_exit_transition
    }

fun getTranslationByStringID(ctx: Context, resName: String): String?{
    return try {
        // Looks up the R.string field by name through reflection; a missing name throws and yields
        // null.
        val field: Field = R.string::class.java.getDeclaredField(resName)
        // The field is static, so getInt ignores its argument.
        ctx.getString(field.getInt(field))
        } catch (e: Exception){
            null
            }
    }

fun biometricCheck(ctx: Context):BiometricErrorReason{
    return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
        val biometricManager = ctx.getSystemService(BiometricManager::class.java)
        // A null manager or any unlisted result falls to NO_HARDWARE.
        when(biometricManager?.canAuthenticate()){
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> BiometricErrorReason.NO_HARDWARE
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> BiometricErrorReason.HW_UNAVAILABLE
            BiometricManager.BIOMETRIC_SUCCESS -> BiometricErrorReason.SUPPORTED
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> BiometricErrorReason.NO_BIOMETRIC_CREATED
            else -> BiometricErrorReason.NO_HARDWARE
            }
    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // On API 23 to 28 only the presence of hardware is checked, not whether a fingerprint is
        // enrolled.
        val fingerPrintManager = ctx.getSystemService(FingerprintManager::class.java)
        if (fingerPrintManager?.isHardwareDetected == true) BiometricErrorReason.SUPPORTED
        else BiometricErrorReason.NO_HARDWARE
        }
    else BiometricErrorReason.OLD_DEVICE
    }

/** Runs [block] once, when this activity is destroyed. */
fun Activity.doOnDestroy(block: () -> Unit) {
    // The callback is registered on the Application, so it fires for every activity in the app.
    application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            // Identity comparison ignores other activities and other instances of the same class.
            if (activity !== this@doOnDestroy) return
            // Unregisters before running block so the block runs only once and the callback does
            // not keep a reference to the activity.
            application.unregisterActivityLifecycleCallbacks(this)
            block()
        }
    })
}
