/*
 * Opens a saved snapshot file in an outside image viewer, switching to the UI thread first. Below
 * Android N it passes a file URI. From N on it asks FileProvider for a content URI under the
 * authority packageName + ".provider", and it falls back to a file URI if that call throws.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider

import java.io.File

class SnapshotSuccessCallback(val activity: VideoStreamActivity, val filePath: String): Function0<Unit> {
    override fun invoke() {
        activity.runOnUiThread{
            val file = File(filePath)
            var fileUri: Uri
            try{
                fileUri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                    Uri.fromFile(file)
                }else{
                    FileProvider.getUriForFile(this.activity, this.activity.packageName + ".provider", file)
                }
            } catch(e: Exception){
                Log.e(activity.TAG, e.toString())
                fileUri = Uri.fromFile(file)
            }
            // The read grant lets the viewer open the content URI.
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(fileUri, "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(intent)
        }
    }
}
