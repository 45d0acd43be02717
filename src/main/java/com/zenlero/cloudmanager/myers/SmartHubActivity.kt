/*
 * Shows the sub-devices of a hub device in a list. The launching intent supplies the device and
 * folder; onCreate sets the title, creates the relay interface and wires the settings, retry and
 * add buttons. initView sets the list orientation and asks TuyaManager whether the hub is online.
 * When it is, getSubDevices fetches the sub-devices, builds sorted rows and installs a new
 * adapter. The retry button, qualifying results from the child screens and orientation changes all
 * re-run initView.
 */
package com.zenlero.cloudmanager.myers

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zenlero.cloudmanager.AddSubDeviceActivity
import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.SwipeRightActivity
import com.zenlero.cloudmanager.adapters.TuyaSubDevicesAdapter
import com.zenlero.cloudmanager.devices.DeviceTuyaSmartRelay
import com.zenlero.cloudmanager.devicetree.DeviceType
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.TuyaManager

class SmartHubActivity : SwipeRightActivity() {
    var currentFolder: TreeItem? = null
    var currentItem: TuyaDeviceItem? = null
    var tuyaInterface: DeviceTuyaSmartRelay? = null
    /**
     * Placeholder adapter with home id 0 and an empty item; getSubDevices replaces it with a new
     * adapter each time results arrive.
     */
    var subListAdapter: TuyaSubDevicesAdapter = TuyaSubDevicesAdapter(this, 0L, TuyaDeviceItem())
    var isLandscape: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smart_hub)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent != null) {
            if (intent.hasExtra("device")) {
                currentItem =
                    intent.getSerializableExtra("device") as TuyaDeviceItem?
            }
            if (intent.hasExtra("current_folder_name")) {
                currentFolder =
                    intent.getSerializableExtra("current_folder_name") as TreeItem
            }
        }

        currentItem?.let { item ->
            supportActionBar?.setTitle(item.name)
        }

        // Falls back to 0 when no current home is set; tuyaId likewise falls back to an empty
        // string when no "device" extra was passed.
        val currentHomeId = AppSettings.getInstance(this).currentHome?.homeId ?: 0L
        val tuyaId = currentItem?.tuyaId ?: ""

        tuyaInterface = DeviceTuyaSmartRelay(this, currentHomeId, tuyaId)
        findViewById<ImageButton>(R.id.settings_btn).setOnClickListener {
            Intent(this, AdvancedDeviceSettingsActivity::class.java).let {
                // The receiving activity must read this exact key.
                it.putExtra("curent_device_intent_name", currentItem)
                // Request code 1 is not checked later: onActivityResult looks only at the result
                // code.
                startActivityForResult(it, 1)
            }
        }

        // Set before the first initView so the initial layout manager matches the current
        // orientation.
        isLandscape =
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        findViewById<Button>(R.id.retry).setOnClickListener {
            initView()
        }
        initView()

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener {
            Intent(this, AddSubDeviceActivity::class.java).let {
                it.putExtra("curent_device_intent_name", currentItem)
                startActivityForResult(it, 1)
            }
        }
    }

    fun getSubDevices() {
        val tuyaManager = TuyaManager(this)
        val currentHome = AppSettings.getInstance(this).currentHome
        val tuyaId = currentItem?.tuyaId ?: ""
        tuyaManager.getSubDevices(tuyaId) { subItemsList ->
            // map sub devices to adapter items with a view type per device type
            var tmpSubList = subItemsList.map {
                // Any device type value that getByValue cannot map becomes UNKNOWN, so every
                // sub-device still gets a row view type.
                val viewType = DeviceType.getByValue(it.deviceType) ?: DeviceType.UNKNOWN
                val _viewType = TuyaSubDevicesAdapter.ViewType.fromDeviceType(viewType)
                TuyaSubDevicesAdapter.TuyaSubDevice(_viewType, it.tuyaId, it.name)
            }

            // Requires currentItem, so the activity must have been started with a "device" extra
            // or this throws.
            subListAdapter =
                TuyaSubDevicesAdapter(this, currentHome?.homeId ?: 0L, currentItem!!)
            // Sorts by the second component of getNameAndMinimizedState, breaking ties with the
            // first; both are recomputed from the name on every comparison.
            subListAdapter.setList(tmpSubList.toMutableList().sortedWith(compareBy({ TuyaManager.getNameAndMinimizedState(it.name).second }, { TuyaManager.getNameAndMinimizedState(it.name).first })).toMutableList())
            val deviceList = findViewById<RecyclerView>(R.id.device_list)
            deviceList.adapter = subListAdapter
        }
    }

    fun initView() {
        // Runs again on every retry, qualifying result and rotation, so the layout manager is
        // rebuilt each time: vertical in portrait, horizontal in landscape.
        val deviceList = findViewById<RecyclerView>(R.id.device_list)
        deviceList.setHasFixedSize(false)
        deviceList.layoutManager =
            LinearLayoutManager(
                this,
                if (!isLandscape) LinearLayoutManager.VERTICAL else LinearLayoutManager.HORIZONTAL,
                false
            )

        val tuyaManager = TuyaManager(this)
        // A new TuyaManager and listener are created per call; only isOnline acts, and finished is
        // ignored.
        tuyaManager.onFinished = object : TuyaManager.OnFinishedListener {
            override fun isOnline(state: Boolean) {
                if (state) {
                    findViewById<LinearLayout>(R.id.error_block).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.device_list).visibility = View.VISIBLE
                    // Only the online path loads sub-devices; the offline path shows the error
                    // block, whose retry button calls initView again.
                    getSubDevices()
                } else {
                    findViewById<LinearLayout>(R.id.error_block).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.device_list).visibility = View.GONE
                }
            }

            override fun finished(success: Boolean) {
            }
        }
        val tuyaId = currentItem?.tuyaId ?: ""
        tuyaManager.checkIfOnline(tuyaId)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow simply closes this screen.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Either child screen returning 1 or 27 passes result 1 up to this activity's caller and
        // reloads the list.
        if (resultCode == 1 || resultCode == 27) {
            setResult(1)
            initView()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Swiping right has no effect on this screen.
     */
    override fun onSwipedRight() {
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Updates the orientation flag and rebuilds the list on the main thread; runOnUiThread
        // runs the block immediately when already called from that thread.
        runOnUiThread {
            isLandscape =
                newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
            initView()
        }

    }
}
