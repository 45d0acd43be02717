/*
 * Renames a shared cloud device. The device arrives as an intent extra and is resolved to its node
 * in the app's device tree, and a snapshot of that node is kept. On tap the entered name is
 * checked, written into the tree node and sent to the cloud API. A zero error code sets result 1
 * and closes the screen. Any other outcome shows an error and restores the node from the snapshot,
 * while a loading overlay stays up and the button stays disabled until a callback arrives.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.json.UpdateSharedAccessNameForCameraRequest
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import kotlinx.android.synthetic.main.activity_edit_shared_cloud_device.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditSharedCloudDeviceActivity : SwipeRightActivity() {
  private lateinit var currentDev: CloudDeviceItem
  private var currentFolder: TreeItem? = null
  private var currentDialog: Dialog? = null
  private val TAG = EditSharedCloudDeviceActivity::class.qualifiedName
  /**
   * Snapshot of currentDev taken in onCreate. It is copied back on request failure, on a non-zero
   * error code and on the home button, so a rename that is not confirmed leaves the tree node as
   * it was.
   */
  private var backupDev = CloudDeviceItem()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_edit_shared_cloud_device)

    val myToolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(myToolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    if(intent != null) {
      currentDev = intent.getSerializableExtra("curent_device_intent_name") as CloudDeviceItem
      // Replaces the extra with the node from the shared device tree, so the name change in the
      // click handler lands on the object other screens read.
      currentDev = (AppSettings.getInstance(this).deviceTree
          ?.findChild(currentDev) as CloudDeviceItem)
      backupDev.copyFrom(currentDev)
    }

    setNoError()
    initField()
    stopLoadingAnimation()

    edit_button.setOnClickListener {
      setNoError()

      startLoadingAnimation()
      // Keeps a second request from starting while one is pending. Each callback branch and the
      // empty-name path turn it back on.
      edit_button.isEnabled = false

      if(checkEmptyField(device_name_text, device_name_block)) {
        edit_button.isEnabled = true
        stopLoadingAnimation()
        return@setOnClickListener
      }

      // The tree node is changed before the server answers. If the server rejects the name, the
      // callbacks undo this with backupDev.
      currentDev.name = device_name_text.text.toString()
      editDevice()
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)

    // A dialog is dismissed here and the button is re-enabled even if a request is still pending.
    currentDialog?.dismiss()

    edit_button.isEnabled = true
  }

  private fun editDevice() {
    CloudApiManager.getInstance(this)
        .zenleroAPI
        .updateSharedAccessNameForCamera(
            UpdateSharedAccessNameForCameraRequest(currentDev.cloudID, currentDev.name)
        )
        .enqueue(object : Callback<ErrorResponse> {
          override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
            runOnUiThread {
              showCloudError(this@EditSharedCloudDeviceActivity, -1)
              currentDev.copyFrom(backupDev)
              stopLoadingAnimation()
              edit_button.isEnabled = true
            }
          }

          override fun onResponse(call: Call<ErrorResponse>, response: Response<ErrorResponse>) {
            val error = response.body()

            // No body is treated as error code 408
            val errorCode = error?.error_code ?: 408

            // Only 0 counts as success. For example, a body with code 5 and a missing body, which
            // becomes 408, both take the error branch.
            if (errorCode == 0) {
              runOnUiThread {
                stopLoadingAnimation()
                edit_button.isEnabled = true

                // Result 1 is also sent by the home button and passed on from child activities.
                setResult(1)
                hideKeyboard(this@EditSharedCloudDeviceActivity)
                finish()
              }
            } else {
              runOnUiThread {
                showCloudError(this@EditSharedCloudDeviceActivity, errorCode)
                currentDev.copyFrom(backupDev)
                stopLoadingAnimation()
                edit_button.isEnabled = true
              }
            }
          }
        })
  }

  override fun onSwipedRight() {}

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.device_settings_menu, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.more_settings -> {
        true
      }

      android.R.id.home -> {
        setResult(1)
        // The node is restored but the result is still 1, the same value a successful rename
        // sends.
        currentDev.copyFrom(backupDev)
        finish()
        true
      }

      else -> super.onOptionsItemSelected(item)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Result 1 from a child is passed on. Result 3 carries a folder, which is looked up in the
    // tree and shown in the parent field. currentFolder is not applied to currentDev anywhere
    // here.
    when(resultCode) {
      1 -> setResult(1)
      3 -> {
        val folder = data?.getSerializableExtra("current_folder_name") as TreeItem?
        currentFolder = AppSettings.getInstance(this).deviceTree?.findChild(folder!!)

        runOnUiThread {
          parent_text.setText(currentFolder?.fullName())
        }
      }
    }

    super.onActivityResult(requestCode, resultCode, data)
  }

  fun initField() {
    parent_text.setText(currentDev.parent?.fullName())
    device_name_text.setText(currentDev.name)
  }

  fun setNoError() {
    // Also hides the overlay, so calling this clears both the errors and the loading state.
    stopLoadingAnimation()

    parent_block.error = null
    device_name_block.error = null
    device_name_text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
  }

  fun startLoadingAnimation() {
    hideKeyboard(this)
    edit_button.requestFocus()
    loading_frame.alpha = 0f

    // An empty listener makes the overlay take taps, so the form beneath cannot be used during a
    // request.
    loading_frame.setOnClickListener {}

    loading_frame.visibility = View.VISIBLE
    // The overlay fades from transparent to opaque over 5000 ms.
    loading_frame.animate()
        .alpha(1f)
        .setDuration(5000)
        .setListener(null)

    val loadingImage: ImageView = findViewById(R.id.loading_image)

    loadingImage.startLoadingAnimation()
  }

  fun stopLoadingAnimation() {
    loading_frame.visibility = View.GONE
    val loadingImage: ImageView = findViewById(R.id.loading_image)
    loadingImage.stopLoadingAnimation()
  }

  fun checkEmptyField(text: AppCompatEditText, block: TextInputLayout): Boolean {
    // Returns true when the field is empty, which tells the caller to stop. A name made only of
    // spaces is not empty, so it passes.
    if (text.text == null || text.text!!.isEmpty()) {
      block.error = getString(R.string.devices_add_device_errors_empty_field)
      text.setCompoundDrawablesWithIntrinsicBounds(null,
          null,
          ContextCompat.getDrawable(this, R.drawable.error_icon),
          null)
      return true
    }

    return false
  }
}
