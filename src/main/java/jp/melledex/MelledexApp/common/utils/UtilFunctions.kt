/*
 * Decides when to show an app-rating dialog and records the answer in shared preferences.
 * getNumOfTimeOpenAndRecentSelection reads the open count and the latest choice together.
 * updateNumberOfTimesAppOpen advances the count only while LATER is stored, and
 * checkShowRatingDialog shows the dialog at either threshold. Every dialog outcome goes through
 * handleClickRatingDialog, which writes the choice only inside the count-update callback.
 */
package jp.melledex.MelledexApp.common.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import jp.melledex.MelledexApp.common.R

/**
 * The first showing happens at this count, whatever choice is stored.
 */
internal const val NUM_APP_OPEN_TO_SHOW_RATING_DIALOG_FIRST_TIME = 10
/**
 * The second showing happens at this value plus one, 16, and only while LATER is stored.
 */
internal const val NUM_APP_OPEN_TO_SHOW_RATING_DIALOG_SECOND_TIME = 15

internal fun updateNumberOfTimesAppOpen(
    activity: Activity,
    numOfTimeOpenApp: Int?,
    finishUpdate: () -> Unit
) {
    getNumOfTimeOpenAndRecentSelection(
        activity,
        numOfTimeOpenApp
    ) { numAppOpened, recentSelection ->
        if (numAppOpened <= NUM_APP_OPEN_TO_SHOW_RATING_DIALOG_SECOND_TIME + 1 && recentSelection == EDialogSelection.LATER) {
            val newNumAppOpened = numAppOpened + 1
            SharedPreferencesManager.writeSharedPreference(
                activity,
                SharedPreferencesManager.SHARED_NUMBER_OF_TIMES_APP_OPEN,
                "$newNumAppOpened"
            )
            // Runs only when the count was written, so chained work is skipped in the same cases.
            finishUpdate.invoke()
        }
    }
}

internal fun checkShowRatingDialog(activity: Activity?, numOfTimeOpenApp: Int?) {
    activity?.let {
        getNumOfTimeOpenAndRecentSelection(
            activity,
            numOfTimeOpenApp
        ) { numAppOpened, recentSelection ->
            if (
                numAppOpened == NUM_APP_OPEN_TO_SHOW_RATING_DIALOG_FIRST_TIME
                || (numAppOpened == NUM_APP_OPEN_TO_SHOW_RATING_DIALOG_SECOND_TIME + 1 && recentSelection == EDialogSelection.LATER)
            ) {
                showRatingDialog(activity, numAppOpened)
            }
        }
    }
}

/**
 * A non-null numOfTimeOpenApp overrides the stored count. A stored count that is not numeric means
 * no callback. A missing selection defaults to LATER, so a fresh install counts as undecided.
 */
private fun getNumOfTimeOpenAndRecentSelection(
    activity: Activity,
    numOfTimeOpenApp: Int?,
    resultCallback: (numAppOpened: Int, recentSelection: EDialogSelection) -> Unit
) {
    val numOpenApp = numOfTimeOpenApp ?: SharedPreferencesManager.readSharedPreference(
        activity,
        SharedPreferencesManager.SHARED_NUMBER_OF_TIMES_APP_OPEN,
        "0"
    ).toIntOrNull()
    numOpenApp?.let { numAppOpened ->
        // An unknown stored selection skips the callback
        val recentSelection =
            SharedPreferencesManager.readSharedPreference(
                activity,
                SharedPreferencesManager.SHARED_RECENT_SELECTION_DIALOG_RATING,
                EDialogSelection.LATER.string
            ).let { result ->
                EDialogSelection.values().firstOrNull { it.string == result } ?: return
            }
        resultCallback.invoke(numAppOpened, recentSelection)
    }
}

private fun showRatingDialog(activity: Activity, numTimesAppOpen: Int) {
    // Set by a button handler so the dismiss listener does not also record LATER for the same
    // dialog.
    var isClick = false
    // Example: shown at count 10 with LATER stored, GOOD writes 11 and "good" and opens the store,
    // and later opens stop counting. LATER writes 11 and counting continues toward 16.
    activity.showThreeOptionsDialog(
        title = "アプリ評価のお願い",
        message = "このアプリはいかがですか？\nレビューをお願いします。",
        positiveEvent = {
            isClick = handleClickRatingDialog(
                activity,
                numTimesAppOpen,
                EDialogSelection.GOOD,
                finishUpdate = {
                    activity.openPlayStore()
                }
            )

        },
        negativeEvent = {
            isClick = handleClickRatingDialog(
                activity,
                numTimesAppOpen,
                EDialogSelection.NOT_GOOD,
                finishUpdate = {
                }
            )
        },
        neutralEvent = {
            isClick = handleClickRatingDialog(
                activity,
                numTimesAppOpen,
                EDialogSelection.LATER,
                finishUpdate = {}
            )
        },
        messageTextSize = 20f,
        dismissListener = {
            if (!isClick) {
                handleClickRatingDialog(
                    activity,
                    numTimesAppOpen,
                    EDialogSelection.LATER,
                    finishUpdate = {}
                )
            }
        }
    )
}

/**
 * Returns true in every case. If the stored choice is no longer LATER or the count is past 16,
 * nothing is written and finishUpdate, including the store launch, does not run.
 */
private fun handleClickRatingDialog(
    activity: Activity,
    numOfTimeOpenApp: Int?,
    dialogSelection: EDialogSelection,
    finishUpdate: () -> Unit
): Boolean {
    updateNumberOfTimesAppOpen(
        activity,
        numOfTimeOpenApp
    ) {
        SharedPreferencesManager.writeSharedPreference(
            activity,
            SharedPreferencesManager.SHARED_RECENT_SELECTION_DIALOG_RATING,
            dialogSelection.string
        )
        finishUpdate.invoke()
    }
    return true
}

/**
 * The listing id is this package name plus the productdir string resource.
 */
fun Activity.openPlayStore() {
    val intent = Intent(Intent.ACTION_VIEW).apply {
        data =
            Uri.parse("market://details?id=jp.melledex.MelledexApp.${getString(R.string.productdir)}")
    }
    startActivity(intent)
}

fun Activity?.showThreeOptionsDialog(
    title: String?,
    message: String?,
    positiveEvent: () -> Unit,
    negativeEvent: () -> Unit,
    neutralEvent: () -> Unit,
    messageTextSize: Float? = null,
    dismissListener: DialogInterface.OnDismissListener,

    ) {
    // A null activity shows nothing.
    this?.let { context ->
        AlertDialog.Builder(context).apply {
            setTitle(title)
            setMessage(message)
            // The buttons come from this custom layout, not the builder's own buttons, so their
            // clicks are wired by hand below.
            val view = View.inflate(context, R.layout.view_button_dialog, null)
            setView(view)
            setOnDismissListener(dismissListener)
            // The lookup below needs the message view that show() creates.
            val dialog = show()
            messageTextSize?.let {
                // The value is in sp, so 20f means 20sp.
                dialog.findViewById<TextView>(android.R.id.message).textSize = it
            }
            // Each button dismisses the dialog and then runs its own callback.
            view.findViewById<Button>(R.id.btn_positive).setOnClickListener {
                dialog.dismiss()
                positiveEvent()
            }
            view.findViewById<Button>(R.id.btn_negative).setOnClickListener {
                dialog.dismiss()
                negativeEvent()
            }
            view.findViewById<Button>(R.id.btn_neutral).setOnClickListener {
                dialog.dismiss()
                neutralEvent()
            }
        }
    }
}
