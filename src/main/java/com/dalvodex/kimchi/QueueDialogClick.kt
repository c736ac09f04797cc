/*
 * On click, shows a queue dialog with three choices. Resume closes any open sheet dialog, clears
 * recoveryPending and starts the next waiting item. Edit opens the waiting list with the given
 * redraw callback. Cancel just closes the dialog.
 */
package com.dalvodex.kimchi

import android.view.View
import androidx.appcompat.app.AlertDialog

class QueueDialogClick(private val activity: MainActivity, private val redraw: () -> Unit) : Function1<View, Unit> {
    override fun invoke(it: View) {
        AlertDialog.Builder(activity).setTitle(R.string.queue_list).setMessage(R.string.recover_pending_only)
                .setPositiveButton(R.string.routine_resume) { dialog, which ->
                    activity.sheetDialog?.dismiss()
                    // Cleared before startNextWaiting is called, so that call already sees it as
                    // false.
                    activity.recoveryPending = false
                    activity.startNextWaiting()
                }
                .setNeutralButton(R.string.queue_edit) { dialog, which -> activity.showWaiting(redraw) }
                .setNegativeButton(android.R.string.cancel, null).show()
    }
}
