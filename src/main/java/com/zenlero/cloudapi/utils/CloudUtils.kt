/*
 * Turns a numeric cloud error code into a localized message and shows it in a dialog with one
 * button. showCloudError builds the dialog view, puts the code in the title and takes the message
 * from getCloudError(Int). That function resolves the code to a CloudError through getByValue, and
 * getCloudError(CloudError) then maps the constant to a string resource. Any code without its own
 * branch ends at the generic connection error text.
 */
package com.zenlero.cloudapi.utils

import android.app.Activity
import android.app.Dialog
import android.util.Log
import android.view.View
import android.widget.TextView

import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.pro.R

/**
 * A pattern in java.text.SimpleDateFormat letter syntax with a literal T between date and time,
 * second precision, and no fraction or zone part.
 */
val CLOUD_API_DATE_FORMAT: String = "yyyy-MM-dd'T'HH:mm:ss"

/**
 * Returns the dialog even when showing it failed, so a caller may hold a dialog that never
 * appeared. onDismiss runs only from the positive button, and it runs before the dialog is
 * dismissed.
 */
fun showCloudError(activity: Activity,
                   error: Int,
                   onDismiss: () -> Unit = {}): Dialog {
    val dialog = Dialog(activity)
    val inflater = activity.layoutInflater
    val dialogView = inflater.inflate(R.layout.cloudapi_error_dialog, null)

    dialogView.findViewById<View>(R.id.positive_btn).setOnClickListener(View.OnClickListener {
        onDismiss.invoke()
        dialog.dismiss()
    })

    // The code is appended to the error title except for -1, which leaves only the title and a
    // trailing space. For example, 4001 gives the title followed by 4001.
    val errorMessage = "${activity.getString(R.string.common_messages_titles_error)} ${if (error == -1) "" else error}"
    (dialogView.findViewById<View>(R.id.error_title) as TextView).text = errorMessage
    (dialogView.findViewById<View>(R.id.message) as TextView).text = activity.getString(getCloudError(error))

    // Any exception from setting the content, sizing or showing the dialog is logged under the
    // CloudUtils tag and does not reach the caller.
    try {
        dialog.setContentView(dialogView)
        setDialogWidth(activity, dialog)
        dialog.show()
    } catch (e: Exception) {
        Log.e("CloudUtils", e.toString())
    }
    return dialog
}

/**
 * Unmatched codes become UNKNOWN, which has no branch of its own, so 9999 and -1 both resolve to
 * the generic connection error string.
 */
fun getCloudError(error: Int): Int {
    val e = CloudError.getByValue(error)
    return getCloudError(e ?: CloudError.UNKNOWN)
}

/**
 * Some messages are shared: 5000 and 5004 both map to the already-exists text, and 5001 and 210
 * both map to the blocked text. Constants with no branch, such as SUCCESS, 204, 3001, 4002 and
 * 8000, fall through to else.
 */
fun getCloudError(error: CloudError): Int {
    return when(error) {
        CloudError.SESSION_1001_INVALID_SESSION -> R.string.cloud_errors_1001_session_expired
        CloudError.REQUEST_2000_PROCESSING_FAILED -> R.string.cloud_errors_2000_processing_failed
        CloudError.REQUEST_2001_PARAMETERS_FAILED -> R.string.cloud_errors_2001_parameters_failed
        CloudError.DEVICE_4000_NOT_REGISTERED -> R.string.connection_errors_device_mac_not_registered
        CloudError.DEVICE_4001_OFFLINE -> R.string.connection_errors_offline
        CloudError.DEVICE_4003_OWNED_BY_ANOTHER_USER -> R.string.devices_add_device_errors_wrong_ownership
        CloudError.ERROR_4200_UNHANDLED_ERROR -> R.string.devices_settings_external_devices_satel_errors_unknown_device_response
        CloudError.ERROR_4201_USER_CODE_NOT_FOUND -> R.string.devices_settings_external_devices_satel_errors_incorrect_pin_code
        CloudError.ERROR_4211_CANNOT_ARM_TRY_FORCE -> R.string.devices_settings_external_devices_satel_errors_cannot_arm_try_force
        CloudError.ERROR_4212_CANNOT_ARM -> R.string.devices_settings_external_devices_satel_errors_cannot_arm
        CloudError.DEVICE_4300_TEST_ALARM_FAILED -> R.string.devices_settings_external_monitoring_test_alarm_fail

        CloudError.CUSTOMER_5000_USER_ALREADY_EXISTS,
        CloudError.CUSTOMER_5004_USER_ALREADY_ACTIVATED -> R.string.user_credentials_errors_user_already_exist

        CloudError.CUSTOMER_5001_USER_IS_BLOCKED,
        CloudError.OLD_USER_210_BLOCKED -> R.string.user_credentials_errors_user_is_blocked

        CloudError.CUSTOMER_5002_USER_DOES_NOT_EXIST -> R.string.devices_settings_shared_access_errors_user_does_not_exist
        CloudError.CUSTOMER_5003_USER_ALREADY_HAS_ACCESS -> R.string.devices_settings_shared_access_errors_user_already_has_access
        CloudError.CUSTOMER_5005_ACTIVATION_CODE_IS_EXPIRED -> R.string.user_credentials_errors_activation_code_is_expired
        CloudError.CUSTOMER_5006_WRONG_ACTIVATION_CODE -> R.string.user_credentials_errors_wrong_activation_code
        CloudError.PASSWORD_6000_PASSWORD_TO_SHORT -> R.string.user_credentials_errors_password_too_short
        CloudError.REGKEY_7000_NOT_VALID -> R.string.user_credentials_errors_unknown_promo_code

        CloudError.OLD_USER_202_NOT_ACTIVATED -> R.string.user_credentials_errors_user_account_is_not_activated

        CloudError.OLD_USER_205_PASSWORD_INCORECT -> R.string.user_credentials_errors_current_password_is_incorrect
        CloudError.ACCOUNT_9000_NOT_ENOUGH_PERMISSIONS_ERROR -> R.string.cloud_errors_9000_not_enough_permissions
        CloudError.ACCOUNT_9001_CANNOT_DELETE_DEVICE_ERROR -> R.string.cloud_errors_9001_cannot_delete_device_of_another_user
        else -> R.string.connection_errors_connection_error
    }
}
