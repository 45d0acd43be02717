package com.zenlero.cloudmanager

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.jetbrains.anko.doAsync

/**
 * Shown in place of the device list when an account cannot log in. After a wrong login or password
 * (login) the button opens the account's login form; otherwise it tries the login again.
 */
class CloudErrorFragment : Fragment() {
    var errorImageID: Int = R.drawable.errorconnection
    var errorText: String = ""
    var email: String = ""
    var login: Boolean = false
    /**
     * Forwarded unchanged to loginAccount on a retry.
     */
    var intent: Intent? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.cloud_error_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mainActivity = activity as? MainActivity ?: return
        view.findViewById<ImageView>(R.id.image).setImageResource(errorImageID)
        view.findViewById<TextView>(R.id.text).text = errorText
        view.findViewById<Button>(R.id.done_btn).apply {
            setText(if (login) R.string.common_buttons_edit else R.string.common_buttons_retry)
            setOnClickListener {
                if (login) {
                    mainActivity.editAccount(email)
                } else {
                    doAsync { mainActivity.loginAccount(email, intent = intent) }
                }
            }
        }
    }
}
