/*
 * Shows the camera names of one cloud device as a list and returns the tapped position to the
 * caller. The device arrives serialized in the intent under curent_device_intent_name. Each camera
 * name is paired with its index in the cameras list. A tap sets result code 35 with that index
 * under cloud_channel_intent_name and finishes.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenlero.cloudmanager.adapters.ChooseChannelAdapter
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem

class ChooseCloudChannelActivity : SwipeRightActivity() {
    private val TAG = ChooseCloudChannelActivity::class.qualifiedName
    /**
     * Starts as an empty device and is replaced in onCreate from the intent extra.
     */
    var currentDev: CloudDeviceItem = CloudDeviceItem()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_cloud_channel)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent != null) {
            // The cast is non-nullable, so a missing extra or one of another type throws here.
            currentDev = intent.getSerializableExtra("curent_device_intent_name") as CloudDeviceItem
        }
        val cameraNameList = currentDev.cameras.map {
            it.camera_name
        }


        val channelList: RecyclerView = findViewById(R.id.channel_list)
        channelList.setHasFixedSize(false)
        channelList.layoutManager = LinearLayoutManager(this)

        // Example: cameras named A and B become (0, A) and (1, B); the index, not the name, is
        // what goes back in the result.
        val modelsListItems = cameraNameList.mapIndexed { index, s ->
            Pair(index, s)
        }

        val channelAdapter = ChooseChannelAdapter(this, modelsListItems)
        channelAdapter.setOnChooseChannelClickedListener(object: ChooseChannelAdapter.OnChooseChannelClickedListener {
            override fun onMenuClicked(index: Int) {
                val intent = Intent()
                intent.putExtra("cloud_channel_intent_name", index)
                setResult(35, intent)
                finish()
            }
        })

        findViewById<RecyclerView>(R.id.channel_list).adapter = channelAdapter
    }

    /**
     * Swiping right finishes without calling setResult, so no channel index is returned.
     */
    override fun onSwipedRight() {
        this.finish()
    }
}
