package com.zenlero.cloudmanager.cloudrecordingfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.zenlero.cloudmanager.R

/**
 * Last page of a successful change. Going back would resend the change and the next page is the
 * error page, so back is blocked and both done and next close the wizard.
 */
class SubscriptionSuccessFragment : CloudRecordingAbstractFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.subscription_success_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.done_btn).setOnClickListener { onNext() }
    }

    override fun onNext(): Boolean {
        activity?.finish()
        return false
    }

    override fun backDisabled(): Boolean {
        return true
    }
}
