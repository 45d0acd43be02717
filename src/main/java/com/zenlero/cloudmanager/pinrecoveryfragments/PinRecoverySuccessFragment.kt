/*
 * Shows the success screen of the pin recovery flow, with a resend action and a done action. The
 * layout is inflated in onCreateView and both buttons are wired in onViewCreated to the onResend
 * and onDone callbacks, which the owner assigns. On each start the bottom controls are hidden.
 */
package com.zenlero.cloudmanager.pinrecoveryfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import com.zenlero.cloudmanager.R

class PinRecoverySuccessFragment : PinRecoveryAbstractFragment() {
    private val TAG: String? = PinRecoverySuccessFragment::class.qualifiedName

    /**
     * Both callbacks default to no-ops, so a tap does nothing unless the owner assigns them before
     * the user presses a button.
     */
    var onDone: () -> Unit = {}
    var onResend: () -> Unit = {}

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pin_recovery_success_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listeners are attached only while the fragment has an activity. When activity is
        // null, neither button reacts.
        activity?.run {

            requireView().findViewById<AppCompatTextView>(R.id.resend_btn)
                .setOnClickListener {
                    onResend()
                }
            requireView().findViewById<Button>(R.id.done_btn)
                .setOnClickListener {
                    onDone()
                }

        }
    }


    override fun onStart() {
        super.onStart()
        onShowBottomControls(false)
    }

}
