/*
 * Lists devices found on the local network and returns the chosen one's MAC to the caller.
 * search() cancels any running scan, increments a generation counter and runs up to five
 * ZenleroLib scan rounds on a background thread. Each JSON result with DEVICE_CONFIG becomes a row
 * in searchAdapter. The inSearch flag and searchGeneration let stopSearch() or a newer search skip
 * an older search's remaining rounds. Tapping a row finishes with result code 6.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.adapters.SearchResultAdapter
import com.zenlero.cloudmanager.utils.forceLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import com.zenlero.search.ZenleroLib
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class AddDeviceLANActivity : SwipeRightActivity() {
    // GUI
    private fun setInSearch(value: Boolean) {
        runOnUiThread {
            inSearch = value
            if (value == false) {
                stopLoadingAnimation()
            }
            findViewById<LinearLayout>(R.id.refresh_btn).isEnabled = !inSearch
            var color: Int
            if (findViewById<LinearLayout>(R.id.refresh_btn).isEnabled) {
                color = ContextCompat.getColor(this, R.color.general_text_color_2)
            } else {
                color = ContextCompat.getColor(this, R.color.general_text_color_2_disabled)
            }
            findViewById<TextView>(R.id.refresh_text).setTextColor(color)
            findViewById<ImageView>(R.id.refresh_arrow_img).setColorFilter(color)
        }
    }

    /**
     * Rows are added only from scan callbacks and are emptied by the refresh button.
     */
    private var searchAdapter: SearchResultAdapter = SearchResultAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device_lan)
        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(myToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        searchAdapter.setOnSearchResultClickedListener(object :
            SearchResultAdapter.OnSearchResultClickedListener {
            override fun onClicked(pos: Int) {
                var item = searchAdapter.data[pos] as SearchResultAdapter.SearchResultItem
                Log.e(TAG, "CLICKED ON " + item.mac + " " + item.ip + " " + item.type)
                val intent = Intent()
                intent.putExtra("mac_intent_name", item.mac)
                // The MAC goes back under "mac_intent_name" with result code 6.
                setResult(6, intent)
                finish()
            }
        })

        findViewById<LinearLayout>(R.id.refresh_btn).setOnClickListener {
            searchAdapter.clearList()
            search()
        }

        val rv = findViewById<RecyclerView>(R.id.device_list)
        rv.setHasFixedSize(false)
        val llm = LinearLayoutManager(this)
        rv.layoutManager = llm
        rv.adapter = searchAdapter
        search()
    }

    private val TAG = AddDeviceLANActivity::class.qualifiedName

    override fun onStop() {
        // Clearing inSearch here makes any pending rounds of the background loop skip their scan.
        stopSearch()
        super.onStop()
    }

    fun search() {
        // Ends the previous search. Its loop also sees the generation change below and stops
        // before its next round.
        stopSearch()
        val gen = ++searchGeneration
        setInSearch(true)
        startLoadingAnimation()
        doAsync {
            // Scan several times in a row while the search is active
            if (inSearch && gen == searchGeneration)
                complexSearch()
            if (inSearch && gen == searchGeneration)
                complexSearch()
            if (inSearch && gen == searchGeneration)
                complexSearch()
            if (inSearch && gen == searchGeneration)
                complexSearch()
            if (inSearch && gen == searchGeneration)
                complexSearch()
            runOnUiThread {
                // Only the newest search may end the busy state. Otherwise an older loop finishing
                // late would re-enable refresh while a newer scan runs.
                if (gen == searchGeneration) {
                    stopLoadingAnimation()
                    setInSearch(false)
                }
            }
        }
    }

    private fun complexSearch() {
        ZenleroLib.stopScan()
        var that = this
        ZenleroLib.startScan(1000) {
            // Each callback gets one JSON string, and results without a DEVICE_CONFIG object are
            // ignored.
            var jo = JSONObject(it)
            if (jo.has("DEVICE_CONFIG")) {
                val type = jo.getJSONObject("DEVICE_CONFIG").getInt("DEVICE_TYPE")
                val ip = jo.getString("DEVICE_IP_ADDR")
                val mac = jo.getString("DEVICE_MAC_ADDR")
                // Display on GUI
                runOnUiThread {
                    that.searchAdapter.addItem(SearchResultAdapter.SearchResultItem(type, ip, mac))
                    // Hides the spinner and shows the header as soon as one device arrives, while
                    // scanning goes on.
                    that.stopLoadingAnimation()
                }
            }
        }
    }

    fun stopSearch() {
        setInSearch(false)
        ZenleroLib.stopScan()
    }

    // GUI
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                closeActivity()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        closeActivity()
    }

    fun closeActivity() {
        finish()
    }

    private var inSearch = false
    @Volatile
    private var searchGeneration = 0
    fun stopLoadingAnimation() {
        runOnUiThread {
            // An empty adapter shows the not-found message; otherwise the result header is
            // revealed.
            if (searchAdapter.data.size == 0) {
                findViewById<TextView>(R.id.text_not_found).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.text_not_found).visibility = View.GONE
                findViewById<LinearLayout>(R.id.header).visibility = View.VISIBLE
            }
            stopLoadingAnimation(findViewById<ImageView>(R.id.loading_image))
        }
    }

    fun startLoadingAnimation() {
        findViewById<TextView>(R.id.text_not_found).visibility = View.GONE
        findViewById<LinearLayout>(R.id.header).visibility = View.GONE
        findViewById<ImageView>(R.id.loading_image).forceLoadingAnimation()
    }

    override fun onSwipedRight() {
        finish()
    }

}
