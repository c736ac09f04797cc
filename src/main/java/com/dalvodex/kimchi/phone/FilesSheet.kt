package com.dalvodex.kimchi.phone

import android.widget.ScrollView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dalvodex.kimchi.Perms
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.cards.FilesCard
import com.dalvodex.kimchi.tr

/**
 * Renders a PhoneFiles card in a bottom sheet. A null listing for images/videos without gallery
 * access falls back to the media picker (toasting the picker's note when nothing was picked);
 * any other null listing reports the missing permission.
 */
internal class FilesSheet(
    private val kind: String,
    private val panel: PhonePanel,
    private val title: String,
) : (List<PhoneFiles.F>?) -> Unit {
    override fun invoke(fs: List<PhoneFiles.F>?) {
        // Gallery access is missing, so images and videos fall back to the media picker instead of
        // reporting a permission error. pickMedia returns its picks directly, so it runs off the
        // UI thread.
        if (fs == null && kind in setOf("images", "videos") && !Perms.galleryReadable(panel.a)) {
            Thread {
                val attached = PhoneActions.pickMedia(panel.a, kind, 10, byUser = true)
                if (attached.isEmpty()) PhoneActions.pickNote(panel.a)?.let {
                    // Toasts must be posted back to the UI thread from the worker.
                    panel.a.runOnUiThread { panel.toast(it) }
                }
            }.start()
        } else if (fs == null) {
            panel.toast(tr(panel.a, R.string.p_no_perm))
        } else {
            val dialog = BottomSheetDialog(panel.a)
            val box = Ui.vbox(panel.a).apply {
                setPadding(Ui.dp(panel.a, 16), Ui.dp(panel.a, 16), Ui.dp(panel.a, 16), Ui.dp(panel.a, 24))
                background = Ui.sheetBg(panel.a)
                // An empty listing still opens the sheet, with a note instead of a blank card.
                addView(FilesCard(panel.h).render(PhoneFiles.card(title, fs, if (fs.isEmpty()) tr(panel.a, R.string.p_files_empty_note) else "")))
            }
            // The ScrollView lets long listings scroll inside the sheet.
            val scroll = ScrollView(panel.a).apply { addView(box) }
            dialog.setContentView(scroll)
            dialog.show()
        }
    }
}
