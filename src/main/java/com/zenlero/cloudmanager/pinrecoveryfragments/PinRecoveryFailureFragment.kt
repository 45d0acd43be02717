/*
 * Failure step of PIN recovery: its retry button calls the host-set onRetry callback, and each
 * time the step starts it asks the host to hide the bottom controls.
 */
package com.zenlero.cloudmanager.pinrecoveryfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.zenlero.cloudmanager.R

class PinRecoveryFailureFragment : PinRecoveryAbstractFragment()
{
    private val TAG = PinRecoveryFailureFragment::class.qualifiedName

    var onRetry: ()->Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.pin_recovery_failure_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = activity
        // With no activity attached, the retry button is left without a listener.
        context ?: return

        requireView().findViewById<Button>(R.id.retry_btn).setOnClickListener {
            onRetry()
        }
    }

    override fun onStart() {
        super.onStart()
        // This is the reverse of the account-choice step, which shows the controls on start.
        onShowBottomControls(false)
    }
}
