/*
 * Shows the first, informational step of the add-view wizard. It inflates its about layout and
 * persists the skip-manual checkbox through AppSettings on every toggle. On next, it hands control
 * to the hosting AddViewActivity's build-view screen.
 */
package com.zenlero.cloudmanager.addviewfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import com.zenlero.cloudmanager.AddViewActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.AppSettings

class AddViewAboutStep1 : AddViewAbstactFragment() {

    private val TAG = AddViewAboutStep1::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.add_view_step1_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<CheckBox>(R.id.skip_view_manual)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // When the fragment has no attached activity, the toggle is ignored, because
                    // AppSettings is obtained from the activity.
                    if (activity != null) {
                        AppSettings.getInstance(activity!!).apply {
                            skipViewManual = isChecked
                            save()
                        }
                    }
                }
            })

    }

    /**
     * Returns false rather than the base default of true. Moving on happens through
     * showBuildViewActivity, and the cast requires an AddViewActivity host.
     */
    override fun onNext(): Boolean {
        val activity = (activity as AddViewActivity)
        activity.showBuildViewActivity()
        return false
    }
}
