/*
 * Saves a bitmap as a JPEG into a public Pictures subfolder named after the app, or shares one
 * through MediaStore and the system chooser. savePicture builds its path from getPicturesFolder,
 * which uses getApplicationName. It then asks the media scanner to index the file. sharePicture
 * inserts a MediaStore record, writes the JPEG into it, clears the pending flag on Android Q and
 * later, then starts a send intent with the record's content URI. A null bitmap makes both do
 * nothing; savePicture returns an empty string whenever nothing was saved.
 */
package com.zenlero.cloudmanager.utils

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Creates the folder with mkdir when it is absent and returns an empty string if that fails. mkdir
 * makes only the last level, so Pictures itself must already exist.
 */
fun getPicturesFolder(context: Context): String {
    var path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()

    path += "/"+getApplicationName(context)

    val folder = File(path)

    return if (!folder.exists()) {
        if (folder.mkdir()) folder.toString()
        else ""
    } else folder.toString()

}

fun getApplicationName(context: Context): String {
    val applicationInfo = context.applicationInfo
    val stringId = applicationInfo.labelRes
    // labelRes is 0 when the label is literal text rather than a string resource, so
    // nonLocalizedLabel is used then.
    return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(
        stringId
    )
}

fun savePicture(ctx : Context, name: String, bitmap: Bitmap?): String {

    if (bitmap != null) {
        // Takes the last path segment before ".jpg", so "a/b/photo.jpg" gives "photo". A name with
        // no slash before it yields null, and then nothing is saved.
        val regex1 = Regex("/([^/]+).jpg\$").find(name)
        val basePicName = regex1?.groups?.get(1)?.value

        if(basePicName!=null) {
            val fullPicName =
                getPicturesFolder(ctx) + "/" + basePicName + ".jpg"

            var out: FileOutputStream? = null
            var saved = false
            try {
                val picFile = File(fullPicName)
                out = FileOutputStream(picFile)
                // Quality 100 is the highest JPEG setting. compress returns false when encoding
                // fails, which leaves saved false.
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            } catch (e: Exception) {
                Log.e("FileUtils.kt", e.toString())
            } finally {
                // Runs even when writing failed; only a written file is scanned and returned.
                out?.close()

                if (!saved) return ""

                ctx.sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://$fullPicName")
                    )
                )

                // A null callback means the scan's completion is not observed.
                MediaScannerConnection.scanFile(
                    ctx,
                    arrayOf(fullPicName),
                    arrayOf<String>("image/jpeg", "image/png"),
                    null
                )

                return fullPicName
            }
        }
    }

    return ""
}

fun sharePicture(ctx : Context, bitmap: Bitmap?) {

    if (bitmap != null) {
        // Add a specific media item.
        val resolver = ctx.contentResolver

        // Describe the new image.
        val newSongDetails = ContentValues().apply {
            // The current time in milliseconds serves as the display name, so two shares in the
            // same millisecond would get the same name.
            put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis().toString())

            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                // A pending item stays hidden from other apps until the flag is cleared after
                // writing.
                put(MediaStore.Images.Media.IS_PENDING, 1)
        }

        val newSongUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newSongDetails)

        try {
            if (newSongUri != null) {
                resolver.openOutputStream(newSongUri).use { outputStream ->

                    if (outputStream != null) {
                        if(!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                            throw IOException("Failed to save bitmap.")
                        }
                    } else {
                        throw IOException("Failed to get output stream.")
                    }
                }
            } else {
                throw IOException("Failed to create new MediaStore record")
            }
        } catch (e: IOException) {
            // Drop the half-written record before reporting the failure.
            newSongUri?.let { resolver.delete(it, null, null) }
            // Wraps and rethrows the failure, so callers still see it after the record is gone.
            throw IOException(e)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // This changes only the local ContentValues; the update below writes it to the record.
            newSongDetails.put(MediaStore.Images.Media.IS_PENDING, 0)
        }

        if (newSongUri != null) {
            // Publish the finished image so other apps can read it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(newSongUri, newSongDetails, null, null)
            }

            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, newSongUri)
            }

            // The chooser has an empty title and lets the user pick the app that receives the
            // image.
            ctx.startActivity(Intent.createChooser(sendIntent, ""))
        }
    }
}
