/*
 * Shows the smart plug variants for the add-device wizard and stores the user's pick on the
 * hosting EasyWifiAddDeviceActivity. onViewCreated builds the list and wires a tap listener. The
 * listener maps the tapped item's label string ID to a device type, stores it and advances the
 * wizard. If the activity's current type is anything but SMARTPLUG_EU, the step is skipped at once
 * through nextFragment. While the step is shown for SMARTPLUG_EU, onStart hides the bottom card,
 * and a tap or the skip shows it again.
 */
package com.zenlero.cloudmanager.easywififragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.EasyWifiAddDeviceActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.ChooseDeviceTypeAdapter
import com.zenlero.cloudmanager.adapters.ChooseDeviceTypeAdapterListener
import com.zenlero.cloudmanager.adapters.ChooseDeviceTypeItem

class EasyWifiChoosePlugTypeStep2_3 : EasyWifiAbstractFragment() {

    private val TAG = EasyWifiChoosePlugTypeStep2_3::class.qualifiedName



    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Reuses the relay-type layout; only its relay_list_type RecyclerView is used here.
        val rootView: View = inflater.inflate(R.layout.easywifi_choose_relay_type_step2_3, container, false)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity as EasyWifiAddDeviceActivity

        with(requireView().findViewById<RecyclerView>(R.id.relay_list_type)) {
            setHasFixedSize(

                    false
            )
            layoutManager = LinearLayoutManager(activity)
        }

        // Each item pairs a label string resource with an image, and that string ID is the value
        // onTap receives and matches on.
        val items = arrayListOf<ChooseDeviceTypeItem>()

        items.add(ChooseDeviceTypeItem(R.string.wizards_wirelessconnect_smart_plug_smart_plug_eu, R.drawable.smart_plug))
        items.add(ChooseDeviceTypeItem(R.string.wizards_wirelessconnect_smart_plug_smart_plug_uk, R.drawable.smart_plug_uk))

        val adapter = ChooseDeviceTypeAdapter(
                activity,
                items,
                object : ChooseDeviceTypeAdapterListener {
                    override fun onTap(textID: Int) {
                        // SMARTPLUG_EU is kept as the fallback when the tapped ID matches neither
                        // entry.
                        var type = EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMARTPLUG_EU

                        when (textID) {
                            R.string.wizards_wirelessconnect_smart_plug_smart_plug_eu -> {
                                type = EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMARTPLUG_EU
                            }
                            R.string.wizards_wirelessconnect_smart_plug_smart_plug_uk -> {
                                type = EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMARTPLUG_UK
                            }
                        }

                        // The type is stored before next() is called, so the activity already
                        // holds the choice when it advances.
                        activity.setDeviceType(type)

                        activity.next()
                        activity.showBottomCardView(true)
                    }
                })

        requireView().findViewById<RecyclerView>(R.id.relay_list_type)
                .adapter = adapter

        // Any current type other than SMARTPLUG_EU, SMARTPLUG_UK included, skips this step with
        // the bottom card shown.
        if (!arrayOf(EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMARTPLUG_EU).contains(activity.currentDeviceType))
        {
            activity.showBottomCardView(true)
            activity.nextFragment()
        }
    }

    override fun onStart() {
        super.onStart()
        val activity = activity as EasyWifiAddDeviceActivity

        if (arrayOf(EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMARTPLUG_EU).contains(activity.currentDeviceType))
        {
            activity.showBottomCardView(false)
        }
    }

    /**
     * Always lets the wizard move on, because the choice itself is applied in onTap.
     */
    override fun onNext(): Boolean {

        return true
    }
}
