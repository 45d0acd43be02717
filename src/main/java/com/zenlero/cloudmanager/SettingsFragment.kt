/*
 * Hosts the settings screen, which shows a root menu of four entries in a child container and
 * swaps in a detail fragment when one is tapped. The screen being left is pushed on `fragments`,
 * and `prev`/`back` pop it to return. A hidden block also counts taps while no contacts partner ID
 * is stored, and the tenth tap opens a dialog that asks for the ID. The entered ID fetches
 * contacts HTML, which is saved to `AppSettings` before the main activity switches to contacts.
 * `currentDialog` tracks whichever dialog is open, so a configuration change can dismiss it.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment

import com.zenlero.cloudmanager.adapters.ApplicationSettings
import com.zenlero.cloudmanager.adapters.SettingsAppItem
import com.zenlero.cloudmanager.adapters.SettingsAppItemAdapterListener
import com.zenlero.cloudmanager.applicationsettingsfragments.ApplicationSettingsAbstractFragment
import com.zenlero.cloudmanager.applicationsettingsfragments.ApplicationSettingsPTZConfigFragment
import com.zenlero.cloudmanager.applicationsettingsfragments.ApplicationSettingsPUSHConfigFragment
import com.zenlero.cloudmanager.applicationsettingsfragments.ApplicationSettingsSecurityFragment
import com.zenlero.cloudmanager.applicationsettingsfragments.ApplicationSettingsSimpleMenuFragment
import com.zenlero.cloudmanager.applicationsettingsfragments.ApplicationSettingsVideoConfigFragment
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.ContactsHtmlUpdater
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.showErrorDialog
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation

import java.util.Stack

class SettingsFragment : Fragment() {

    private val TAG: String? = SettingsFragment::class.qualifiedName

    /**
     * Holds the partner ID prompt or the error dialog while one is shown; the prompt's dismiss
     * listener sets it back to null.
     */
    private var currentDialog: Dialog? = null

    fun getCurrentDialog(): Dialog? {
        return this.currentDialog
    }

    fun setCurrentDialog(currentDialog: Dialog?) {
        this.currentDialog = currentDialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Everything below needs a context and view, so nothing is wired up while the fragment is
        // detached.
        if (getContext() != null) {
            requireView().findViewById<LinearLayout>(R.id.contacts_hidden_block)
                .setOnClickListener(View.OnClickListener {
                    // Taps only count while no partner ID is saved, so with 10 left the tenth tap
                    // brings the counter to 0, opens the prompt and resets it to 10.
                    if(AppSettings.getInstance(requireActivity()).contactsPartnerID.isEmpty()) {
                        timesLeftToUnlockContacts--
                        if(timesLeftToUnlockContacts <= 0) {
                            askUserForPartnerID()
                            timesLeftToUnlockContacts = 10
                        }
                    }
                })

            var packageManager = requireContext().getPackageManager()
            // The installed version name of this app's own package fills the version label.
            var packageInfo = packageManager!!.getPackageInfo(requireContext().getPackageName(), 0)
            requireView().findViewById<TextView>(R.id.settings_version_number).text = packageInfo.versionName

            initMenu()
        }
    }


    /**
     * Rebuilds the root state: shows a new menu fragment, empties the stack and, since the stack
     * is empty when the title is set, shows the settings string as the title; the transaction is
     * not added to the back stack.
     */
    fun initMenu() {
        activity?.runOnUiThread {
            val items = arrayOf(
                SettingsAppItem(
                    ApplicationSettings.SECURITY_SETTINGS,
                    getString(R.string.app_settings_security)
                ),
                SettingsAppItem(
                    ApplicationSettings.VIDEO_SETTIGNS,
                    getString(R.string.devices_settings_video_settings)
                ),
                SettingsAppItem(
                    ApplicationSettings.PTZ_SETTINGS,
                    getString(R.string.devices_settings_ptz_settings)
                ),
                SettingsAppItem(
                    ApplicationSettings.PUSH_SETTINGS,
                    getString(R.string.app_settings_push)
                )
            ).toList()
            val frag = childFragmentManager.beginTransaction()
            frag.setCustomAnimations(animationStartToEnd, animationStartToEndExit, animationEndToStart, animationEndToStartExit)
            val menuFragment = ApplicationSettingsSimpleMenuFragment()
            // Recording the menu as the current fragment lets the first tap push it, so `prev` can
            // return to it.
            lastFragment = menuFragment
            fragments.clear()
            menuFragment.settingsAppItemAdapterListener = settingsItemAdapterListener
            menuFragment.menus = items
            lastTitle = rootString
            setTitle(lastTitle)
            frag.replace(R.id.settings_fragment, menuFragment)
            frag.commitAllowingStateLoss()
        }
    }

    /**
     * Screens to return to, newest on top; `lastFragment` is the one currently shown, updated on
     * every push and pop.
     */
    val fragments = Stack<ApplicationSettingsAbstractFragment>()
    var lastFragment: ApplicationSettingsAbstractFragment = ApplicationSettingsSimpleMenuFragment()
    var lastTitle: String = ""
    val rootString = "/"
    fun next() {
    }

    /**
     * Pops the previous screen and shows it with the reverse animations; if that fragment is still
     * added, only `lastFragment` changes and no transaction runs.
     */
    fun prev() {
        activity?.runOnUiThread {
            if (fragments.isNotEmpty()) {
                val fragment = fragments.pop()
                lastFragment = fragment
                if (fragment.isAdded) {
                    return@runOnUiThread
                }
                val frag = childFragmentManager.beginTransaction()
                lastTitle = rootString
                // The title depends on the stack after the pop, so going Menu to Video and back
                // leaves it empty and shows the settings string; a deeper stack would show
                // `rootString`.
                setTitle(lastTitle)
                frag.setCustomAnimations(animationEndToStart, animationEndToStartExit, animationStartToEnd, animationStartToEndExit)
                frag.replace(R.id.settings_fragment, fragment)
                frag.commitAllowingStateLoss()
            }
        }
    }

    /**
     * Returns true when there is nothing to pop, leaving the back press to the caller; otherwise
     * it schedules `prev` and reports the press as handled.
     */
    fun back(): Boolean
    {
        if(fragments.isEmpty())
        {return true}
        else
        {
            prev()
            return false
        }
    }

    /**
     * Picks the detail fragment from the item id; an unknown id gets a new menu fragment and keeps
     * the previous `lastTitle`.
     */
    val settingsItemAdapterListener = object : SettingsAppItemAdapterListener {
        override fun onTap(item: SettingsAppItem) {
            activity?.runOnUiThread {
                val frag = childFragmentManager.beginTransaction()
                frag.setCustomAnimations(animationStartToEnd, animationStartToEndExit, animationEndToStart, animationEndToStartExit)

                val fragment: ApplicationSettingsAbstractFragment = when (item.id) {
                    ApplicationSettings.PTZ_SETTINGS -> {
                        lastTitle = item.name+""
                        ApplicationSettingsPTZConfigFragment()
                    }
                    ApplicationSettings.VIDEO_SETTIGNS -> {
                        lastTitle = item.name+""
                        ApplicationSettingsVideoConfigFragment()
                    }
                    ApplicationSettings.SECURITY_SETTINGS -> {
                        lastTitle = item.name+""
                        ApplicationSettingsSecurityFragment()
                    }
                    ApplicationSettings.PUSH_SETTINGS -> {
                        lastTitle = item.name+""
                        ApplicationSettingsPUSHConfigFragment()
                    }
                    else -> {
                        ApplicationSettingsSimpleMenuFragment()
                    }
                }
                // The shown fragment is pushed before being replaced, so the stack is never empty
                // here and `setTitle` shows the item name.
                fragments.push(lastFragment)
                lastFragment = fragment
                setTitle(lastTitle)

                frag.replace(R.id.settings_fragment, fragment)
                // The change is also recorded on the child fragment manager's back stack.
                frag.addToBackStack(null)
                frag.commitAllowingStateLoss()
            }
        }
    }

    /**
     * Updates the activity's icon state first, then shows the settings string at the root and
     * `name` on any deeper screen.
     */
    fun setTitle(name: String)
    {
       (activity as MainActivity?)?.let {
           it.checkIconState()
           it.supportActionBar?.title = if (fragments.isEmpty()) it.getString(R.string.common_menu_settings) else name
       }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any open dialog is dismissed when the configuration changes.
        if (currentDialog != null) {
            currentDialog?.dismiss()
        }
    }

    override fun onStart() {
        // Each time the fragment starts, the tap count begins again, so partial taps from an
        // earlier visit do not carry over.
        timesLeftToUnlockContacts = 10
        super.onStart()
    }

    // Taps on the hidden block left before the partner ID prompt is shown
    private var timesLeftToUnlockContacts = 10

    /**
     * Shows the loading overlay, then asks `ContactsHtmlUpdater` for the partner's contacts; the
     * result decides between saving and showing contacts or showing an error.
     */
    fun getContactsHTML(partnerID: String) {
        startLoadingAnimation()

        object : ContactsHtmlUpdater(requireActivity()) {
            override fun onResult(html: String, timestamp: Long) {

                val activity = this@SettingsFragment.activity as MainActivity? ?: return
                activity.runOnUiThread {
                    // The overlay helpers call `requireView`, which throws once the view is gone,
                    // so late results after leaving the screen are dropped.
                    if (!this@SettingsFragment.isAdded || this@SettingsFragment.view == null) return@runOnUiThread
                    stopLoadingAnimation()

                    // Check if wee need to show contacts
                    if (html.isNotEmpty()) {
                        // Remember that we should show contacts
                        val appSettings = AppSettings.getInstance(activity)
                        // The ID, HTML and timestamp are saved together, so later taps on the
                        // hidden block no longer count because the partner ID is now set.
                        appSettings.contactsPartnerID = partnerID
                        appSettings.currentContactsHTML = html
                        appSettings.contactsTimestamp = timestamp
                        appSettings.save()

                        // Update menu item and show it
                        activity.initNavigationMenu()
                        activity.checkAndShowContacts()

                        activity.setContactsFragment()

                        activity.naviganitonMenuAdapter
                            .selectChild(getString(R.string.common_menu_contacts))
                    } else {
                        // We failed. Show error

                        currentDialog = (activity as AppCompatActivity).showErrorDialog(
                            getString(R.string.common_messages_titles_error),
                            getString(R.string.devices_firmware_errors_service_is_not_reachable)
                        )
                    }
                }

            }
        }.updateContacts(partnerID)
    }


    /**
     * Builds a title-less partner ID dialog that cannot be cancelled by touching outside it, and
     * records it in `currentDialog` before showing it.
     */
    fun askUserForPartnerID() {
        val activity = requireActivity()
        val dialog = Dialog(activity)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setCanceledOnTouchOutside(false)

        val view = layoutInflater.inflate(R.layout.contacts_partner_dialog, null)

        // Positive/close button
        view.findViewById<View>(com.zenlero.pro.R.id.positive_btn)
            .setOnClickListener {
                val partnerID =
                    view.findViewById<AppCompatEditText>(R.id.partner_name).text.toString()

                // An empty ID just closes the dialog without any request.
                if(partnerID.isNotEmpty())
                {
                    getContactsHTML(partnerID)
                }
                hideKeyboard()
                dialog.dismiss()
            }

        // Negative/close button
        view.findViewById<View>(R.id.negative_btn)
            .setOnClickListener {
                this@SettingsFragment.activity?.runOnUiThread{hideKeyboard()}
                dialog.dismiss()
            }

        dialog.setContentView(view)

        // Focus goes to the input once the dialog is visible, so the keyboard opens on it.
        dialog.setOnShowListener {
            this@SettingsFragment.activity?.runOnUiThread {
                view.findViewById<AppCompatEditText>(R.id.partner_name)
                    .requestFocus()
            }
        }

        // Clearing these flags lets the dialog window take focus and input-method interaction, and
        // the soft input mode keeps the keyboard visible.
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        dialog.setOnDismissListener {
            currentDialog = null
        }

        setDialogWidth(activity,dialog)

        currentDialog = dialog

        dialog.show()
    }


    // Loading animation related code
    fun startLoadingAnimation() {

        // The keyboard is hidden so it does not cover the overlay.
        hideKeyboard()

        // Show loading animation
        requireView().findViewById<FrameLayout>(R.id.loading_frame).alpha = 0f
        // The empty click listener makes the overlay consume taps, blocking the views underneath
        // while loading.
        requireView().findViewById<FrameLayout>(R.id.loading_frame).setOnClickListener { }
        requireView().findViewById<FrameLayout>(R.id.loading_frame).visibility = View.VISIBLE
        // Fades the overlay from fully transparent to opaque over 5000 ms.
        requireView().findViewById<FrameLayout>(R.id.loading_frame).animate()
            .alpha(1f)
            .setDuration(5000L)
            .setListener(null)

        val loadingImage = requireView().findViewById<ImageView>(R.id.loading_image)

        // Calls the utility overload that takes the image view; it has a different signature, so
        // this is not recursion.
        startLoadingAnimation(loadingImage)

    }

    fun stopLoadingAnimation() {
        // Hide loading animation elements
        requireView().findViewById<FrameLayout>(R.id.loading_frame).visibility = View.GONE
        val loadingImage = requireView().findViewById<ImageView>(R.id.loading_image)
        stopLoadingAnimation(loadingImage)
    }

}
