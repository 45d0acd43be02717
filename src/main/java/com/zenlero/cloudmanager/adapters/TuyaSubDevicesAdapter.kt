/*
 * Shows the Zigbee sub-devices of one Tuya parent as RecyclerView cards, with a curtain,
 * three-channel relay or two-channel dimmer layout for each, and wires each card's controls to a
 * device object. setList must run first: it creates one device object per item by type, and the
 * setup methods later cast item.device to that exact class. getItemViewType and onCreateViewHolder
 * pick the layout from the ViewType ordinal. onBindViewHolder then restores the name and minimized
 * state, builds a TuyaDeviceItem for the settings screen and hands off to the matching setup
 * method. Each setup method sends button and slider input to the device and installs a device
 * listener that updates the views. The RecyclerView reference kept in onAttachedToRecyclerView,
 * and the single countdown dialog in currentDialog, are shared by all cards.
 */
package com.zenlero.cloudmanager.adapters

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.DeviceZigbeeTuyaCurtain
import com.zenlero.cloudmanager.devices.DeviceZigbeeTuyaDimmer
import com.zenlero.cloudmanager.devices.DeviceZigbeeTuyaRelay
import com.zenlero.cloudmanager.devices.ITuyaInterface
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devicetree.DeviceType
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.ZenleroDialog
import com.zenlero.cloudmanager.utils.TimeSecondsTimeWatcher
import com.zenlero.cloudmanager.utils.TuyaManager
import com.zenlero.cloudmanager.utils.intToTimeSeconds
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.timeSecondsToInt
import com.zenlero.cloudmanager.views.ZenleroSlider

/**
 * context must be an Activity because it is used for layoutInflater and startActivityForResult.
 * homeID and parentDev are copied into every device object and settings item built here.
 */
class TuyaSubDevicesAdapter(val context: Activity, val homeID: Long, val parentDev: TuyaDeviceItem, var data: MutableList<TuyaSubDevice> = ArrayList()) :
    RecyclerView.Adapter<TuyaSubDevicesAdapter.MyViewHolder>() {

    val TAG = TuyaSubDevicesAdapter::class.qualifiedName

    /**
     * Holds the countdown dialog only while it is open; the dismiss listener sets it back to null.
     */
    private var currentDialog: Dialog? = null

    /**
     * device stays null until setList fills it in. The setup methods cast it with as, so binding
     * an item that did not go through setList throws.
     */
    data class TuyaSubDevice (val type: ViewType, val devId: String, val name: String, var device: ITuyaInterface? = null)

    enum class ViewType {
        CURTAIN,
        RELAY,
        DIMMER;

        companion object {
            /**
             * Any DeviceType other than the three listed maps to RELAY, so such a device is shown
             * with the three-channel relay card.
             */
            infix fun fromDeviceType(deviceType: DeviceType): ViewType {
                return when (deviceType) {
                    DeviceType.ZIGBEE_SMART_RELAY_220V -> RELAY
                    DeviceType.ZIGBEE_SMART_CURTAIN -> CURTAIN
                    DeviceType.ZIGBEE_SMART_DIMMER -> DIMMER
                    else -> RELAY
                }
            }
        }
    }

    /**
     * data may be the same list object that was passed to setList, so clearing it here also
     * empties the caller's list.
     */
    fun clearList() {
        data.clear()
        notifyDataSetChanged()
    }

    /**
     * The ordinal serves as the view type, for example CURTAIN is 0, RELAY 1 and DIMMER 2;
     * onCreateViewHolder turns it back with values().
     */
    override fun getItemViewType(position: Int): Int {
        return data[position].type.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val type = ViewType.values()[viewType]
        val view = when (type) {
            ViewType.CURTAIN -> LayoutInflater.from(parent.context).inflate(R.layout.curtain_item, parent, false)
            ViewType.RELAY -> LayoutInflater.from(parent.context).inflate(R.layout.relay_3_item, parent, false)
            ViewType.DIMMER -> LayoutInflater.from(parent.context).inflate(R.layout.dimmer_item, parent, false)
        }
        return MyViewHolder(view)
    }

    /**
     * Keeps only the root view; every bind looks up the child views again with findViewById.
     */
    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.view.apply {
            val item = data[position]

            val nameLable = findViewById<TextView>(R.id.name)
            val settingsButton = findViewById<View>(R.id.settings_btn)
            val bottomBlock = findViewById<View>(R.id.bottom_block)
            val topBlock = findViewById<View>(R.id.top_block)
            val minimizedBlock = findViewById<View>(R.id.minimized_block)

            // the stored device name also encodes whether the card is minimized
            val nameAndMinimizedState = TuyaManager.getNameAndMinimizedState(item.name)
            // A var because the top-block click closure flips it and reads it again on later
            // clicks.
            var isMinimized = nameAndMinimizedState.second

            // A fresh settings item is built on each bind from the sub-device and its parent's
            // ownership and room. The setup method called below fills in deviceType.
            val deviceItem = TuyaDeviceItem().apply {
                isSub = true
                tuyaId = item.devId
                name = item.name
                sdkType = SdkType.TUYA.type
                isOwned = parentDev.isOwned
                tuyaRoomId = parentDev.tuyaRoomId
            }

            nameLable.text = nameAndMinimizedState.first

            // Needs mRecyclerView, which is set in onAttachedToRecyclerView, and assumes a
            // LinearLayoutManager; any other manager makes the cast throw.
            val orientation = (mRecyclerView.layoutManager as LinearLayoutManager).orientation

            // Shows either the full control block or the minimized block, depending on the current
            // isMinimized value.
            val handleMinimization: () -> Unit = {
                if (isMinimized) {
                    bottomBlock.visibility = View.GONE
                    minimizedBlock.visibility = View.VISIBLE
                } else {
                    bottomBlock.visibility = View.VISIBLE
                    minimizedBlock.visibility = View.GONE
                }
            }

            // Minimizing applies only to vertical lists. In a horizontal list the bottom block
            // keeps its layout visibility and no toggle listener is installed.
            if (orientation != LinearLayoutManager.HORIZONTAL) {

                handleMinimization()

                // A tap on the header flips the state, updates the views at once, and stores the
                // new state on the device by renaming it.
                topBlock.setOnClickListener {
                    isMinimized = !isMinimized
                    handleMinimization()

                    val m = TuyaManager(this@TuyaSubDevicesAdapter.context)
                    m.onFinished = object : TuyaManager.OnFinishedListener {
                        override fun finished(success: Boolean) {
                        }

                    }
                    // Rebuilds the stored name from the display name captured at bind time plus
                    // the new flag, so the visible part of the name stays the same across toggles.
                    val newName = TuyaManager.buildNameAndMinimizedState(
                        nameAndMinimizedState.first as String,
                        isMinimized
                    )
                    m.renameDevice(
                        item.devId,
                        newName
                    )
                    // Keeps the settings item and the adapter data in line with the renamed
                    // device, so a later bind or a settings launch reads the new state.
                    deviceItem.name = newName
                    // Reads the holder's current position rather than the bound one, because the
                    // item may have moved since binding. The data is replaced without a notify
                    // call, so the card is not re-bound now.
                    val pos = holder.adapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        data[pos] = data[pos].copy(name = newName)
                    }
                }
            }

            // The setup methods also set deviceItem.deviceType, so this call must come before the
            // settings button can be used.
            when (item.type) {
                ViewType.CURTAIN -> setupCurtainView(holder, deviceItem, item)
                ViewType.RELAY -> setupRelayView(holder, deviceItem, item)
                ViewType.DIMMER -> setupDimmerView(holder, deviceItem, item)
            }


            // Opens the advanced settings screen for this sub-device; request code 1 identifies
            // the reply in the Activity's onActivityResult.
            settingsButton.setOnClickListener { view ->

                val intent = Intent(
                    this@TuyaSubDevicesAdapter.context,
                    AdvancedDeviceSettingsActivity::class.java
                )
                intent.putExtra(
                    "curent_device_intent_name",
                    deviceItem
                )
                this@TuyaSubDevicesAdapter.context.startActivityForResult(
                    intent,
                    1
                )

            }
        }
    }

    /**
     * Set in onAttachedToRecyclerView. onBindViewHolder reads it, so binding before attachment
     * would throw.
     */
    private lateinit var mRecyclerView: RecyclerView

    interface OnSearchResultClickedListener {
        fun onClicked(pos: Int)
    }

    private var mOnSearchResultClickedListener: OnSearchResultClickedListener? = null

    fun setOnSearchResultClickedListener(onSearchResultClickedListener: OnSearchResultClickedListener) {
        mOnSearchResultClickedListener = onSearchResultClickedListener
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Keeps the given list itself rather than a copy. It creates a new device object for each
     * item, replacing any earlier one, before asking for a full rebind.
     */
    fun setList(menuItems: MutableList<TuyaSubDevice>) {
        data = menuItems
        for (d in menuItems) {
            val device: ITuyaInterface = when (d.type) {
                ViewType.CURTAIN -> DeviceZigbeeTuyaCurtain(context, homeID, d.devId)
                ViewType.DIMMER -> DeviceZigbeeTuyaDimmer(context, homeID, d.devId)
                ViewType.RELAY -> DeviceZigbeeTuyaRelay(context, homeID, d.devId)
            }
            d.device = device
        }
        notifyDataSetChanged()
    }

    /**
     * Shows the countdown dialog and passes the entered time, converted by timeSecondsToInt, to
     * onPicked. If the conversion throws, the error is logged and the dialog stays open.
     */
    fun askUserTimeRange(onPicked: (Int) -> Unit) {
        currentDialog = ZenleroDialog(context)

        val view = context.layoutInflater.inflate(R.layout.relay_countdown_dialog, null)

        val edittext = view.findViewById<AppCompatEditText>(R.id.count_down_text)

        // The watcher formats the text as the user types into the form that timeSecondsToInt
        // reads.
        edittext.addTextChangedListener(TimeSecondsTimeWatcher(edittext))

        // Hides the keyboard on dismiss and clears currentDialog, so the next call starts from a
        // new dialog.
        currentDialog?.setOnDismissListener {
            currentDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            currentDialog = null
        }

        currentDialog?.setOnShowListener {
            // Places the cursor at the start when the dialog appears.
            edittext.setSelection(0)
        }

        view.findViewById<View>(R.id.positive_btn).setOnClickListener {
            try {
                onPicked(timeSecondsToInt(edittext.text.toString()))
                currentDialog?.dismiss()
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
        view.findViewById<View>(R.id.negative_btn).setOnClickListener { currentDialog?.dismiss() }

        currentDialog?.setContentView(view)
        setDialogWidth(context, currentDialog!!, 320.0f)
        currentDialog?.show()
        // Forces the keyboard up after show(), because the dialog has to be showing for its window
        // to take the input mode.
        currentDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * Wires the curtain card: open and close buttons, step buttons, a position slider and a state
     * icon, all driven by a DeviceZigbeeTuyaCurtain.
     */
    fun setupCurtainView(holder: MyViewHolder, deviceItem: TuyaDeviceItem, item: TuyaSubDevice): Unit = holder.view.run {

        deviceItem.deviceType = DeviceType.ZIGBEE_SMART_CURTAIN.type

        val button2 = findViewById<View>(R.id.button2)
        val button3 = findViewById<View>(R.id.button3)
        val button4 = findViewById<View>(R.id.button4)
        val button5 = findViewById<View>(R.id.button5)
        val icon1 = findViewById<ImageView>(R.id.icon1)
        val icon2 = findViewById<ImageView>(R.id.icon2)
        val icon3 = findViewById<ImageView>(R.id.icon3)

        val slider1 = findViewById<ZenleroSlider>(R.id.slider1)
        val smallSlider = findViewById<ZenleroSlider>(R.id.small_slider)

        val curtain = item.device as DeviceZigbeeTuyaCurtain

        // Pressing open while the curtain's state is already "open" stops it; otherwise it starts
        // opening. The close button works the same way for "close".
        button2.setOnClickListener {
            if (curtain.getCurtainState().equals("open")) {
                curtain.stop()
            } else {
                curtain.open()
            }
        }

        button3.setOnClickListener {
            if (curtain.getCurtainState().equals("close")) {
                curtain.stop()
            } else {
                curtain.close()
            }
        }

        // Moves the position by one step from the device's current progress; button5 moves it one
        // step the other way.
        button4.setOnClickListener {
            curtain.setProgress(curtain.getCurrentProgress() + 1)
        }

        button5.setOnClickListener {
            curtain.setProgress(curtain.getCurrentProgress() - 1)
        }

        val currentProgress = curtain.getCurrentProgress()
        slider1.value = currentProgress
        smallSlider.value = currentProgress

        // 0 shows the closed icon and 100 the opened icon; any other value, for example 37, shows
        // the in-transit icon.
        when (currentProgress) {
            0 -> {
                icon1.setImageResource(R.drawable.rc_curtain_state_closed)
            }
            100 -> {
                icon1.setImageResource(R.drawable.rc_curtain_state_opened)
            }
            else -> {
                icon1.setImageResource(R.drawable.rc_curtain_state_transit)
            }
        }

        slider1.setOnValueChanged {
            curtain.setProgress(it)
        }

        // Assigning the listener replaces any earlier one on this device object, so only the card
        // bound most recently gets updates.
        curtain.tuyaSmartCurtainListener = object : DeviceZigbeeTuyaCurtain.TuyaSmartCurtainListener {

            override fun onError(error: String, msg: String) = Unit

            // The pause icon marks the direction in motion. States other than the three handled
            // leave the icons as they were.
            override fun onStateChanged(state: String) {
                when (state) {
                    "open" -> {
                        icon2.setImageResource(R.drawable.rc_pause_active)
                        icon3.setImageResource(R.drawable.rc_garage_button_open)
                    }

                    "close" -> {
                        icon2.setImageResource(R.drawable.rc_garage_button_open)
                        icon3.setImageResource(R.drawable.rc_pause_active)
                    }

                    "stop" -> {
                        icon2.setImageResource(R.drawable.rc_garage_button_open)
                        icon3.setImageResource(R.drawable.rc_garage_button_open)
                    }
                }
            }

            override fun onProgressChanged(progress: Int) {

                when (progress) {
                    0 -> {
                        icon1.setImageResource(R.drawable.rc_curtain_state_closed)
                    }
                    100 -> {
                        icon1.setImageResource(R.drawable.rc_curtain_state_opened)
                    }
                    else -> {
                        icon1.setImageResource(R.drawable.rc_curtain_state_transit)
                    }
                }

                // Both sliders follow the device, so a move made elsewhere is shown on the large
                // and the small slider.
                slider1.value = progress
                smallSlider.value = progress

            }
        }
    }

    /**
     * Wires the three-channel relay card: one toggle button per channel with an optional
     * countdown, plus a master button.
     */
    fun setupRelayView(holder: MyViewHolder, deviceItem: TuyaDeviceItem, item: TuyaSubDevice): Unit = holder.view.run {

        deviceItem.deviceType = DeviceType.ZIGBEE_SMART_RELAY_220V.type

        val relay = item.device as DeviceZigbeeTuyaRelay

        val button1 = findViewById<View>(R.id.button1)
        val button2 = findViewById<View>(R.id.button2)
        val button3 = findViewById<View>(R.id.button3)
        val button4 = findViewById<View>(R.id.button4)
        val text2 = findViewById<TextView>(R.id.text2)
        val text3 = findViewById<TextView>(R.id.text3)
        val text4 = findViewById<TextView>(R.id.text4)

        val icon1 = findViewById<ImageView>(R.id.icon1)
        val icon2 = findViewById<ImageView>(R.id.icon2)
        val icon3 = findViewById<ImageView>(R.id.icon3)
        val icon4 = findViewById<ImageView>(R.id.icon4)

        val ind2 = findViewById<ImageView>(R.id.indicator_2)
        val ind3 = findViewById<ImageView>(R.id.indicator_3)
        val ind4 = findViewById<ImageView>(R.id.indicator_4)

        val title2 = findViewById<TextView>(R.id.title2)
        val title3 = findViewById<TextView>(R.id.title3)
        val title4 = findViewById<TextView>(R.id.title4)

        val adapterContext = this@TuyaSubDevicesAdapter.context
        // Entries 0 to 2 belong to channels 1 to 3, so channel n uses index n-1. Entry 3 is the
        // master button, which has only an icon.
        val relayButtons = arrayListOf(
            RCButtons(adapterContext, text2, icon2, title2, button2, ind2),
            RCButtons(adapterContext, text3, icon3, title3, button3, ind3),
            RCButtons(adapterContext, text4, icon4, title4, button4, ind4),
            RCButtons(adapterContext, null, icon1, null, button1, null)
        )

        // The master icon is shown as enabled only when all three channels are on.
        val checkRelay = {

            val allOn = (1..3).all {
                relay.getSwitch(it)
            }

            relayButtons[3].image.setImageResource(
                if (allOn)
                    R.drawable.poweron_enabled_icon_small
                else
                    R.drawable.poweron_icon_small
            )

        }

        // index is the 1-based channel. A positive time shows the countdown in the title; zero or
        // less shows the channel name again.
        val checkTimer = { index: Int, time: Int ->
            if (time > 0) {
                relayButtons[index-1].setTimer(time)
            } else {
                relayButtons[index-1].title?.setText(relay.getSwitchName(index))
            }
        }

        checkRelay()

        relay.zigbeeTuyaSmartRelayListener = object : DeviceZigbeeTuyaRelay.ZigbeeTuyaSmartRelayListener {
            override fun onSwitchModeChanged(mode: DeviceZigbeeTuyaRelay.SwitchMode) = Unit
            override fun onPowerOnStateChanged(state: DeviceZigbeeTuyaRelay.PowerOnState) = Unit

            // num is 1-based, as in the rest of this method. Any channel change can alter the
            // all-on state, so the master icon is checked again.
            override fun onRelayChanged(num: Int, state: Boolean) {
                relayButtons[num - 1].setChecked(state)
                checkRelay()
            }

            override fun onRelayTimerChanged(num: Int, time: Int) {
                checkTimer(num, time)
            }

            override fun onError(error: String, msg: String) {
                Log.e(TAG, "$error $msg")
            }
        }

        // master button: turns everything off when all channels are on, otherwise turns all on
        relayButtons[3].button.setOnClickListener {

            val allOn = (1..3).all {
                relay.getSwitch(it)
            }

            (1..3).forEach {
                relay.toggleSwitch(it, !allOn)
            }

        }

        (1..3).forEach { relayId ->
            val currentRelay = relayButtons[relayId-1]

            currentRelay.run {
                setChecked(relay.getSwitch(relayId))
                button.setOnClickListener {
                    // While a countdown is running, a tap cancels it by setting it to 0 instead of
                    // toggling the channel.
                    if (relay.getRelayTimer(relayId) != 0) {
                        relay.setRelayTimer(relayId, 0)
                    } else {
                        relay.toggleSwitch(relayId, !relay.getSwitch(relayId))
                    }
                }
                // A long press asks for a countdown in seconds for this channel. Returning true
                // consumes the event, so the tap handler does not also run.
                button.setOnLongClickListener {
                    askUserTimeRange {
                        relay.setRelayTimer(relayId, it)
                    }
                    true
                }
            }

            // Shows any countdown that is already running, or the channel name, when the card is
            // bound.
            checkTimer(relayId, relay.getRelayTimer(relayId))
        }
    }

    /**
     * Wires the two-channel dimmer card: one brightness slider per channel, a combined slider,
     * per-channel toggles with countdowns, and a master button.
     */
    fun setupDimmerView(holder: MyViewHolder, deviceItem: TuyaDeviceItem, item: TuyaSubDevice): Unit = holder.view.run {

        deviceItem.deviceType = DeviceType.ZIGBEE_SMART_DIMMER.type

        val dimmer = item.device as DeviceZigbeeTuyaDimmer

        val button1 = findViewById<View>(R.id.button1)
        val button2 = findViewById<View>(R.id.button2)
        val button3 = findViewById<View>(R.id.button3)
        val text2 = findViewById<TextView>(R.id.text2)
        val text3 = findViewById<TextView>(R.id.text3)

        val icon1 = findViewById<ImageView>(R.id.icon1)
        val icon2 = findViewById<ImageView>(R.id.icon2)
        val icon3 = findViewById<ImageView>(R.id.icon3)

        val ind2 = findViewById<ImageView>(R.id.indicator_2)
        val ind3 = findViewById<ImageView>(R.id.indicator_3)

        val title2 = findViewById<TextView>(R.id.title2)
        val title3 = findViewById<TextView>(R.id.title3)

        val slider1 = findViewById<ZenleroSlider>(R.id.slider1)
        val slider2 = findViewById<ZenleroSlider>(R.id.slider2)
        val slider3 = findViewById<ZenleroSlider>(R.id.slider3)

        // slider1 drives both channels, slider2 and slider3 one channel each
        val sliders = arrayListOf(slider1, slider2, slider3)
        val adapterContext = this@TuyaSubDevicesAdapter.context
        val dimmerButtons = arrayListOf(
            RCButtons(adapterContext, text2, icon2, title2, button2, ind2),
            RCButtons(adapterContext, text3, icon3, title3, button3, ind3),
            RCButtons(adapterContext, null, icon1, null, button1, null)
        )

        // The combined slider starts at the integer average of the two channels, for example 40
        // and 61 give 50.
        slider2.value = dimmer.getBrightness(1)
        slider3.value = dimmer.getBrightness(2)
        slider1.value = (slider2.value + slider3.value) / 2

        // Moving the combined slider sets both channels to the same value.
        slider1.setOnValueChanged {
            dimmer.setBrightness(1, it)
            dimmer.setBrightness(2, it)
        }

        slider2.setOnValueChanged {
            dimmer.setBrightness(1, it)
        }

        slider3.setOnValueChanged {
            dimmer.setBrightness(2, it)
        }

        // Entries 0 and 1 of dimmerButtons belong to channels 1 and 2, and entry 2 is the master
        // button, whose icon this updates.
        val checkRelay = {

            val allOn = (1..2).all {
                dimmer.getSwitch(it)
            }

            dimmerButtons[2].image.setImageResource(
                if (allOn)
                    R.drawable.poweron_enabled_icon_small
                else
                    R.drawable.poweron_icon_small
            )

        }

        val checkTimer = { index: Int, time: Int ->
            if (time > 0) {
                dimmerButtons[index-1].setTimer(time)
            } else {
                dimmerButtons[index-1].title?.setText(dimmer.getSwitchName(index))
            }
        }

        checkRelay()

        dimmer.tuyaSmartDimmerListener = object : DeviceZigbeeTuyaDimmer.TuyaSmartDimmerListener {
            override fun onRelayChanged(num: Int, state: Boolean) {
                dimmerButtons[num-1].setChecked(state)
                checkRelay()
            }

            // id indexes the sliders list from 0, so id 1 updates slider2 (channel 1), id 2
            // updates slider3 (channel 2), and id 0 would update the combined slider.
            override fun onBrightnessChanged(id: Int, brightness: Int) {
                sliders[id].value = brightness
            }

            override fun onRelayTimerChanged(num: Int, time: Int) {
                checkTimer(num, time)
            }

            override fun onError(error: String, msg: String) {
                Log.e(TAG, "$error $msg")
            }
        }

        // master button: turns everything off when all channels are on, otherwise turns all on
        dimmerButtons[2].button.setOnClickListener {

            val allOn = (1..2).all {
                dimmer.getSwitch(it)
            }

            (1..2).forEach {
                dimmer.toggleSwitch(it, !allOn)
            }

        }

        (1..2).forEach { dimmerId ->

            val currentDimmer = dimmerButtons[dimmerId-1]

            currentDimmer.run {
                setChecked(dimmer.getSwitch(dimmerId))
                button.setOnClickListener {
                    // While a countdown is running, a tap cancels it rather than toggling the
                    // channel.
                    if (dimmer.getRelayTimer(dimmerId) != 0) {
                        dimmer.setRelayTimer(dimmerId, 0)
                    } else {
                        dimmer.toggleSwitch(dimmerId, !dimmer.getSwitch(dimmerId))
                    }
                }
                // Returning true consumes the long press, so the countdown dialog opens without
                // the tap toggle also firing.
                button.setOnLongClickListener {
                    askUserTimeRange {
                        dimmer.setRelayTimer(dimmerId, it)
                    }
                    true
                }
            }

            checkTimer(dimmerId, dimmer.getRelayTimer(dimmerId))
        }
    }

    /**
     * Groups the views of one channel button. text, title and smallIcon are null for a master
     * button, so every use of them is null-safe.
     */
    data class RCButtons(

        val ctx: Context,

        val text: TextView?,
        val image: ImageView,
        val title: TextView?,
        val button: View,
        val smallIcon: ImageView?

    ) {
        /**
         * Writes the countdown into the title in the form produced by intToTimeSeconds; has no
         * effect on a master button.
         */
        fun setTimer(time: Int) {
            title?.text = intToTimeSeconds(time)
        }

        /**
         * Converts dp to pixels with the screen density; for example 3 dp at density 2.0 is 6 px.
         */
        private fun dpToPx(dp: Float) : Float {
            return dp * (ctx.resources.displayMetrics.density)
        }

        /**
         * On gives the text and title a 3 dp glow in the shadow color and marks the indicator
         * active. Off sets the shadow radius to 0, which removes the glow, and restores the normal
         * text color.
         */
        fun setChecked(state: Boolean) {
            if (state) {
                text?.setShadowLayer(dpToPx(3.0f), 0.0f, 0.0f, ContextCompat.getColor(ctx, R.color.remote_control_shadow_color))
                text?.setTextColor(ContextCompat.getColor(ctx, R.color.remote_control_shadow_color))
                title?.setShadowLayer(dpToPx(3.0f), 0.0f, 0.0f, ContextCompat.getColor(ctx, R.color.remote_control_shadow_color))
                title?.setTextColor(ContextCompat.getColor(ctx, R.color.remote_control_shadow_color))
                smallIcon?.setImageResource(R.drawable.small_circle_active)
            } else {
                text?.setShadowLayer(0.0f, 0.0f, 0.0f, 0)
                text?.setTextColor(ContextCompat.getColor(ctx, R.color.general_text_color_1))
                title?.setShadowLayer(0.0f, 0.0f, 0.0f, 0)
                title?.setTextColor(ContextCompat.getColor(ctx, R.color.general_text_color_1))
                smallIcon?.setImageResource(R.drawable.small_circle_disabled)
            }
        }
    }

}
