/*
 * Shows a chain of modal dialogs that first asks whether the user likes the app, then leads either
 * to rating it in the store or to emailing feedback. requestIfNeeded is the only public entry
 * point; askUserAboutApp's positive button opens the rate dialog and its negative button opens the
 * feedback dialog. AppSettings carries the shared state: lastRateRequestDate is stored when the
 * chain starts, and isRated is set only when the user accepts the rate dialog. currentDialog is
 * assigned each dialog after it is shown and reset to null by that dialog's dismiss listener.
 */
package com.zenlero.cloudmanager.utils

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import com.zenlero.cloudmanager.R
import java.util.Calendar

class RateAppRequester(private val ctx: Activity) {
    private var currentDialog : Dialog? = null

    fun getCtx() = ctx

    /**
     * This only runs for package "com.zenlero.pro", only while the app is not rated, and only
     * when canAskRate() allows it. Even then, each call has just a 1 in 100 chance to ask.
     */
    fun requestIfNeeded() {
        if (ctx.packageName == "com.zenlero.pro") {
            val appSettings = AppSettings.getInstance(ctx)
            if (!appSettings.isRated) {
                if (appSettings.canAskRate()) {
                    if ((1..100).random() == 100)  {
                        // The time is persisted before any dialog appears, so it is recorded
                        // whatever the user later answers.
                        appSettings.lastRateRequestDate = Calendar.getInstance().timeInMillis
                        appSettings.save()
                        askUserAboutApp()
                    }
                }
            }
        }
    }

    private fun askUserAboutApp() {
        val dialog = Dialog(ctx)
        val layoutInflater = LayoutInflater.from(ctx)
        val contentView = layoutInflater.inflate(R.layout.ask_user_about_app_dialog, null)

        // Back presses and outside taps cannot close the dialog, so only one of its two buttons
        // ends it.
        dialog.setCancelable(false)

        // Each button dismisses this dialog before opening the next one, so the chain shows one
        // dialog at a time.
        contentView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener() {
            dialog.dismiss()
            askUserRateApp()
        }

        contentView.findViewById<View>(R.id.negative_btn).setOnClickListener() {
            dialog.dismiss()
            askUserFeedback()
        }

        dialog.setContentView(contentView)
        dialog.setOnDismissListener {
            currentDialog = null
        }

        setDialogWidth(ctx, dialog)

        dialog.show()
        currentDialog = dialog
    }

    /**
     * Accepting marks the app as rated and saves that before launching the store, so
     * requestIfNeeded stops asking even if the user leaves the store without rating; declining
     * changes no setting.
     */
    private fun askUserRateApp() {
        val dialog = Dialog(ctx)
        val layoutInflater = LayoutInflater.from(ctx)
        val contentView = layoutInflater.inflate(R.layout.rate_ap_dialog, null)

        dialog.setCancelable(false)

        contentView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener() {
            dialog.dismiss()

            val appSettings = AppSettings.getInstance(ctx)
            appSettings.isRated = true
            appSettings.save()

            doRate()
        }

        contentView.findViewById<View>(R.id.negative_btn).setOnClickListener() {
            dialog.dismiss()
        }

        dialog.setContentView(contentView)
        dialog.setOnDismissListener {
            currentDialog = null
        }

        setDialogWidth(ctx, dialog)

        dialog.show()
        currentDialog = dialog
    }

    /**
     * Neither button touches AppSettings, so isRated stays false after feedback and later calls to
     * requestIfNeeded may ask again.
     */
    private fun askUserFeedback() {
        val dialog = Dialog(ctx)
        val layoutInflater = LayoutInflater.from(ctx)
        val contentView = layoutInflater.inflate(R.layout.user_feedback_dialog, null)

        dialog.setCancelable(false)

        contentView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener() {
            dialog.dismiss()
            doEmail()
        }

        contentView.findViewById<View>(R.id.negative_btn).setOnClickListener() {
            dialog.dismiss()
        }

        dialog.setContentView(contentView)
        dialog.setOnDismissListener {
            currentDialog = null
        }

        setDialogWidth(ctx, dialog)

        dialog.show()
        currentDialog = dialog
    }

    private fun doEmail() {
        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps; the recipient,
        // subject and body travel as extras.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@vendor.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "User feedback")
        val packageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val buildInfo = "API level: " + Build.VERSION.SDK + "\n" +
                "Device: " + Build.DEVICE + "\n" +
                "Model: " + Build.MODEL + "\n" +
                "Product: " + Build.PRODUCT + "\n" +
                "App version: " + packageInfo.versionName + "\n" +
                "OS Version(kernel): " + System.getProperty("os.version")

        intent.putExtra(Intent.EXTRA_TEXT, "Dear developers, \n\n\n\n\n\n\n${buildInfo}")

        try {
            // If no app can take the chooser, ActivityNotFoundException is caught and a toast is
            // shown instead.
            ctx.startActivity(Intent.createChooser(intent, "Send Email"), null)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun doRate() {
        val packageName = ctx.packageName
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$packageName")
        )
        var resolved = false
        // Only a handler of the market: URI that belongs to com.android.vending is used; aiming
        // the intent at that component explicitly skips any chooser when other apps also handle
        // the URI.
        for (resInfo in ctx.packageManager.queryIntentActivities(intent, 0)) {
            if (resInfo.activityInfo.applicationInfo.packageName == "com.android.vending") {
                val activityInfo = resInfo.activityInfo
                val component = ComponentName(
                    activityInfo.applicationInfo.packageName, activityInfo.name
                )
                // NEW_TASK starts the store in its own task rather than in this activity's task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.component = component
                ctx.startActivity(intent)
                resolved = true
                break
            }
        }
        // When that package has no matching activity, the same details page is opened as a web
        // page by whatever app handles https links.
        if (!resolved) {
            val march = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            )
            ctx.startActivity(march)
        }
    }
}
