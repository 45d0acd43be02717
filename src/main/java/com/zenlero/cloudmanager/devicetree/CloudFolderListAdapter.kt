/*
 * Adds and removes cloud camera groups by calling the cloud API asynchronously. On success, it
 * changes currentRoot's children on the UI thread and refreshes the adapter with setData and
 * notify calls. On error, it calls showCloudError with the server code, or -1 when the request
 * fails.
 */
package com.zenlero.cloudmanager.devicetree

import android.app.Activity
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.AddCameraGroupRequest
import com.zenlero.cloudapi.json.AddCameraGroupResponse
import com.zenlero.cloudapi.json.DeleteCameraGroupRequest
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.utils.showCloudError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CloudFolderListAdapter(val ctx: Activity, treeItem: TreeItem) : FolderListAdapterAbstract(ctx, treeItem) {
  override fun addItem(item: TreeItem): Int {
    // The new group is created under the parent's cloudID, or under 0 when the item has no parent.
    CloudApiManager.getInstance(ctx).zenleroAPI.addCamerasGroup(AddCameraGroupRequest(item.parent?.cloudID ?: 0L, item.name)).enqueue(object:
        Callback<AddCameraGroupResponse?> {
      override fun onResponse(call: Call<AddCameraGroupResponse?>, response: Response<AddCameraGroupResponse?>) {
        val resp = response.body()
        // A missing response body is treated as error code 408.
        val error_code = resp?.error_code ?: 408
        if (error_code == 0) {
          context.runOnUiThread {
            if ( currentRoot != null) {
              currentRoot?.children?.add(item)
              currentRoot?.sort()
              // The index is read after sorting, so notifyItemInserted uses the item's sorted
              // position.
              val i = currentRoot?.children?.indexOf(item)
              item.parent = currentRoot
              setData(currentRoot?.getFolderList()!!)
              notifyItemInserted(i!!)
            }
          }
        }
        else {
          context.runOnUiThread {
            showCloudError(context, error_code)
          }
        }
      }
      override fun onFailure(call: Call<AddCameraGroupResponse?>, t: Throwable) {
        context.runOnUiThread {
          showCloudError(context, -1)
        }
      }
    })

    // Returns -1 at once because the item is only inserted later, inside the callback.
    return -1
  }

  override fun removeItem(item: TreeItem) {
    CloudApiManager.getInstance(ctx).zenleroAPI.deleteCamerasGroup(DeleteCameraGroupRequest(item.cloudID)).enqueue(object: Callback<ErrorResponse?> {
      override fun onResponse(call: Call<ErrorResponse?>, response: Response<ErrorResponse?>) {
        context.runOnUiThread {
          val resp = response.body()
          // A null body leaves the list unchanged and shows no error.
          if (resp != null) {
            if (resp.error_code == 0 ) {
              item.parent = null
              // The index must be read before the remove, because indexOf would return -1
              // afterwards.
              val i = currentRoot?.children!!.indexOf(item)
              currentRoot?.children!!.remove(item)
              setData(currentRoot?.getFolderList()!!)
              notifyItemRemoved(i)
            }
            else {
              showCloudError(context, resp.error_code)
            }
          }
        }
      }
      override fun onFailure(call: Call<ErrorResponse?>, t: Throwable) {
        context.runOnUiThread {
          showCloudError(context, -1)
        }
       }
    })
  }

}
