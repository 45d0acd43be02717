/*
 * Shows the selected time zone ID and lets the user change it through the host
 * CloudTimezoneSettingsActivity. Tapping the time zone block asks the activity to open the list,
 * passing the text now shown. The detect button takes the default zone, shows it and hands it to
 * the activity. currentValue may be set before the view exists, so onViewCreated and onStart copy
 * it into the label.
 */
package com.zenlero.cloudmanager.cloudtimezonefragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.zenlero.cloudmanager.CloudTimezoneSettingsActivity
import com.zenlero.cloudmanager.R
import java.util.Calendar
import java.util.TimeZone

class CloudTimezoneFragment() : Fragment() {
    private val TAG = CloudTimezoneFragment::class.qualifiedName
    /**
     * Shown at once when the view exists; onViewCreated shows a value set before that.
     */
    var currentValue: String = ""
        set(value) {
            field = value
            // view is null before onCreateView returns and after the view is destroyed, so the
            // label update is skipped then and the lifecycle methods fill it in later.
            view?.findViewById<TextView>(R.id.current_timezone)?.text = currentValue
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.cloud_timezone_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no activity this returns here and neither listener is set; a host of another type
        // makes the cast throw.
        val ctx = activity as CloudTimezoneSettingsActivity? ?: return

        requireView().findViewById<ConstraintLayout>(R.id.timezone_block).setOnClickListener {
            ctx.setListFragment(requireView().findViewById<TextView>(R.id.current_timezone).text.toString())
        }
        requireView().findViewById<Button>(R.id.detect_timezone_button).setOnClickListener {
            // Calendar.getInstance() uses the default time zone, so getID gives an IANA name such
            // as Europe/Berlin.
            val timezone: TimeZone = Calendar.getInstance().getTimeZone()

            currentValue = timezone.getID()
            requireView().findViewById<TextView>(R.id.current_timezone)?.text = currentValue
            ctx.setTimezoneSettings(currentValue)
        }

        requireView().findViewById<TextView>(R.id.current_timezone)?.text = currentValue
    }

    override fun onStart() {
        super.onStart()
        requireView().findViewById<TextView>(R.id.current_timezone)?.text = currentValue
    }
}
