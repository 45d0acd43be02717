/*
 * Lets the user enter a top-up amount, asks the cloud API for a secure payment link on a
 * background thread, and passes the link to the host PayBalanceActivity to open. When the view is
 * created, it prefills the amount from the activity's initialValue and chooses the hint text and
 * color from showRequiredPaymentText. The pay button parses the field and calls getPaymentLink
 * only for amounts of 10 or more. Results return on the UI thread, where a success opens the link
 * and hides the keyboard, and anything else shows a cloud error.
 */
package com.zenlero.cloudmanager.paybalancefragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.GetSecurePaymentLinkRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.PayBalanceActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.showKeyboard
import org.jetbrains.anko.doAsync

class EnterPayment : Fragment() {
    internal val TAG = EnterPayment::class.qualifiedName

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.enter_payment_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fragment returns early and wires nothing when no activity is attached; a host of any
        // other type fails this cast.
        val activity: PayBalanceActivity = (getActivity() as PayBalanceActivity?) ?: return

        requireView().findViewById<Button>(R.id.pay_button).setOnClickListener {
            try {
                // Empty or non-numeric input throws NumberFormatException, which is caught below
                // and only logged; amounts under 10 do nothing.
                val sum = requireView().findViewById<AppCompatEditText>(R.id.payment_text).text.toString().trim().toInt()

                if (sum >= 10) {
                    getPaymentLink(sum.toLong())
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
        requireView().findViewById<AppCompatEditText>(R.id.payment_text).requestFocus()
        // initialValue is divided by 100 and floored at 10, so 2550 gives "25" and 500 gives "10";
        // zero or a negative value leaves the field empty.
        if (activity.initialValue > 0) {
            requireView().findViewById<AppCompatEditText>(R.id.payment_text).setText(
                    if ((activity.initialValue / 100) >= 10) (activity.initialValue / 100).toString() else "10"
            )
        }
        if (activity.showRequiredPaymentText) {
            requireView().findViewById<TextView>(R.id.payment_info).setTextColor(ContextCompat.getColor(
                    activity, R.color.error_color
            ))
            // This runs after the prefill above, so the %d in the hint shows the same number as
            // the field.
            requireView().findViewById<TextView>(R.id.payment_info).text = activity.getString(R.string.payments_hints_recommended_charge).replace("%d", requireView().findViewById<AppCompatEditText>(R.id.payment_text).text.toString())
        } else {
            requireView().findViewById<TextView>(R.id.payment_info).setTextColor(ContextCompat.getColor(
                    activity, R.color.general_text_color_3
            ))
            // The minimum hint always shows 10, which matches the check in the click listener.
            requireView().findViewById<TextView>(R.id.payment_info).text = activity.getString(R.string.payments_hints_minimum_charge).replace("%d", "10")
        }

        showKeyboard()
    }

    /**
     * Получение ссылки для оплаты
     * @param paymentAmount сумма, которую нужно зачислить на счет
     */
    fun getPaymentLink(paymentAmount: Long) {
        val activity: PayBalanceActivity = (getActivity() as PayBalanceActivity?) ?: return

        // execute() blocks, so the call runs inside doAsync, and every UI change goes back through
        // runOnUiThread.
        doAsync {
            try {
                val response = CloudApiManager.getInstance(activity).zenleroAPI
                        .getSecurePaymentLink(GetSecurePaymentLinkRequest(paymentAmount)).execute()
                activity.runOnUiThread {
                    if (response.isSuccessful) {
                        val answer = response.body()

                        if (answer != null) {
                            // Success depends on the error_code in the body, not only on the HTTP
                            // status; an HTTP failure, an empty body or an exception each shows
                            // error -1.
                            if (CloudError.getByValue(answer.error_code) == CloudError.SUCCESS) {
                                activity.goToWeb(answer.payment_link)
                                this@EnterPayment.hideKeyboard()
                            } else {
                                showCloudError(activity, answer.error_code)
                            }
                        } else {
                            showCloudError(activity, -1)
                        }
                    } else {
                        showCloudError(activity, -1)
                    }
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    showCloudError(activity, -1)
                }
                Log.e(TAG, e.toString())
            }
        }
    }
}
