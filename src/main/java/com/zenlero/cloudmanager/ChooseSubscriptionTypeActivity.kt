package com.zenlero.cloudmanager

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.adapters.ChooseSimpleTextAdapter

/**
 * Account services: picks cloud recording or cloud streaming, then the cameras, then runs that
 * service's plan wizard for the account. After a wizard, result 18 (recording) or 19 (streaming)
 * tells the account screen to reload the balance.
 */
class ChooseSubscriptionTypeActivity : SwipeRightActivity() {
    private var chosenType = ""
    private val recording get() = chosenType == getString(R.string.devices_settings_subscriptions_cloud_recording)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_subscription_type)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val types = listOf(
            getString(R.string.devices_settings_subscriptions_cloud_recording),
            getString(R.string.devices_settings_subscriptions_cloud_link_premium)
        )
        findViewById<RecyclerView>(R.id.subscription_type_list).apply {
            layoutManager = LinearLayoutManager(this@ChooseSubscriptionTypeActivity)
            adapter = ChooseSimpleTextAdapter(this@ChooseSubscriptionTypeActivity, types).apply {
                setOnChooseStringItemListener(object : ChooseSimpleTextAdapter.OnChooseStringItemListener {
                    override fun onMenuClicked(text: String) {
                        chosenType = text
                        val intent = Intent(this@ChooseSubscriptionTypeActivity, ChooseMultiplyCloudCamerasActivity::class.java)
                        intent.putExtra("title_intent_name", text)
                        startActivityForResult(intent, 1)
                    }
                })
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // 17: cameras chosen, start the wizard of the chosen service for them.
            resultCode == 17 && data != null -> {
                val intent = Intent(this, if (recording) CloudRecordingConfigActivity::class.java else CloudStreamingConfigActivity::class.java)
                intent.putExtra("cloud_multiply_selection_result_intent_name", data.getStringExtra("cloud_multiply_selection_result_intent_name"))
                intent.putExtra("account_config_flag_intent_name", true)
                intent.putExtra("title_intent_name", chosenType)
                startActivityForResult(intent, 2)
            }
            requestCode == 2 -> setResult(if (recording) 18 else 19)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSwipedRight() {
        finish()
    }
}
