/*
 * Opens a saved snapshot in an external image viewer. The path is read from the shared reference
 * when the opener is invoked, so it reflects the latest value stored there.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import kotlin.jvm.internal.Ref

class SnapshotOpener(private val activity: VideoStreamActivity, private val name : Ref.ObjectRef<String>) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            val myFile = File(name.element)

            var imgUri: Uri
            try {
                // API 24 and above use a content URI from the app's FileProvider authority; older
                // versions, or a provider that rejects the file, fall back to a file URI.
                imgUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(activity, activity.packageName + ".provider", myFile)
                } else {
                    Uri.fromFile(myFile)
                }
            } catch (e: Exception) {
                Log.e(activity.TAG, e.toString())
                imgUri = Uri.fromFile(myFile)
            }

            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(imgUri, "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(intent)
        }
    }
}
