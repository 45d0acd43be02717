/*
 * Offers the sensor types for the add-device wizard; here the list holds a single reed switch
 * entry. onViewCreated sets up the list and a tap listener. The listener stores SMART_REED_SWITCH
 * on EasyWifiAddDeviceActivity, calls next() and shows the bottom card. The step is skipped
 * through nextFragment unless the current type is already SMART_REED_SWITCH. In that case, onStart
 * hides the bottom card until the user taps the entry.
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

class EasyWifiChooseSensorTypeStep2_3 : EasyWifiAbstractFragment()  {
    private val TAG = EasyWifiChooseSensorTypeStep2_3::class.qualifiedName



    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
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

        val items = arrayListOf<ChooseDeviceTypeItem>()

        // Only one row is shown, so the only tap that can occur is on the reed switch label.
        items.add(ChooseDeviceTypeItem(R.string.wizards_wirelessconnect_smart_sensor_reed_switch, R.drawable.reed_switch))

        val adapter = ChooseDeviceTypeAdapter(
                activity,
                items,
                object : ChooseDeviceTypeAdapterListener {
                    override fun onTap(textID: Int) {
                        // Both branches yield SMART_REED_SWITCH, so any textID, matched or not,
                        // stores that type.
                        val type = when (textID) {
                            R.string.wizards_wirelessconnect_smart_sensor_reed_switch -> {
                                EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMART_REED_SWITCH
                            }
                            else -> {
                                EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMART_REED_SWITCH
                            }
                        }

                        // The type is set before next() so the activity advances with the choice
                        // already recorded.
                        activity.setDeviceType(type)

                        activity.next()
                        activity.showBottomCardView(true)
                    }
                })

        requireView().findViewById<RecyclerView>(R.id.relay_list_type)
                .adapter = adapter

        // Any current type other than SMART_REED_SWITCH skips this step and shows the bottom card.
        if (!arrayOf(EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMART_REED_SWITCH).contains(activity.currentDeviceType))
        {
            activity.showBottomCardView(true)
            activity.nextFragment()
        }
    }

    override fun onStart() {
        super.onStart()
        val activity = activity as EasyWifiAddDeviceActivity

        // Hiding the card here pairs with the tap handler, which shows it again once a type is
        // chosen.
        if (arrayOf(EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMART_REED_SWITCH).contains(activity.currentDeviceType))
        {
            activity.showBottomCardView(false)
        }
    }

    /**
     * Always true; the selection is committed in onTap rather than here.
     */
    override fun onNext(): Boolean {

        return true
    }
}
