package com.zenlero.cloudmanager.restorepasswordfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.zenlero.cloudmanager.R

/**
 * Tells the user that the restore link was sent; done closes the screen.
 */
class RestorePasswordSuccessFragment : RestorePasswordFragmentAbstract() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.restore_password_success_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.done_btn).setOnClickListener {
            activity?.finish()
        }
    }
}
