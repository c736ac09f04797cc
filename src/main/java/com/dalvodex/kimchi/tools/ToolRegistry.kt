/*
 * Keeps one instance of every agent tool and serves two jobs: building the JSON schema arrays that
 * list the tools, and running a tool call by name. The tool list is cut once, when the object is
 * first used, into `active` (store-blocked names removed) and a name index. Schemas are also
 * filtered by UI language. A call flows through `run` first: it decides whether
 * `CommandSession.requirePhone()` is needed, then `Guard.before`, then `run0`, then `Guard.after`.
 * `run0` checks permissions, runs the tool, logs the call and records browser-style actions.
 */
package com.dalvodex.kimchi.tools

import android.Manifest
import android.os.Looper
import android.util.Log

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.CommandSession
import com.dalvodex.kimchi.MainActivity
import com.dalvodex.kimchi.Perms
import com.dalvodex.kimchi.Recorder
import com.dalvodex.kimchi.Sms
import com.dalvodex.kimchi.tools.actions.ProposeActionTool
import com.dalvodex.kimchi.tools.aitel.AiCallNowTool
import com.dalvodex.kimchi.tools.aitel.AiCallResultTool
import com.dalvodex.kimchi.tools.aitel.AnswerModeTool
import com.dalvodex.kimchi.tools.ask.AskChoicesTool
import com.dalvodex.kimchi.tools.bills.BillsSubsTool
import com.dalvodex.kimchi.tools.blog.NaverEditorWriteTool
import com.dalvodex.kimchi.tools.briefing.BriefingTool
import com.dalvodex.kimchi.tools.browser.AskUserHelpTool
import com.dalvodex.kimchi.tools.browser.BrowserBackTool
import com.dalvodex.kimchi.tools.browser.BrowserClickTool
import com.dalvodex.kimchi.tools.browser.BrowserOpenTool
import com.dalvodex.kimchi.tools.browser.BrowserProductsTool
import com.dalvodex.kimchi.tools.browser.BrowserReadTool
import com.dalvodex.kimchi.tools.browser.BrowserScrollTool
import com.dalvodex.kimchi.tools.browser.BrowserTypeTool
import com.dalvodex.kimchi.tools.browser.SiteConnectTool
import com.dalvodex.kimchi.tools.bus.BusBookTool
import com.dalvodex.kimchi.tools.calendar.CalendarListTool
import com.dalvodex.kimchi.tools.calendar.LunarTool
import com.dalvodex.kimchi.tools.cards.ShowInfoTool
import com.dalvodex.kimchi.tools.cards.ShowLinksTool
import com.dalvodex.kimchi.tools.cards.ShowMailsTool
import com.dalvodex.kimchi.tools.cards.ShowProductsTool
import com.dalvodex.kimchi.tools.cards.ShowReviewsTool
import com.dalvodex.kimchi.tools.cards.ShowVideosTool
import com.dalvodex.kimchi.tools.compare.CompareSellersTool
import com.dalvodex.kimchi.tools.contacts.ContactsListTool
import com.dalvodex.kimchi.tools.contacts.ContactsSearchTool
import com.dalvodex.kimchi.tools.content.AttachPhotosTool
import com.dalvodex.kimchi.tools.content.ContentListTool
import com.dalvodex.kimchi.tools.content.ContentReadTool
import com.dalvodex.kimchi.tools.content.EditorFieldsTool
import com.dalvodex.kimchi.tools.content.EditorInsertTool
import com.dalvodex.kimchi.tools.content.ShowDraftTool
import com.dalvodex.kimchi.tools.daangn.DaangnSearchTool
import com.dalvodex.kimchi.tools.data.DataLookupTool
import com.dalvodex.kimchi.tools.delivery.DeliveryOrdersTool
import com.dalvodex.kimchi.tools.delivery.ParcelTrackTool
import com.dalvodex.kimchi.tools.delivery.ShowDeliveriesTool
import com.dalvodex.kimchi.tools.foreign.ForeignLifeTool
import com.dalvodex.kimchi.tools.friends.FamilyTool
import com.dalvodex.kimchi.tools.friends.FriendTool
import com.dalvodex.kimchi.tools.friends.MeetTool
import com.dalvodex.kimchi.tools.friends.SkillTool
import com.dalvodex.kimchi.tools.gifticon.GifticonTool
import com.dalvodex.kimchi.tools.goal.GoalAddTool
import com.dalvodex.kimchi.tools.goal.GoalListTool
import com.dalvodex.kimchi.tools.goal.GoalNoteTool
import com.dalvodex.kimchi.tools.gov.Gov24Tool
import com.dalvodex.kimchi.tools.idol.IdolInfoTool
import com.dalvodex.kimchi.tools.kakao.KakaoReadTool
import com.dalvodex.kimchi.tools.kskill.KSkillTool
import com.dalvodex.kimchi.tools.ledger.EventLedgerTool
import com.dalvodex.kimchi.tools.ledger.SpendingTool
import com.dalvodex.kimchi.tools.map.MapPlacesTool
import com.dalvodex.kimchi.tools.map.ShowMapTool
import com.dalvodex.kimchi.tools.map.ShowPlacesTool
import com.dalvodex.kimchi.tools.medical.MedicalFindTool
import com.dalvodex.kimchi.tools.memory.MemoryListTool
import com.dalvodex.kimchi.tools.memory.MemorySaveTool
import com.dalvodex.kimchi.tools.messenger.MessengerReadTool
import com.dalvodex.kimchi.tools.movie.MovieBookTool
import com.dalvodex.kimchi.tools.movie.MovieInfoTool
import com.dalvodex.kimchi.tools.movie.MovieRecoTool
import com.dalvodex.kimchi.tools.movie.MovieTimesTool
import com.dalvodex.kimchi.tools.movie.OttWhereTool
import com.dalvodex.kimchi.tools.notion.NotionAppendTool
import com.dalvodex.kimchi.tools.notion.NotionReadTool
import com.dalvodex.kimchi.tools.notion.NotionTipsTool
import com.dalvodex.kimchi.tools.phone.AlarmTool
import com.dalvodex.kimchi.tools.phone.AppOpenTool
import com.dalvodex.kimchi.tools.phone.CameraTool
import com.dalvodex.kimchi.tools.phone.ClipboardTool
import com.dalvodex.kimchi.tools.phone.FileOpenTool
import com.dalvodex.kimchi.tools.phone.FilePickTool
import com.dalvodex.kimchi.tools.phone.FilesListTool
import com.dalvodex.kimchi.tools.phone.FlashlightTool
import com.dalvodex.kimchi.tools.phone.ImageGenerateTool
import com.dalvodex.kimchi.tools.phone.PhoneMoreTool
import com.dalvodex.kimchi.tools.phone.PhoneStatusTool
import com.dalvodex.kimchi.tools.phone.PhotoEditTool
import com.dalvodex.kimchi.tools.phone.PhotoLookTool
import com.dalvodex.kimchi.tools.phone.SettingsOpenTool
import com.dalvodex.kimchi.tools.phone.VideoEditTool
import com.dalvodex.kimchi.tools.phone.VideoHighlightTool
import com.dalvodex.kimchi.tools.photo.PhotoRecordTool
import com.dalvodex.kimchi.tools.photo.ReceiptListTool
import com.dalvodex.kimchi.tools.place.WeatherTool
import com.dalvodex.kimchi.tools.place.WhereAmITool
import com.dalvodex.kimchi.tools.price.PriceWatchListTool
import com.dalvodex.kimchi.tools.price.PriceWatchTool
import com.dalvodex.kimchi.tools.realestate.RealEstateTool
import com.dalvodex.kimchi.tools.report.MakeReportTool
import com.dalvodex.kimchi.tools.report.ReportGetTool
import com.dalvodex.kimchi.tools.report.ReportSavedTool
import com.dalvodex.kimchi.tools.reserve.ReserveByTextTool
import com.dalvodex.kimchi.tools.routine.RoutineDeleteTool
import com.dalvodex.kimchi.tools.routine.RoutineListTool
import com.dalvodex.kimchi.tools.routine.RoutineRunTool
import com.dalvodex.kimchi.tools.routine.RoutineSaveTool
import com.dalvodex.kimchi.tools.schedule.ScheduleCancelTool
import com.dalvodex.kimchi.tools.schedule.ScheduleListTool
import com.dalvodex.kimchi.tools.schedule.ScheduleTaskTool
import com.dalvodex.kimchi.tools.school.SchoolInfoTool
import com.dalvodex.kimchi.tools.shop.SearchAllMallsTool
import com.dalvodex.kimchi.tools.shop.SimilarClothesTool
import com.dalvodex.kimchi.tools.shopping.ShopProfileTool
import com.dalvodex.kimchi.tools.sms.SmsBulkTool
import com.dalvodex.kimchi.tools.sms.SmsLaterTool
import com.dalvodex.kimchi.tools.sms.SmsReadTool
import com.dalvodex.kimchi.tools.spam.NumberCheckTool
import com.dalvodex.kimchi.tools.style.StyleLearnTool
import com.dalvodex.kimchi.tools.tasks.TaskAddTool
import com.dalvodex.kimchi.tools.tasks.TaskDoneTool
import com.dalvodex.kimchi.tools.tasks.TaskListTool
import com.dalvodex.kimchi.tools.taste.TasteGetTool
import com.dalvodex.kimchi.tools.taste.TasteNoteTool
import com.dalvodex.kimchi.tools.tax.HometaxTool
import com.dalvodex.kimchi.tools.train.TrainOpenTool
import com.dalvodex.kimchi.tools.transit.RouteFindTool
import com.dalvodex.kimchi.tools.transit.TransitTool
import com.dalvodex.kimchi.tools.trash.TrashDayTool
import com.dalvodex.kimchi.tools.web.WebReadTool
import com.dalvodex.kimchi.tools.web.WebSearchTool
import com.dalvodex.kimchi.tools.youtube.MyVideoDownloadTool
import com.dalvodex.kimchi.tools.youtube.VideoDownloadTool
import com.dalvodex.kimchi.tools.youtube.YoutubeTranscriptTool
import com.dalvodex.kimchi.tools.youtube.YoutubeVideosTool

import org.json.JSONArray
import org.json.JSONObject

object ToolRegistry {
    /**
     * The order of this list is the order tools appear in every schema and in `getNames`, because
     * the filters below keep list order.
     */
    val all: List<AgentTool> = listOf(
        AskUserHelpTool(),
        ShowInfoTool(), CompareSellersTool(), ParcelTrackTool(), MapPlacesTool(),
        ShowPlacesTool(), ShowMapTool(), DaangnSearchTool(), DeliveryOrdersTool(),
        ShowDeliveriesTool(), ShopProfileTool(), ReserveByTextTool(), MemoryListTool(),
        MemorySaveTool(), TasteGetTool(), TasteNoteTool(), TaskListTool(), TaskAddTool(),
        TaskDoneTool(), WebSearchTool(), WebReadTool(), CalendarListTool(), LunarTool(),
        PhoneMoreTool(), WeatherTool(),
        WhereAmITool(), FilesListTool(), FilePickTool(), FileOpenTool(), SettingsOpenTool(), AlarmTool(),
        FlashlightTool(), PhoneStatusTool(), AppOpenTool(), ClipboardTool(), CameraTool(),
        PhotoLookTool(), PhotoRecordTool(), ReceiptListTool(), RoutineSaveTool(),
        RoutineListTool(), RoutineRunTool(), RoutineDeleteTool(),
        PhotoEditTool(), VideoEditTool(), VideoHighlightTool(),
        ContactsListTool(), SmsBulkTool(), ContactsSearchTool(), SmsReadTool(),
        BrowserOpenTool(), SiteConnectTool(), KSkillTool(), AskChoicesTool(), BrowserReadTool(), BrowserClickTool(),
        BrowserTypeTool(), BrowserProductsTool(), SearchAllMallsTool(), SimilarClothesTool(), ReportGetTool(),
        ShowProductsTool(),
        ShowLinksTool(), ShowMailsTool(), ScheduleTaskTool(),
        YoutubeVideosTool(), MyVideoDownloadTool(), VideoDownloadTool(), ShowVideosTool(), YoutubeTranscriptTool(), ShowReviewsTool(),
        PriceWatchTool(), PriceWatchListTool(), GoalAddTool(), GoalListTool(), GoalNoteTool(),
        ScheduleListTool(), ScheduleCancelTool(), SmsLaterTool(),
        MessengerReadTool(), ImageGenerateTool(), AiCallResultTool(), AiCallNowTool(), AnswerModeTool(), StyleLearnTool(),
        FriendTool(), SkillTool(), MeetTool(), FamilyTool(),
        BrowserScrollTool(), BrowserBackTool(), ProposeActionTool(),
        ContentListTool(), ContentReadTool(), ShowDraftTool(), EditorFieldsTool(), EditorInsertTool(), AttachPhotosTool(),
        NaverEditorWriteTool(), NotionReadTool(), NotionAppendTool(), MakeReportTool(), ReportSavedTool(), NotionTipsTool(),
        GifticonTool(), SpendingTool(), KakaoReadTool(),
        TransitTool(), RouteFindTool(), BriefingTool(), NumberCheckTool(),
        SchoolInfoTool(), MedicalFindTool(), EventLedgerTool(),
        BillsSubsTool(), TrashDayTool(), ForeignLifeTool(), RealEstateTool(),
        TrainOpenTool(), MovieTimesTool(), MovieBookTool(), MovieInfoTool(), OttWhereTool(), MovieRecoTool(), BusBookTool(), Gov24Tool(), HometaxTool(), DataLookupTool(),
        IdolInfoTool(),
    )

    // 스토어 빌드 차단 도구 — 등록/스키마/라벨에서 완전 제외.
    val STORE_OFF = setOf("video_download")
    /**
     * Tools named in `STORE_OFF` are dropped here, so `schema`, `getNames`, `label` and `run0` all
     * treat them as unknown; calling `video_download` yields the unknown-tool text.
     */
    private val active = all.filter { it.name !in STORE_OFF }
    /**
     * `associateBy` keeps the last tool if two share a name. This map is built from `active`
     * without the language filter, so a language-excluded tool is left out of schemas but can
     * still be run by name.
     */
    private val byName = active.associateBy { it.name }

    // 한국어면 foreign_life, 아니면 한국어 전용 event_ledger를 스키마에서 뺀다.
    val LANG_OFF_KO = "foreign_life"
    val LANG_OFF_FOREIGN = "event_ledger"

    /**
     * Drops exactly one tool depending on `ToolText.isKo()`. In Korean, `foreign_life` is dropped
     * and `event_ledger` kept; in any other language, `event_ledger` is dropped. The result is
     * read on every schema call, so it follows the current language rather than the language at
     * startup.
     */
    private fun langOk(t: AgentTool) =
        t.name != (if (ToolText.isKo()) LANG_OFF_KO else LANG_OFF_FOREIGN)

    /** 전체 스키마. */
    fun schema(): JSONArray =
        JSONArray().also { a -> active.filter(::langOk).forEach { a.put(it.schema()) } }

    /**
     * 선별 스키마. pick=null이면 전체.
     * 선별 시 끝에 ToolRouter의 추가 도구 스키마를 붙인다.
     */
    fun schema(pick: Set<String>?): JSONArray =
        if (pick == null) schema() else JSONArray().also { a ->
            active.filter { it.name in pick && langOk(it) }.forEach { a.put(it.schema()) }
            // The router's extra schema is appended only when a pick set is given, and always
            // last. Picked tools keep registry order, not pick order. Picked names that are
            // inactive or language-excluded are skipped silently, and an empty pick still returns
            // this one entry.
            a.put(ToolRouter.moreSchema())
        }

    /**
     * Lists every active name, including the language-excluded tool, because it reads `active`
     * directly.
     */
    fun getNames(): List<String> = active.map { it.name }

    /**
     * Falls back to the raw name when the tool is unknown, so callers always get a non-null
     * string.
     */
    fun label(name: String, a: JSONObject): String = byName[name]?.label(a) ?: name

    /**
     * Calls to these tool names are passed to `Recorder.capture` in `run0`, together with their
     * label.
     */
    private val RECORD = setOf(
        "browser_open", "browser_click", "browser_type", "browser_scroll", "browser_back",
        "browser_products", "compare_sellers", "delivery_orders", "youtube_videos", "ask_user_help",
    )

    // 이 도구들은 권한만 있으면 requirePhone 확인 없이 실행한다.
    private val independentTools = setOf(
        "web_search", "web_read", "weather", "phone_status", "ask_choices", "show_info",
        "show_links", "show_draft", "show_mails", "show_reviews", "show_videos",
        "show_deliveries", "contacts_list", "contacts_search", "sms_read", "files_list",
        "memory_list", "taste_get", "calendar_list", "task_list", "receipt_list",
        "routine_list", "schedule_list", "goal_list", "price_watch_list", "lunar_to_solar",
    )

    /**
     * Entry point for a tool call from the agent. The return value is the text handed back, which
     * may be a guard's block message instead of the tool's output.
     */
    fun run(env: ToolEnv, name: String, a: JSONObject): String {
        // Bound before anything else so that language checks and tool texts read the current
        // context.
        ToolText.bind(env.ctx)
        // true면 requirePhone 확인을 건너뛸 수 있는 호출
        val escalate = name in independentTools ||
            (name == "search_all_malls" && !a.optBoolean("purchase")) ||
            (name == "make_report" && !a.optBoolean("save_notion"))
        // 첨부 사진만 보는 photo_look은 권한이 필요 없음
        val perm = Perms.forTool(env.ctx, name)
            ?.takeIf { name != "photo_look" || a.optString("source", "attached").ifBlank { "attached" } != "attached" }
        // `requirePhone` is skipped only when the call is listed as independent and its permission
        // is either not needed or already held. For example, `weather` with its permission granted
        // skips it. `search_all_malls` with `purchase=true` always triggers it. An independent
        // tool whose permission is missing triggers it too.
        if (!escalate || (perm != null && !Perms.has(env.ctx, perm.first))) {
            CommandSession.requirePhone()
        }
        // A non-null result from `Guard.before` blocks the call. The tool never runs and
        // `Guard.after` is not applied to the block message.
        Guard.before(env.guard, name, a)?.let {
            Log.i("KB", "guard block $name")
            return it
        }
        // Without a `MainActivity` (for example, when the context is some other Android context),
        // the tool runs with no preview. Otherwise it runs inside `Browser.withPreview`, with the
        // activity's preview callback. Both paths pass the output through `Guard.after`.
        val activity = env.ctx as? MainActivity
            ?: return Guard.after(env.guard, name, a, run0(env, name, a))
        return Guard.after(env.guard, name, a,
            Browser.withPreview(activity::showToolPreview) { run0(env, name, a) })
    }

    internal fun run0(env: ToolEnv, name: String, a: JSONObject): String {
        // Same filter as in `run`. `photo_look` whose `source` is missing, blank or `"attached"`
        // gets no permission, so both checks below are skipped. Any other source, such as
        // `"gallery"`, keeps the permission lookup.
        val perm = Perms.forTool(env.ctx, name)
            ?.takeIf { name != "photo_look" || a.optString("source", "attached").ifBlank { "attached" } != "attached" }
        val err: String? = when {
            // The SMS check comes first. When the permission set includes `READ_SMS` but
            // `Sms.allowed` fails, the assistant-setup prompt is triggered through `assistAsker`
            // (when one is set). The tool is not run, and the returned text asks the user to set
            // the app as the default assistant and retry.
            perm != null && perm.first.contains(Manifest.permission.READ_SMS)
                && !Sms.allowed(env.ctx) -> {
                Perms.assistAsker?.invoke()
                "문자 기능은 김치닷을 이 폰의 기본 디지털 어시스턴트 앱으로 지정해야 쓸 수 있음. 지정 안내 창을 띄웠음. 사용자에게 지정한 뒤 다시 부탁해 달라고 짧게 알릴 것"
            }
            // The permission request runs only off the main looper. On the main thread this branch
            // is never taken, and the tool runs without `Perms.ensure` being called. `perm.second`
            // is the permission name shown in the refusal text.
            perm != null && Looper.myLooper() != Looper.getMainLooper()
                && !Perms.ensure(env.ctx, perm.first, perm.second) ->
                "권한이 없어 못 함: ${perm.second} 권한을 허용해야 함(설정 → 애플리케이션 → 김치 → 권한). 사용자에게 짧게 알릴 것"
            else -> null
        }
        // An error text wins over running the tool. A name missing from `byName` gives the fixed
        // unknown-tool string, so this never returns null.
        val out = err
            ?: byName[name]?.run(env, a)
            ?: "모르는 도구"
        // site_connect의 read는 인자·결과 없이 도구 이름만 로그에 남긴다.
        if (name == "site_connect" && a.optString("action") == "read") {
            // A `read` action on `site_connect` logs only the tool name; its arguments and output
            // never reach the log.
            Log.i("KB", "tool $name")
        } else {
            // Arguments are cut to 120 characters and output to 300, with newlines turned into ` |
            // ` so each call stays on one log line.
            Log.i("KB", "tool $name ${a.toString().take(120)} => ${out.take(300).replace("\n", " | ")}")
        }
        // 이 도구들의 동작은 Recorder로 기록
        if (name in RECORD) {
            // Any failure while recording is swallowed, so recording never changes the returned
            // output. The label comes from the tool itself, or falls back to the name.
            try { Recorder.capture(env.ctx, label(name, a)) } catch (_: Throwable) {}
        }
        return out
    }
}
