/*
 * Hosts the password-restore flow in one content container. It starts with
 * RestorePasswordMainFragment carrying the email passed in the intent, and setSuccessFragment
 * later replaces it with RestorePasswordSuccessFragment. On recreation the existing fragment is
 * reused and only its email is set again.
 */
package com.zenlero.cloudmanager

import android.os.Bundle
import android.view.MenuItem
import com.zenlero.cloudmanager.restorepasswordfragments.RestorePasswordMainFragment
import com.zenlero.cloudmanager.restorepasswordfragments.RestorePasswordSuccessFragment
import kotlinx.android.synthetic.main.activity_restore_password.*

class RestorePasswordActivity : SwipeRightActivity() {
    // Empty unless the caller passes an email extra; a null extra also becomes empty.
    var email = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restore_password)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        close_btn.setOnClickListener {
            finish()
        }

        if (intent != null && intent.hasExtra("user_email_intent_name")) {
            email = intent.getStringExtra("user_email_intent_name") ?: ""
        }

        // After recreation the fragment manager has already restored the fragment, so adding
        // another would put a second one in the container; only its email is refreshed.
        if (savedInstanceState != null) {
            (supportFragmentManager.findFragmentById(com.zenlero.pro.R.id.content_block) as? RestorePasswordMainFragment)?.email = email
            return
        }

        val frag = RestorePasswordMainFragment()
        frag.email = email
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.add(com.zenlero.pro.R.id.content_block, frag)
        fragmentTransaction.commitAllowingStateLoss()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        return if (id == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onSwipedRight() {
        finish()
    }

    // replace removes the main fragment from the container, and commitAllowingStateLoss lets the
    // commit go through even after state has been saved.
    fun setSuccessFragment() {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(com.zenlero.pro.R.id.content_block, RestorePasswordSuccessFragment())
        fragmentTransaction.commitAllowingStateLoss()
    }
}
