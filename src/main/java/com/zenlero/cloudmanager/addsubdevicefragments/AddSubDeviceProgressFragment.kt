/*
 * Shows a two-step progress screen while a sub device is added under a master device through
 * TuyaManager, and reports the result to the host through the onDone, onFail and onInit callbacks.
 * onViewCreated binds each step's progress bar, text and icon into statesList and resets every
 * step. It then marks step one as loading and starts addSubDevice. The manager's listener moves
 * the steps to ready, loading or fail. Every visual change goes through setActionProgressStatus,
 * which styles a step on the UI thread according to the status string.
 */
package com.zenlero.cloudmanager.addsubdevicefragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.TuyaManager

class AddSubDeviceProgressFragment: AddSubDeviceAbstractFragment(){
    private val TAG = AddSubDeviceProgressFragment::class.qualifiedName
    /**
     * These strings are compared in the when of setActionProgressStatus. NONE matches the default
     * of ProgressStateItem.status.
     */
    private val NONE_STATUS = "NONE"
    private val LOADING_STATUS = "LOADING"
    private val READY_STATUS = "READY"
    private val FAIL_STATUS = "FAIL"

    /**
     * Groups the three views of one step with the status string most recently applied to them.
     */
    data class ProgressStateItem(val progressBar: ProgressBar, val textView: TextView, val imageView: ImageView,
                                 var status: String ="NONE")

    // Used to set callback, that will be executed in case the sub device is added successfully
    var onDone: (String) -> Unit = {}
    // Used to set callback, that will be executed in case adding the sub device failed.
    // Int contains the string resource id of the error message
    var onFail: (Int) -> Unit ={}
    // Used to set callback, that will be executed when the fragment starts
    var onInit: () -> Unit = {}

    /**
     * Read only once, when onViewCreated calls addSubDevice, so it must be assigned before the
     * view is created. Otherwise the empty default is passed.
     */
    var tuyaMasterDeviceID: String = ""

    /**
     * Index 0 is the first step and index 1 the second. The listener addresses these positions
     * directly, so the order of the adds below matters.
     */
    private val statesList: MutableList<ProgressStateItem> = mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.add_sub_device_fragment_step_2, container,false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity: Activity = this.activity?:return

        // The list outlives the view, so clearing it stops duplicate entries when the view is
        // created again.
        statesList.clear()

        statesList.add(ProgressStateItem(requireView().findViewById(R.id.action_1_progress_bar),
            requireView().findViewById(R.id.action_1_text),
            requireView().findViewById(R.id.action_1_image)))

        statesList.add(ProgressStateItem(requireView().findViewById(R.id.action_2_progress_bar),
            requireView().findViewById(R.id.action_2_text),
            requireView().findViewById(R.id.action_2_image)))


        // Puts each step into the greyed waiting state before step one switches to the spinner.
        for(position: Int in 0 until statesList.size){
            setActionProgressStatus(position, NONE_STATUS)
        }

        setActionProgressStatus(0, LOADING_STATUS)

        // A new manager is made each time the view is created. Its listener is assigned before
        // addSubDevice, so events from that call reach it.
        val tuyaManager: TuyaManager = TuyaManager(activity)

        tuyaManager.onFinished = object: TuyaManager.OnFinishedListener{
            override fun finished(success: Boolean) {
                // The success argument is not consulted. Step one shows the error icon, and onFail
                // receives the device-not-found message id.
                setActionProgressStatus(0, FAIL_STATUS)
                onFail(R.string.wizards_wirelessconnect_smart_hub_sub_device_errors_device_not_found)
            }

            override fun onDeviceAdded(devId: String) {
                // Both steps become ready, so step one completes even if isOnline(true) never
                // arrived. devId is then handed to onDone.
                setActionProgressStatus(0, READY_STATUS)
                setActionProgressStatus(1, READY_STATUS)

                onDone(devId)

            }

            override fun isOnline(state: Boolean) {
                // Only true advances: step one turns ready and step two shows its spinner. False
                // leaves both steps as they are.
                if(state){
                    setActionProgressStatus(0, READY_STATUS)
                    setActionProgressStatus(1, LOADING_STATUS)
                }
            }

        }

        tuyaManager.addSubDevice(tuyaMasterDeviceID)

    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including a return from the background, not only on first display.
        onInit()
    }


    /**
     * This function changes current visualisation state of steps
     *
     * @param position - number of step
     * @param status - one of the status constants
     */
    private fun setActionProgressStatus(position: Int, status: String){
        // Returns silently when the fragment has no activity, so callbacks that arrive after
        // detaching change nothing.
        val activity: Activity = this.activity?:return

        // Check if activity exist
        activity?.runOnUiThread {
            Log.e(TAG, "$position $status")
            // The color of elements should depend on the current status
            statesList[position].status = status
            val item: ProgressStateItem = statesList[position]

            // Set color, icon or ProgressBar scheme according to status
            when (status){
                NONE_STATUS -> {

                    item.progressBar.visibility = View.GONE
                    item.imageView.visibility = View.VISIBLE
                    item.imageView.setColorFilter(ContextCompat.getColor(activity,
                        R.color.drawable_disable_color))
                    item.imageView.setImageResource(R.drawable.firm3wait)
                    item.textView.setTextColor(ContextCompat.getColor(activity,
                        R.color.general_text_color_1_disabled))

                }
                // The spinner replaces the icon. The icon's filter and image are left as they
                // were, so a later state sets them again.
                LOADING_STATUS -> {
                    item.progressBar.visibility = View.VISIBLE
                    item.imageView.visibility = View.GONE
                    item.textView.setTextColor(ContextCompat.getColor(activity,
                        R.color.general_text_color_1))
                }

                READY_STATUS -> {
                    item.progressBar.visibility = View.GONE
                    item.imageView.visibility = View.VISIBLE
                    item.imageView.setColorFilter(ContextCompat.getColor(activity,
                        R.color.drawable_default_color))
                    item.imageView.setImageResource(R.drawable.firm1done)
                    item.textView.setTextColor(ContextCompat.getColor(activity,
                        R.color.general_text_color_1))
                }
                // The error icon is set before its tint, and the text keeps the normal color so
                // the failed step stays readable.
                FAIL_STATUS -> {
                    item.progressBar.visibility = View.GONE
                    item.imageView.visibility = View.VISIBLE
                    item.imageView.setImageResource(R.drawable.error_icon)
                    item.imageView.setColorFilter(ContextCompat.getColor(activity,
                        R.color.drawable_error_color))
                    item.textView.setTextColor(ContextCompat.getColor(activity,
                        R.color.general_text_color_1))
                }


            }
        }
    }

}
