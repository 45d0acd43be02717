/*
 * Shows the accounts a camera is shared with and lets the user edit or remove them, using the
 * cloud API for a cloud camera id or TuyaManager for a Tuya device id. onCreate reads the ids from
 * the intent, builds the bottom sheet and calls update, which picks the source; each source builds
 * a fresh SharedAccountAdapter and hands it to initList to bind on the UI thread. A long press
 * stores selectedItem and opens the bottom sheet; menu choices go through
 * mOnAccountClickedListener to the edit launch, cloudRemove or tuyaRemove. ShareDeviceActivity is
 * always started with request code 1, and its result code decides whether this list reloads or
 * closes.
 */
package com.zenlero.cloudmanager

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.GsonBuilder
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.DeleteSharedAccessForCameraRequest
import com.zenlero.cloudapi.json.GetAllSharedAccessForCameraRequest
import com.zenlero.cloudapi.json.GetAllSharedAccessForCameraResponse
import com.zenlero.cloudapi.json.GetEmailByHashRequest
import com.zenlero.cloudapi.json.GetEmailByHashResponse
import com.zenlero.cloudapi.json.GetSharedAccessForCameraResponseItem
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.adapters.BottomMenuAdapter
import com.zenlero.cloudmanager.adapters.SharedAccountAdapter
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.TuyaManager
import com.zenlero.cloudmanager.utils.hideKeyboard
import kotlinx.android.synthetic.main.activity_share_accounts_list.*
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShareAccountsListActivity : SwipeRightActivity() {
  private val TAG = ShareAccountsListActivity::class.qualifiedName

  private var bottom_menu: RecyclerView? = null

  private var bottomMenuCurrentItem: RelativeLayout? = null
  private var bottomMenuCurrentItemName: TextView? = null

  private var bottomMenuCurrentItemIcon: ImageView? = null
  /**
   * Placeholder until the first long press; bottom-sheet menu actions always act on whichever item
   * was long-pressed last.
   */
  private var selectedItem: SharedAccountAdapter.SharedAccountAdapterItem = SharedAccountAdapter.SharedAccountAdapterItem("", "", false)
  /**
   * Created in initBottomSheet, which onCreate runs before update, so list callbacks can rely on
   * it being set.
   */
  private lateinit var bottomSheetDialog: BottomSheetDialog
  var sharedAccountAdapter: SharedAccountAdapter? = null

  /**
   * Stays null unless the intent carries the cloud id extra; update treats null as "not a cloud
   * camera".
   */
  var cameraID: Long? = null

  /**
   * When set, the Tuya path wins over cameraID in update, onLongTouch and onRemoveClicked.
   */
  var tuyaCameraID: String? = null

  /**
   * Last successful cloud response, kept so the edit actions can look up the full shared-access
   * entry by email.
   */
  var getAllSharedAccessForCameraResponse: GetAllSharedAccessForCameraResponse? = null

  private lateinit var bottomMenuAdapter: BottomMenuAdapter

  var email: String = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_share_accounts_list)
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    email = AppSettings.getInstance(this).signedAccount

    if(intent != null){
      // Each extra is read only when present, so a missing id stays null and update can pick the
      // source from which ids are null.
      if(intent.hasExtra("cloud_camera_id_intent_name")){ cameraID = intent?.getLongExtra("cloud_camera_id_intent_name", 0L) }
      if(intent.hasExtra("tuya_device_id_intent_name")){ tuyaCameraID = intent?.getStringExtra("tuya_device_id_intent_name") }
      if(intent.hasExtra("title_intent_name")){ title = intent?.getStringExtra("title_intent_name") }
    }

    // Must run before any list is shown, because onLongTouch uses the lateinit bottomMenuAdapter
    // and bottomSheetDialog.
    initBottomSheet()

    // Passing true means an empty list on first load jumps straight to ShareDeviceActivity in
    // empty-list mode.
    update(true)

    // Forwards whichever ids are set, so ShareDeviceActivity works on the same camera source as
    // this list.
    fab.setOnClickListener { view ->
      val toShareDeviceActivity = Intent(this, ShareDeviceActivity::class.java)
      cameraID?.let {
        toShareDeviceActivity.putExtra("cloud_camera_id_intent_name", it)
      }
      tuyaCameraID?.let {
        toShareDeviceActivity.putExtra("tuya_device_id_intent_name", it)
      }
      startActivityForResult(toShareDeviceActivity, 1)
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when(item.itemId){
      android.R.id.home -> { finish(); return true }
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onSwipedRight() {
    finish()
  }

  /**
   * Runs the Retrofit call synchronously with execute on a doAsync background thread. An
   * exception, a non-2xx reply, a null body or any error code other than SUCCESS each stop the
   * loader and show an error, with -1 as the generic code. On success every shared_access entry
   * becomes an adapter item named by its email, carrying its note and a true flag.
   */
  private fun updateCloud(openShareDeviceActivityIfEmpty: Boolean = false){
    doAsync {
      val response = try {
        CloudApiManager.getInstance(this@ShareAccountsListActivity).zenleroAPI.getAllSharedAccessForCamera(GetAllSharedAccessForCameraRequest(cameraID ?: 0)).execute()
      } catch (e: Exception) {
        runOnUiThread {
          stopLoadingAnimation()
          showCloudError(this@ShareAccountsListActivity, -1)
        }
        return@doAsync
      }
      if(response.isSuccessful){
        // Stored before the error code is checked, so the edit lookups read whatever body came
        // back last.
        getAllSharedAccessForCameraResponse = response.body()
        getAllSharedAccessForCameraResponse?.let {
          when(CloudError.getByValue(getAllSharedAccessForCameraResponse?.error_code ?: -1)){
            CloudError.SUCCESS -> {

              val sharedItemList = getAllSharedAccessForCameraResponse?.shared_access ?: ArrayList()

              // The adapter is assigned on the background thread; initList posts the actual
              // RecyclerView binding to the UI thread.
              sharedAccountAdapter = SharedAccountAdapter(this@ShareAccountsListActivity, sharedItemList.map { item -> SharedAccountAdapter.SharedAccountAdapterItem(item.email, item.note, true) }.toMutableList())
              initList()
              // Only the first load passes true; the activity result code 1 calls update(false),
              // so an empty list does not reopen the share screen again and again.
              if(sharedItemList.isEmpty() && openShareDeviceActivityIfEmpty){
                val toShareDeviceActivity = Intent(this@ShareAccountsListActivity, ShareDeviceActivity::class.java)
                toShareDeviceActivity.putExtra("cloud_camera_id_intent_name", cameraID ?: 0L)
                toShareDeviceActivity.putExtra("empty_shared_list_mode_intent_name", true)
                startActivityForResult(toShareDeviceActivity, 1)
              }
              Log.e(TAG, "Success!")
            }
            else -> {
              runOnUiThread {
                stopLoadingAnimation()
                showCloudError(this@ShareAccountsListActivity, getAllSharedAccessForCameraResponse?.error_code ?: -1)
              }
            }
          }
        } ?: run {
          runOnUiThread {
            stopLoadingAnimation()
            showCloudError(this@ShareAccountsListActivity, -1)
          }
        }
      } else {
        runOnUiThread {
          stopLoadingAnimation()
          showCloudError(this@ShareAccountsListActivity, -1)
        }
      }
    }
  }

  /**
   * Maps email to hash from the getEmailByHash reply; tuyaRemove uses it to turn the displayed
   * email back into the hash that TuyaManager needs.
   */
  var tuyaEmailMapping: HashMap<String, String> = HashMap()

  /**
   * Resolves Tuya account hashes to emails with an asynchronous enqueue call whose callbacks move
   * to the UI thread. Here error_code 0 counts as success; the mapping is cleared before refilling
   * so hashes of accounts no longer shared do not linger. Items get an empty note and a false
   * flag, unlike cloud items.
   */
  private fun mapTuyaHashAccountsFromCloud(list: List<String>){
    CloudApiManager.getInstance(this).zenleroAPI.getEmailByHash(GetEmailByHashRequest(list)).enqueue(object : Callback<GetEmailByHashResponse> {
      override fun onFailure(call: Call<GetEmailByHashResponse>, t: Throwable) {
        runOnUiThread {
          showCloudError(this@ShareAccountsListActivity, -1)
          stopLoadingAnimation()
        }
      }

      override fun onResponse(call: Call<GetEmailByHashResponse>, response: Response<GetEmailByHashResponse>) {
        runOnUiThread {
          response.body()?.let {
            if (it.error_code == 0) {
              tuyaEmailMapping.clear()
              response.body()?.data?.forEach { code -> tuyaEmailMapping.put(code.email, code.hash) }
              val sharedItemList = response.body()?.data?.map { emailCode -> SharedAccountAdapter.SharedAccountAdapterItem(emailCode.email, "", false) }
              // If data is null the previous adapter is kept, but initList still runs and stops
              // the loader.
              sharedItemList?.let { sharedAccountAdapter = SharedAccountAdapter(this@ShareAccountsListActivity, sharedItemList.toMutableList()) }
              initList()
            } else {
              showCloudError(this@ShareAccountsListActivity, it.error_code)
              stopLoadingAnimation()
            }
          } ?: run {
            showCloudError(this@ShareAccountsListActivity, -1)
            stopLoadingAnimation()
          }
        }
      }
    })
  }

  /**
   * Menu entry ids must match mOnMenuClickedListener: cloud gets Edit (0) and Delete (1), Tuya
   * only Delete (1), added in initBottomSheet.
   */
  var itemMenuCloudList: ArrayList<BottomMenuAdapter.MenuItem> = ArrayList()
  val itemMenuTuyaList = ArrayList<BottomMenuAdapter.MenuItem>()

  /**
   * TuyaManager reports the shared hashes through onSharedAccountListGot; an empty list on first
   * load opens ShareDeviceActivity in empty mode, otherwise the hashes are resolved to emails
   * through the cloud. The finished callback does nothing on this path.
   */
  private fun updateTuya(openShareDeviceActivityIfEmpty: Boolean = false){
    val tm = TuyaManager(this)
    tm.onFinished = object : TuyaManager.OnFinishedListener {
      override fun onSharedAccountListGot(list: List<String>) {
        runOnUiThread {
          if(list.isEmpty() && openShareDeviceActivityIfEmpty){
            stopLoadingAnimation()
            val toShareDeviceActivity = Intent(this@ShareAccountsListActivity, ShareDeviceActivity::class.java)
            toShareDeviceActivity.putExtra("tuya_device_id_intent_name", tuyaCameraID)
            toShareDeviceActivity.putExtra("empty_shared_list_mode_intent_name", true)
            startActivityForResult(toShareDeviceActivity, 1)
          } else {
            mapTuyaHashAccountsFromCloud(list)
          }
        }
      }

      override fun finished(success: Boolean) {

      }
    }
    // The non-null assertion holds because update calls this only when tuyaCameraID is set.
    tm.getSharedListByDevice(tuyaCameraID!!)

  }

  /**
   * Picks the data source: a Tuya id wins, then a cloud id, and with neither the loader is just
   * stopped. For example, an intent with both extras takes the Tuya path.
   */
  fun update(openShareDeviceActivityIfEmpty: Boolean = false){
    startLoadingAnimation()

    when(tuyaCameraID){
      null -> {
        when(cameraID){
          null -> { stopLoadingAnimation() }
          else -> { updateCloud(openShareDeviceActivityIfEmpty) }
        }
      }
      else -> { updateTuya(openShareDeviceActivityIfEmpty) }
    }
  }

  /**
   * Removes the item from the adapter only when TuyaManager reports success, but stops the loader
   * either way. An email missing from tuyaEmailMapping sends an empty hash.
   */
  fun tuyaRemove(accountAdapterItem: SharedAccountAdapter.SharedAccountAdapterItem){
    val tm = TuyaManager(this)
    tm.onFinished = object : TuyaManager.OnFinishedListener {
      override fun finished(success: Boolean) {
        runOnUiThread {
          stopLoadingAnimation()
          if(success){
            sharedAccountAdapter?.removeItem(accountAdapterItem)
          }
        }
      }
    }
    tm.removeSharedDeviceByOwner(tuyaCameraID ?: "", tuyaEmailMapping[accountAdapterItem.name] ?: "")
  }

  /**
   * Same background-call pattern as updateCloud. A non-success code is mapped through CloudError
   * and back to its errorCode, falling back to -1 when the value is unknown.
   */
  fun cloudRemove(accountAdapterItem: SharedAccountAdapter.SharedAccountAdapterItem){
    doAsync {
      val response = try {
        CloudApiManager.getInstance(this@ShareAccountsListActivity).zenleroAPI.deleteSharedAccessForCamera(DeleteSharedAccessForCameraRequest(cameraID ?: 0, accountAdapterItem.name)).execute()
      } catch (e: Exception) {
        runOnUiThread {
          stopLoadingAnimation()
          showCloudError(this@ShareAccountsListActivity, -1)
        }
        return@doAsync
      }
      if(response.isSuccessful){
        when(CloudError.getByValue(response.body()?.error_code ?: -1)){
          CloudError.SUCCESS -> {
            runOnUiThread {
              stopLoadingAnimation()
              sharedAccountAdapter?.removeItem(accountAdapterItem)
            }
          }
          else -> {
            runOnUiThread {
              stopLoadingAnimation()
              showCloudError(this@ShareAccountsListActivity, CloudError.getByValue(response.body()?.error_code ?: -1)?.errorCode ?: -1)
            }
          }
        }
      } else {
        runOnUiThread {
          stopLoadingAnimation()
          showCloudError(this@ShareAccountsListActivity, -1)
        }
      }
    }
  }

  /**
   * Shared by the list adapter and the bottom menu. onLongTouch chooses the menu by source; with
   * neither id set the menu keeps the list it last had, initially the cloud one.
   */
  val mOnAccountClickedListener : SharedAccountAdapter.OnSharedAccountClickedListener = object : SharedAccountAdapter.OnSharedAccountClickedListener {
    override fun onLongTouch(accountAdapterItem: SharedAccountAdapter.SharedAccountAdapterItem) {
      when(tuyaCameraID){
        null -> {
          when(cameraID){
            null -> { }
            else -> { bottomMenuAdapter.setList(itemMenuCloudList) }
          }
        }
        else -> { bottomMenuAdapter.setList(itemMenuTuyaList) }
      }
      bottomMenuCurrentItemName?.text = accountAdapterItem.name
      selectedItem = accountAdapterItem
      bottomSheetDialog.show()
    }

    // Acts only for cloud cameras and otherwise behaves like onEditClicked.
    override fun onMenuClicked(accountAdapterItem: SharedAccountAdapter.SharedAccountAdapterItem) {
      when(cameraID){
        null -> { }
        else -> {
          val editIntent = Intent(this@ShareAccountsListActivity, ShareDeviceActivity::class.java)
          editIntent.putExtra("cloud_camera_id_intent_name", cameraID ?: 0L)

          // Matches on exact email and takes the first hit; when nothing matches,
          // ShareDeviceActivity receives only the camera id.
          val item: GetSharedAccessForCameraResponseItem? = getAllSharedAccessForCameraResponse?.shared_access?.firstOrNull { it.email == accountAdapterItem.name }
          if(item != null){
            // The entry is sent as a Gson JSON string because it travels as a string extra.
            editIntent.putExtra("shared_access_response_item_intent_name", GsonBuilder().create().toJson(item))
          }
          startActivityForResult(editIntent, 1)
        }
      }
    }

    // Does not check cameraID and sends 0 when it is null; from the bottom sheet it is reachable
    // only through Edit (0), which only the cloud menu lists.
    override fun onEditClicked(accountAdapterItem: SharedAccountAdapter.SharedAccountAdapterItem) {
      val editIntent = Intent(this@ShareAccountsListActivity, ShareDeviceActivity::class.java)
      editIntent.putExtra("cloud_camera_id_intent_name", cameraID ?: 0L)

      val item: GetSharedAccessForCameraResponseItem? = getAllSharedAccessForCameraResponse?.shared_access?.firstOrNull { it.email == accountAdapterItem.name }
      if(item != null){
        editIntent.putExtra("shared_access_response_item_intent_name", GsonBuilder().create().toJson(item))
      }
      startActivityForResult(editIntent, 1)
    }

    // Routes by source like update; with neither id set nothing is removed.
    override fun onRemoveClicked(accountAdapterItem: SharedAccountAdapter.SharedAccountAdapterItem) {
      when(tuyaCameraID){
        null -> {
          when(cameraID){
            null -> { }
            else -> { cloudRemove(accountAdapterItem) }
          }
        }
        else -> { tuyaRemove(accountAdapterItem) }
      }
    }

  }

  /**
   * Callers may be on a background thread, so binding is posted to the UI thread. Each call
   * attaches a new layout manager and re-registers the click listener on the freshly built
   * adapter, then ends the loader.
   */
  fun initList(){
    runOnUiThread {
      with(shared_account_list){
        setHasFixedSize(false)
        layoutManager = LinearLayoutManager(this@ShareAccountsListActivity)
        sharedAccountAdapter?.also { it.setOnAccountClickedListener(mOnAccountClickedListener) }
        adapter = sharedAccountAdapter
      }
      stopLoadingAnimation()
    }
  }

  /**
   * Only ids 0 and 1 trigger actions; any other id just hides the sheet.
   */
  private val mOnMenuClickedListener = object : BottomMenuAdapter.OnMenuClickedListener {
    override fun onMenuClicked(uniqueID: Int) {
      when(uniqueID){
        0 /* Edit Account */ -> { mOnAccountClickedListener.onEditClicked(selectedItem) }
        1 /* Remove */ -> { mOnAccountClickedListener.onRemoveClicked(selectedItem) }
      }
      // Hidden rather than dismissed, so the same dialog is shown again on the next long press.
      bottomSheetDialog.hide()
    }
  }

  fun initBottomSheet() {
    val view = layoutInflater.inflate(R.layout.share_account_bottom_sheet, null)
    bottomMenuCurrentItem = view.findViewById(R.id.bottomMenuCurrentItem)
    bottomMenuCurrentItemName = view.findViewById(R.id.bottomMenuCurrentItemName)
    bottomMenuCurrentItemIcon = view.findViewById(R.id.bottomMenuCurrentItemIcon)
    bottom_menu = view.findViewById(R.id.bottom_menu)
    bottomSheetDialog = BottomSheetDialog(this)
    // D-pad left hides the sheet. Key-down events go on to the dialog's own onKeyDown, other
    // actions return false so they are not consumed, and a null event is reported as handled.
    bottomSheetDialog?.setOnKeyListener ({
          dialog: DialogInterface, keyCode: Int, event: KeyEvent? ->
        if (event != null) {
          if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            bottomSheetDialog.hide()
          }
          if (event.action == KeyEvent.ACTION_DOWN) bottomSheetDialog.onKeyDown(keyCode, event) else false
        } else {
          true
        }
    })
    bottomSheetDialog.setContentView(view)
    // On each show the internal sheet is forced expanded with skipCollapsed, so it never rests
    // half-open; the non-null assertion expects the Material design_bottom_sheet view to exist.
    bottomSheetDialog.setOnShowListener {
      val d = it as BottomSheetDialog
      val bottomSheetInternal =
          d.findViewById<FrameLayout>(
              com.google.android.material.R.id.design_bottom_sheet)
      BottomSheetBehavior.from((bottomSheetInternal as FrameLayout?)!!).state =
          BottomSheetBehavior.STATE_EXPANDED

      BottomSheetBehavior.from(bottomSheetInternal).skipCollapsed = true
      BottomSheetBehavior.from(bottomSheetInternal).isHideable = true

    }

    itemMenuCloudList.add(BottomMenuAdapter.MenuItem(getString(R.string.common_buttons_edit), R.drawable.edit1, 0))
    itemMenuCloudList.add(BottomMenuAdapter.MenuItem(getString(R.string.common_buttons_delete), R.drawable.delete1, 1))

    itemMenuTuyaList.add(BottomMenuAdapter.MenuItem(getString(R.string.common_buttons_delete), R.drawable.delete1, 1))

    // Starts with the cloud list; onLongTouch swaps in the matching list before each show.
    bottomMenuAdapter = BottomMenuAdapter(this, itemMenuCloudList)
    bottomMenuAdapter.setOnMenuClickedListener(mOnMenuClickedListener)
    bottom_menu?.adapter = bottomMenuAdapter
    bottom_menu?.apply {
      setHasFixedSize(false)
      layoutManager = LinearLayoutManager(this@ShareAccountsListActivity)
      adapter = bottomMenuAdapter
    }
    bottomSheetDialog.hide()
  }

  /**
   * Posts to the UI thread, so background callers can use it. The empty click listener makes the
   * overlay take taps, blocking the list while loading; the fade-in lasts 5000 ms.
   */
  fun startLoadingAnimation() {
    runOnUiThread {
      hideKeyboard()
      loading_frame.alpha = 0f
      loading_frame.setOnClickListener {  }
      loading_frame.visibility = View.VISIBLE
      loading_frame.animate().alpha(1f).setDuration(5000L).setListener(null)
      val loading_image = findViewById<ImageView>(R.id.loading_image)
      com.zenlero.cloudmanager.utils.startLoadingAnimation(loading_image)
    }
  }

  /**
   * Hides the overlay at once, with no fade-out.
   */
  fun stopLoadingAnimation() {
    runOnUiThread {
      loading_frame.visibility = View.GONE
      val loading_image = findViewById<ImageView>(R.id.loading_image)
      com.zenlero.cloudmanager.utils.stopLoadingAnimation(loading_image)
    }
  }
  /**
   * requestCode is not checked: result code 1 reloads without the empty-list jump, 22 closes this
   * screen as well, and any other code changes nothing.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    when(resultCode){
      1 -> update(false)
      22 -> finish()
    }
    super.onActivityResult(requestCode, resultCode, data)
  }
}
