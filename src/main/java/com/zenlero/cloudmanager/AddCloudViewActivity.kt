/*
 * Runs a wizard that creates a cloud view preset from cameras the user picks. Steps are fragments
 * shown one at a time in content_block, and next and prev move between them. Camera picking is
 * done by ChooseMultiplyCloudCamerasActivity, whose JSON result fills camerasSelected and moves
 * the wizard on. The last step is expected to call addView, which sends the cameras with 1-based
 * positions and the folder id to the cloud API. Back, toolbar home and right swipe share one rule:
 * at the only step, reopen the picker; at the first of several, close; otherwise step back.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.AddUserViewPresetRequest
import com.zenlero.cloudapi.json.CameraCloud
import com.zenlero.cloudapi.json.CameraPreset
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.addviewfragments.AddCloudViewAboutStep1
import com.zenlero.cloudmanager.addviewfragments.AddCloudViewNameAndParentStep3
import com.zenlero.cloudmanager.devicetree.CloudDevChannels
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.setDialogWidth

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddCloudViewActivity : SwipeRightActivity() {
    /**
     * Folder the view is created in. onCreate sets it from the intent's serialized TreeItem looked
     * up with findChild in the stored device tree, or to the tree root when none is passed.
     */
    var currentFolder : TreeItem? = null
    var name = ""
    /**
     * Replaced by the picker result; list order becomes each camera's camera_position in addView.
     */
    var camerasSelected: ArrayList<CloudDevChannels> = arrayListOf()

    private var currentDialog: Dialog? = null
    /**
     * Index 0 can be removed in onCreate when skipViewManual is set, so fragments.size may be 1
     * and every index refers to the shortened list.
     */
    private val fragments = arrayListOf(
        AddCloudViewAboutStep1(),
        AddCloudViewNameAndParentStep3()
    )
    // variable to control current fragment to show
    var currentIndex = -1
        set(value) {
            // Posted with runOnUiThread so the setter can be used from any thread. With two
            // fragments, index 1 shows the create label without the arrow, and index 0 shows next
            // with the arrow.
            field = value
            runOnUiThread {
                if (value == fragments.size - 1){
                    findViewById<ImageView>(R.id.next_arrow_img).visibility = View.GONE
                    findViewById<TextView>(R.id.next_text).setText(R.string.common_buttons_create)
                }else{
                    findViewById<ImageView>(R.id.next_arrow_img).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.next_text).setText(R.string.common_buttons_wizard_next)
                }
            }

        }
    var nextEnabled = true
        set(value) {
            field = value
            // Only recolors the button. Clicks are still received and are ignored by the
            // nextEnabled check in the click handler.
            val color: Int = if (value){
                ContextCompat.getColor(this, R.color.general_text_color_2)
            }else{
                ContextCompat.getColor(this, R.color.general_text_color_2_disabled)
            }
            findViewById<TextView>(R.id.next_text).setTextColor(color)
            findViewById<ImageView>(R.id.next_arrow_img).setColorFilter(color)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_view)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (null != intent) {

            currentFolder = intent.getSerializableExtra("current_folder_name") as TreeItem?
            if (null != currentFolder) {
                currentFolder = AppSettings.getInstance(this).deviceTree?.findChild(currentFolder!!)
            } else {
                currentFolder = AppSettings.getInstance(this).deviceTree
            }
        }
        // Skipping the about step opens the camera picker at once, while the remaining single
        // fragment is still placed behind it as index 0.
        if (AppSettings.getInstance(this).skipViewManual) {
            fragments.removeAt(0)
            showBuildViewActivity()
        }
        currentIndex = 0

        // show first fragment in queue
        val f = supportFragmentManager.beginTransaction()
        f.replace(com.zenlero.pro.R.id.content_block, fragments[currentIndex])
        f.commitAllowingStateLoss()


        findViewById<ImageButton>(R.id.close_btn).setOnClickListener {
            askUserForExit()
        }
        findViewById<LinearLayout>(R.id.next_btn).setOnClickListener(){
            // A step can block moving on by returning false from onNext.
            if (nextEnabled && fragments[currentIndex].onNext()){
                next()
            }
        }



    }

    override fun onDestroy() {
        currentDialog?.dismiss()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // With the about step skipped, going back from the only step reopens the camera
                // picker instead of closing.
                if (currentIndex == 0 && fragments.size == 1){
                    showBuildViewActivity()
                    return true
                }
                if (currentIndex == 0) {
                    closeActivity()
                    return true
                }
                prev()
                return true
            }else -> {
            return super.onOptionsItemSelected(item)
        }
        }
    }

    fun addView(){
        val api = CloudApiManager.getInstance(this@AddCloudViewActivity)
        val viewCameras: ArrayList<CameraPreset> = ArrayList(camerasSelected.size)

        // Positions count from 1 in selection order, so three picked cameras get 1, 2 and 3.
        var cameraPosition = 1
        for (cloudCamera in camerasSelected){
            val viewCam = CameraPreset()
            // The selected channel indexes the device's cameras list, and that entry is cast to
            // CameraCloud to read its id.
            viewCam.camera_id = ((cloudCamera.dev.cameras[cloudCamera.channel]) as CameraCloud).camera_id
            viewCam.camera_position = cameraPosition
            cameraPosition++
            viewCameras.add(viewCam)
        }

        // A missing folder is sent as parent id 0.
        val viewDevice = AddUserViewPresetRequest(name, if(currentFolder != null) currentFolder!!.cloudID else 0, viewCameras)
        val call = api.zenleroAPI.addUserViewPreset(viewDevice)
        // Blocks repeat submissions while the request is pending. Both error paths turn it back
        // on.
        findViewById<LinearLayout>(R.id.next_btn).isEnabled = false
        call.enqueue(object : Callback<ErrorResponse>{
            override fun onResponse(call: Call<ErrorResponse>, response: Response<ErrorResponse>) {
                // 408 is used when the response has no body
                val error_code = response.body()?.error_code ?: 408
                // Code 0 means success. Result 1 tells the caller a view was added.
                if (error_code == 0) {
                    runOnUiThread {
                        setResult(1)
                        closeActivity()
                    }
                }else{
                    runOnUiThread {
                        findViewById<LinearLayout>(R.id.next_btn).isEnabled = true
                        showCloudError(this@AddCloudViewActivity, error_code)
                    }
                }
            }

            override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                runOnUiThread {
                    findViewById<LinearLayout>(R.id.next_btn).isEnabled = true
                    // Failures with no server response are reported with code -1.
                    showCloudError(this@AddCloudViewActivity, -1)
                }
            }
        })
    }


    fun closeActivity(){
        hideKeyboard(this)
        finish()
    }
    fun next() {
        // At the last index nothing happens, so the button label switches to create instead.
        if (currentIndex + 1 < 0 || fragments.size <= currentIndex + 1) {
            return
        }
        currentIndex++
        val f = supportFragmentManager.beginTransaction()
        val newFragment = fragments[currentIndex]
        f.setCustomAnimations(animationStartToEnd, animationStartToEndExit) // set animations
        f.replace(com.zenlero.pro.R.id.content_block, newFragment)
        f.commitAllowingStateLoss()
    }
    fun prev() {
        if (currentIndex - 1 < 0 || fragments.size <= currentIndex - 1) {
            return
        }
        currentIndex--
        val f = supportFragmentManager.beginTransaction()
        val newFragment = fragments[currentIndex]
        f.setCustomAnimations(animationEndToStart, animationEndToStartExit) // set animations
        f.replace(com.zenlero.pro.R.id.content_block, newFragment)
        f.commitAllowingStateLoss()
        // Returning to the first step also opens the camera picker again over it.
        if (currentIndex == 0){
            showBuildViewActivity()
        }
    }

    override fun onBackPressed() {
        if (currentIndex == 0 && fragments.size == 1){
            showBuildViewActivity()
            return
        }
        // At the first of several steps, back closes the wizard.
        if (currentIndex == 0) {
            closeActivity()
            super.onBackPressed()
            return
        }
        prev()
    }
    fun askUserForExit(){
        runOnUiThread{
            hideKeyboard(this)
            // Kept in currentDialog so onDestroy can dismiss it. The dismiss listener clears the
            // field.
            val dlg = Dialog(this)
            val view = layoutInflater.inflate(R.layout.yes_no_dialog, null)
            val message = view.findViewById<TextView>(R.id.message)
            message.setText(R.string.wizards_common_interrupt_request)
            val positiveBtn = view.findViewById<View>(com.zenlero.pro.R.id.positive_btn)
            positiveBtn.setOnClickListener{
                finish()
                dlg.dismiss()
            }
            view.findViewById<View>(R.id.negative_btn).setOnClickListener{
                dlg.dismiss()
            }
            dlg.setOnDismissListener {
                currentDialog = null
            }
            dlg.setContentView(view)
            setDialogWidth(this@AddCloudViewActivity, dlg)
            currentDialog = dlg
            dlg.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 12: there are no cloud cameras to choose from
        if (12 != resultCode){

            // Only resultCode is checked, not requestCode.
            when(resultCode){
                // 17: cameras were selected
                17 -> {
                    val json = data?.getStringExtra("cloud_multiply_selection_result_intent_name") ?: ""
                    // The picker returns the selection as JSON under this extra key.
                    camerasSelected = Gson().fromJson<ArrayList<CloudDevChannels>>(json, object : TypeToken<ArrayList<CloudDevChannels>>() {}.type)
                    // An empty selection leaves the wizard on its current step.
                    if (camerasSelected.isNotEmpty()) {
                        next()
                    }
                }
            }

        }else{
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    fun showBuildViewActivity(){
        val intent = Intent(this, ChooseMultiplyCloudCamerasActivity::class.java)
        intent.putExtra("title_intent_name", getString(R.string.devices_create_view))
        intent.putExtra("show_next_button_intent_name", true)
        // Request code 1; the result is handled in onActivityResult.
        startActivityForResult(intent, 1)
    }

    override fun onSwipedRight() {
        if (currentIndex == 0 && fragments.size == 1) {
            showBuildViewActivity()
            return
        }
        if (currentIndex == 0) {
            closeActivity()
            return
        }
        prev()
    }
}
