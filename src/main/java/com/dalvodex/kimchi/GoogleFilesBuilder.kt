/*
 * Fills the given container with a Google Workspace file browser: a row of view-filter pills plus
 * a search pill, a new-document pill for Docs only, an empty-state label when there are no files,
 * then one card per file. The object is itself the (container, done) function the caller runs;
 * this body only adds views and never calls done. Taps go to the ShowGoogleFiles*Click handlers or
 * to MainActivity's openGoogleFile and appendGoogleParagraph.
 */
package com.dalvodex.kimchi

import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog

/** 更新文件列表；Docs 视图提供条目直接追加与新建文件。 */
internal class GoogleFilesBuilder(
  private val activity: MainActivity,
  private val query: String,
  private val service: GoogleWorkspace,
  private val files: List<GoogleWorkspace.DriveFile>,
  private val view: GoogleWorkspace.FileView,
) : (LinearLayout, () -> Unit) -> Unit {
  override fun invoke(box: LinearLayout, done: () -> Unit) {
    box.addView(
      activity.flow(
        Ui.hbox(activity).apply {
          for (filter in GoogleWorkspace.FileView.entries) {
            // A filter pill is highlighted only when it is the current view and no search is
            // active. While a query is set, only the search pill is highlighted, so the two states
            // never show together.
            val selected = filter == view && query.isBlank()
            addView(
              Ui.pill(
                activity,
                filter.labelId.let(activity::getString),
                Ui.c(activity, if (selected) R.color.brand else R.color.soft),
                if (selected) 0xffffffff.toInt() else Ui.c(activity, R.color.ink),
                ShowGoogleFilesBackClick(activity, service, filter),
              ),
              Ui.lp(-2, Ui.dp(activity, 40)).apply { marginEnd = Ui.dp(activity, 6) },
            )
          }
          // The search pill shows the current query in typographic quotes, or the platform search
          // label when the query is blank.
          addView(
            Ui.pill(
              activity,
              if (query.isBlank()) activity.getString(android.R.string.search_go)
              else "‘" + query + "’",
              Ui.c(activity, if (query.isBlank()) R.color.soft else R.color.brand),
              if (query.isBlank()) Ui.c(activity, R.color.ink) else 0xffffffff.toInt(),
              ShowGoogleFilesSearchClick(activity, service, query, view),
            ),
            Ui.lp(-2, Ui.dp(activity, 40)),
          )
        },
      ),
      Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(activity, 6) },
    )
    if (service == GoogleWorkspace.DOCS) {
      box.addView(
        Ui.pill(
          activity,
          activity.getString(R.string.workspace_new_doc),
          Ui.c(activity, R.color.soft),
          Ui.c(activity, R.color.ink),
          ShowGoogleFilesNewDocClick(activity),
        ),
        Ui.lp(-1, Ui.dp(activity, 44)).apply { topMargin = Ui.dp(activity, 4) },
      )
    }
    // Without files, this label stands in for the list. The filter row and any new-doc pill above
    // still show, so the user can switch view or search.
    if (files.isEmpty()) {
      box.addView(
        Ui.text(
          activity,
          activity.getString(R.string.workspace_empty),
          15f,
          Ui.c(activity, R.color.sub),
          false,
        ),
        Ui.lp(-1, -2).apply {
          topMargin = Ui.dp(activity, 18)
          bottomMargin = Ui.dp(activity, 10)
        },
      )
    }
    for (file in files) {
      box.addView(
        Ui.hbox(activity).apply {
          gravity = Gravity.CENTER_VERTICAL
          background = Ui.round(Ui.c(activity, R.color.card), Ui.dp(activity, 14))
          setPadding(Ui.dp(activity, 14), Ui.dp(activity, 14), Ui.dp(activity, 12), Ui.dp(activity, 14))
          contentDescription = file.name
          setOnClickListener {
            // The sheet is closed before the link opens or the choice dialog appears.
            activity.sheetDialog?.dismiss()
            // The open-or-append choice needs a Docs file that is authorized, editable and has a
            // non-blank id; any other file opens its link directly. Item 0 opens the file and any
            // other index appends, matching the array order.
            if (service == GoogleWorkspace.DOCS && file.authorized && file.editable && file.id.isNotBlank()) {
              AlertDialog.Builder(activity)
                .setTitle(file.name)
                .setItems(
                  arrayOf<CharSequence>(
                    activity.getString(R.string.workspace_open_file),
                    activity.getString(R.string.workspace_append),
                  ),
                ) { _, which ->
                  if (which == 0) activity.openGoogleFile(file.link)
                  else activity.appendGoogleParagraph(file)
                }
                .show()
            } else {
              activity.openGoogleFile(file.link)
            }
          }
          addView(
            Ui.icon(activity, R.drawable.ic5_file_text, Ui.c(activity, R.color.sub)),
            Ui.lp(Ui.dp(activity, 22), Ui.dp(activity, 22)).apply { marginEnd = Ui.dp(activity, 12) },
          )
          addView(
            Ui.text(activity, file.name, 15f, Ui.c(activity, R.color.ink), false).apply {
              // Long names stay on one line with the middle elided, so both the start and the end
              // of the name stay visible.
              maxLines = 1
              ellipsize = TextUtils.TruncateAt.MIDDLE
            },
            Ui.lp(0, -2, 1f),
          )
          addView(
            Ui.icon(activity, R.drawable.ic5_caret_right, Ui.c(activity, R.color.sub)),
            Ui.lp(Ui.dp(activity, 16), Ui.dp(activity, 16)),
          )
        },
        Ui.lp(-1, -2).apply { topMargin = Ui.dp(activity, 8) },
      )
    }
  }
}
