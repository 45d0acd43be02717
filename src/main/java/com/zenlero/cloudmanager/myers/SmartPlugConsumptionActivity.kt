/*
 * Shows a year of monthly energy consumption for a smart plug as a list, with their sum above it.
 * onCreate builds twelve month entries and totals them. It then hands the list to
 * ConsumptionYearAdapter, attaches that adapter to a vertical RecyclerView, and finally reads the
 * device and folder from the launching intent. The toolbar up arrow and a right swipe both finish
 * the activity.
 */
package com.zenlero.cloudmanager.myers

import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.SwipeRightActivity
import com.zenlero.cloudmanager.adapters.ConsumptionYearAdapter
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import kotlin.random.Random

class SmartPlugConsumptionActivity: SwipeRightActivity() {
    private val TAG = SmartPlugConsumptionActivity::class.qualifiedName
    var consumptionYearAdapter: ConsumptionYearAdapter? = null
    var currentItem: TuyaDeviceItem? = null
    var currentFolder: TreeItem? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smart_plug_consumption)

        //Toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Each month gets Random.nextInt(0, 10000) / 100.0, an integer in 0..9999 scaled to two
        // decimals, so values run from 0.00 to 99.99. June and August are fixed at 0.0.
        val consumptionItems = mutableListOf<ConsumptionYearAdapter.ConsumptionYearItem>()
        consumptionItems.add(ConsumptionYearAdapter.ConsumptionYearItem("January", Random.nextInt(0, 10000) / 100.0))
        consumptionItems.add(ConsumptionYearAdapter.ConsumptionYearItem("February", Random.nextInt(0, 10000) / 100.0))
        consumptionItems.add(ConsumptionYearAdapter.ConsumptionYearItem("March", Random.nextInt(0, 10000) / 100.0))
        consumptionItems.add(ConsumptionYearAdapter.ConsumptionYearItem("April", Random.nextInt(0, 10000) / 100.0))
        consumptionItems.add(ConsumptionYearAdapter.ConsumptionYearItem("May", Random.nextInt(0, 10000) / 100.0))
        consumptionItems.add(ConsumptionYearAdapter.ConsumptionYearItem("June", 0.0))
        consumptionItems.add(ConsumptionYearAdapter.ConsumptionYearItem("July", Random.nextInt(0, 10000) / 100.0))
        consumptionItems.add(ConsumptionYearAdapter.ConsumptionYearItem("August", 0.0))
        consumptionItems.add(ConsumptionYearAdapter.ConsumptionYearItem("September", Random.nextInt(0, 10000) / 100.0))
        consumptionItems.add(ConsumptionYearAdapter.ConsumptionYearItem("October", Random.nextInt(0, 10000) / 100.0))
        consumptionItems.add(ConsumptionYearAdapter.ConsumptionYearItem("November", Random.nextInt(0, 10000) / 100.0))
        consumptionItems.add(ConsumptionYearAdapter.ConsumptionYearItem("December", Random.nextInt(0, 10000) / 100.0))

        // The sum is taken from the same list the adapter receives, so the total always matches
        // the twelve rows shown. For example, 12.34 + 0.5 + ten zeros prints as 12.84.
        var totalConsumption: Double = 0.0
        for(item in consumptionItems) {
            totalConsumption += item.consumptionValue
        }

        // %.2f rounds to two decimals using the default locale, so on some devices the decimal
        // separator is a comma.
        findViewById<TextView>(R.id.total_consumption).text = "Total, kW/h: " + String.format("%.2f", totalConsumption)

        // The adapter is kept in a field rather than a local, so other members can reach the list
        // after onCreate.
        consumptionYearAdapter = ConsumptionYearAdapter(this)
        consumptionYearAdapter?.setList(consumptionItems)

        findViewById<RecyclerView>(R.id.consumption_list).apply {
            // false tells RecyclerView that the list's own size may change with its content.
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(this@SmartPlugConsumptionActivity)
            adapter = consumptionYearAdapter
        }

        // Each field is assigned only when its key is present, otherwise it stays null. The device
        // cast accepts null, while the folder cast is non-nullable.
        if(intent!= null) {
            if(intent.hasExtra("device")) {
                currentItem = intent.getSerializableExtra("device") as TuyaDeviceItem?
            }
            if(intent.hasExtra("current_folder_name")) {
                currentFolder = intent.getSerializableExtra("current_folder_name") as TreeItem
            }
        }

    }

    /**
     * initView runs before super.onStart and has an empty body here.
     */
    override fun onStart() {
        initView()
        super.onStart()
    }

    fun initView() {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * A right swipe is handled by the SwipeRightActivity base and closes the screen just like the
     * up arrow.
     */
    override fun onSwipedRight() {
        finish()
    }

    /**
     * This only delegates, so the activity keeps its state through the configuration change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }
}
