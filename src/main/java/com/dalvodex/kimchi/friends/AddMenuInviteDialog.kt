/*
 * Takes the invite text as a code and a link, shows the code in a dialog, and on Share opens a
 * system chooser with a plain-text send intent carrying both.
 */
package com.dalvodex.kimchi.friends

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr

/** Shows the invite code, with a button that shares code and link. */
internal class AddMenuInviteDialog(
    private val activity: FriendsActivity,
) : (String) -> Unit {
    override fun invoke(r: String) {
        // r must contain a newline; limit 2 splits at the first one only, so any later newlines
        // stay in the link.
        val (code, link) = r.split("\n", limit = 2)
        AlertDialog.Builder(activity)
            .setTitle(activity.tr(R.string.f_invite_title))
            .setMessage(activity.tr(R.string.f_invite_msg, code))
            .setPositiveButton(activity.tr(R.string.f_share)) { _, _ ->
                activity.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, activity.tr(R.string.f_invite_share, code, link)),
                        activity.tr(R.string.f_invite_chooser),
                    )
                )
            }
            .setNegativeButton(activity.tr(R.string.f_close), null)
            .show()
    }
}
