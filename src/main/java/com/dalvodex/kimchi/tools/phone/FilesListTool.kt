/*
 * Lists or searches phone files by category and shows the results as a file card, returning a text
 * description of the same items. run() checks access first. For images, videos and recent without
 * full gallery read access, it directs the caller to file_pick. Otherwise PhoneHub.ensure must
 * grant the permissions for that kind. It then queries PhoneFiles.list with a clamped limit, picks
 * a localized title for the kind, and passes the items to both PhoneToolKit.files and describe.
 */
package com.dalvodex.kimchi.tools.phone

import com.dalvodex.kimchi.Perms
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.phone.PhoneFiles
import com.dalvodex.kimchi.phone.PhoneHub
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** files_list — 폰 파일(드라이브) 목록·검색. 결과는 파일 카드(열기·공유·첨부 버튼)로 보여 준다. */
class FilesListTool : AgentTool {
    override val name = "files_list"
    override fun schema() = ToolKit.fn(
        name,
        "폰 파일(드라이브) 목록·검색: 사진·영상·음악·다운로드·문서·최근 파일. 결과는 파일 카드" +
            "(열기·공유·첨부 버튼)로 보여 준다. 다른 앱이 만든 문서가 안 보이면 file_pick 으로 사용자가 고르게 한다",
        JSONObject()
            .put("kind", PhoneToolKit.e("종류", "images", "videos", "audio", "downloads", "documents", "recent"))
            .put("query", ToolKit.s("파일 이름에 들어간 글자(없으면 전체)"))
            .put("days", PhoneToolKit.n("최근 며칠 안의 것만(0=전체)"))
            .put("limit", PhoneToolKit.n("개수(기본 12, 최대 40)")),
        listOf("kind")
    )

    /**
     * trim() removes the trailing space that is left when query is empty.
     */
    override fun label(a: JSONObject) = ("📁 ${ToolText.t(R.string.t_lb_109)} · " + a.optString("kind") + " ${a.optString("query")}")
        .trim()

    override fun run(env: ToolEnv, a: JSONObject): String {
        // A missing kind defaults to recent, so it goes through the gallery check below.
        val kind = a.optString("kind", "recent")
        // 갤러리 전체 목록을 읽을 수 없으면 권한 안내 대신 file_pick 으로 유도한다.
        if (kind in setOf("images", "videos", "recent") && !Perms.galleryReadable(env.ctx)) {
            // For videos the reply names file_pick kind=videos, while images and recent both name
            // images.
            return "이 앱은 갤러리 전체 목록을 읽지 않음(사진 선택창으로 사용자가 고른 것만 읽음). " +
                "권한을 허용하라고 안내하지 말 것. 바로 file_pick(kind=" +
                (if (kind == "videos") "videos" else "images") + ") 을 불러 사용자가 고르게 할 것"
        }
        // Because this runs after the gallery check, gallery kinds reach it only when the gallery
        // is readable.
        if (!PhoneHub.ensure(env.ctx, PhoneFiles.permsFor(kind)))
            return "사진·파일 읽기 권한이 없어 목록을 못 봄. 사용자에게 권한을 허락하거나 file_pick 으로 직접 고르라고 안내"
        val query = a.optString("query")
        // limit defaults to 12 and is clamped to 1..40, so 0 becomes 1 and 100 becomes 40. days
        // defaults to 0.
        val items = PhoneFiles.list(
            env.ctx, kind, query, a.optInt("days"),
            a.optInt("limit", 12).coerceIn(1, 40)
        )
        if (items.isEmpty()) return "찾은 파일 없음(kind=$kind). 안드로이드 11+ 는 다른 앱이 만든 문서가 목록에 안 보일 수 있으니 file_pick 을 권함"
        // Kinds outside this map get the generic folder title.
        val title = mapOf(
            "images" to "🖼 ${ToolText.t(R.string.t_pc_f_images)}", "videos" to "🎬 ${ToolText.t(R.string.t_pc_f_videos)}",
            "audio" to "🎵 ${ToolText.t(R.string.t_pc_f_audio)}", "downloads" to "⬇️ ${ToolText.t(R.string.t_pc_f_downloads)}",
            "documents" to "📄 ${ToolText.t(R.string.t_pc_f_documents)}", "recent" to "🕘 ${ToolText.t(R.string.t_pc_f_recent)}"
        )[kind] ?: "📁 ${ToolText.t(R.string.t_lb_109)}"
        // A non-blank query is added to the card title after a middle dot.
        PhoneToolKit.files(env, title + (if (a.optString("query").isBlank()) "" else " · ${a.optString("query")}"), items)
        return "파일 카드를 보여 줬음(${items.size}개):\n" + PhoneToolKit.describe(items)
    }
}
