/*
 * Wraps five Google Workspace services as enum constants. They read short text summaries, list
 * Drive files, create Google Docs and append text to them over the REST APIs using OkHttp. Each
 * public operation runs through authorized, which uses a caller-supplied token or gets one from
 * the Play services authorization client, and readWithRefresh, which retries once with a fresh
 * token after an HTTP 401. Requests go through get or execute, which attach the bearer token and
 * parse the response as a JSONObject. A per-service linked flag in shared preferences gates read
 * and is cleared whenever authorization ends without a result.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.net.Uri
import androidx.annotation.StringRes
import androidx.annotation.VisibleForTesting
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** A Google Workspace service readable over the Workspace APIs. */
enum class GoogleWorkspace(val label: String, val scope: String) {
    CALENDAR("Google Calendar", "https://www.googleapis.com/auth/calendar.events.readonly"),
    GMAIL("Gmail", "https://www.googleapis.com/auth/gmail.readonly"),
    DRIVE("Google Drive", "https://www.googleapis.com/auth/drive.metadata.readonly"),
    DOCS("Google Docs", "https://www.googleapis.com/auth/drive.file"),
    TASKS("Google Tasks", "https://www.googleapis.com/auth/tasks.readonly");

    /**
     * DOCS needs the Drive metadata scope as well as its own, because its file listing goes
     * through the Drive files endpoint in listFiles.
     */
    private val scopes: List<String> get() = if (this == DOCS) listOf(scope, DRIVE.scope) else listOf(scope)

    /**
     * True only when every required scope is granted, so for DOCS both drive.file and
     * drive.metadata.readonly must be present.
     */
    fun hasScopes(granted: List<String>): Boolean = granted.containsAll(scopes)

    fun request(): AuthorizationRequest =
        AuthorizationRequest.builder().setRequestedScopes(scopes.map(::Scope)).build()

    /**
     * The flag is keyed by the constant's name in the private "workspace_connections" file and
     * defaults to false for a service never linked.
     */
    fun linked(ctx: Context): Boolean =
        ctx.getSharedPreferences("workspace_connections", Context.MODE_PRIVATE).getBoolean(name, false)

    fun setLinked(ctx: Context, value: Boolean) {
        ctx.getSharedPreferences("workspace_connections", Context.MODE_PRIVATE)
            .edit().putBoolean(name, value).apply()
    }

    /** Fetch a quick read-only snapshot — only when the service has been linked. */
    fun read(ctx: Context, query: String = "", days: Int = 7, grantedToken: String? = null): String {
        // An unlinked service gets the same "connect first" message as a failed authorization
        // below, so callers cannot tell the two apart.
        if (!linked(ctx)) return ctx.getString(R.string.workspace_connect_first, label)
        val rows = authorized(ctx, grantedToken) { token ->
            fetchRows(query, days) { path, params -> get(ctx, token, path, params) }
        } ?: return ctx.getString(R.string.workspace_connect_first, label)
        // An empty row list or all-blank rows join to a blank string, which becomes the
        // workspace_empty message.
        return rows.joinToString("\n").ifBlank { ctx.getString(R.string.workspace_empty) }
    }

    /** Run [work] with a user-granted token, reauthorizing once if the service refuses the token. */
    private fun <T> authorized(ctx: Context, grantedToken: String?, work: (String) -> T?): T? {
        val authorizationClient = Identity.getAuthorizationClient(ctx)
        fun obtain(): String? {
            // Tasks.await blocks the calling thread for up to 30 seconds, so this must run off the
            // main thread.
            val result = Tasks.await(authorizationClient.authorize(request()), 30, TimeUnit.SECONDS)
            // A pending resolution means the user still has to consent, so no token is returned
            // and the caller sees null.
            val token = result.accessToken?.takeIf { !it.isNullOrBlank() && !result.hasResolution() }
            // A token is dropped when consent covered only some of the required scopes, such as
            // DOCS without the Drive scope.
            return token?.takeIf { result.grantedScopes.containsAll(scopes) }
        }
        // Clears the token from the authorization client's cache, so the next obtain cannot hand
        // back the same rejected token.
        fun unauthorize(token: String) {
            Tasks.await(
                authorizationClient.clearToken(ClearTokenRequest.builder().setToken(token).build()),
                15,
                TimeUnit.SECONDS,
            )
        }
        // A null result unlinks the service, so read shows "connect first" until it is linked
        // again. This happens when no token can be obtained or when the token is refused twice.
        return readWithRefresh(grantedToken, ::obtain, ::unauthorize, work).also { result ->
            if (result == null) setLinked(ctx, false)
        }
    }

    /** Fetch one JSON object from a Workspace API endpoint using a user-consented bearer token. */
    private fun get(ctx: Context, token: String, path: String, params: Map<String, String>): JSONObject {
        // The path must be an absolute URL, because toHttpUrl throws IllegalArgumentException
        // otherwise. Query values are percent-encoded by the builder.
        val url = path.toHttpUrl().newBuilder().apply {
            params.forEach { (name, value) -> addQueryParameter(name, value) }
        }.build()
        return execute(ctx, token, Request.Builder().url(url))
    }

    private fun execute(ctx: Context, token: String, request: Request.Builder): JSONObject {
        val httpRequest = request.header("Authorization", "Bearer $token").build()
        // POSTs use a client that does not retry on connection failure, so OkHttp never silently
        // resends a create or append that may already have run.
        val call = if (httpRequest.method == "POST") createHttp else http
        call.newCall(httpRequest).execute().use { r ->
            if (r.code == 401) throw ExpiredToken()
            if (!r.isSuccessful) throw IllegalStateException(ctx.getString(R.string.workspace_api_error, label, r.code))
            return JSONObject(r.body?.string().orEmpty())
        }
    }

    /**
     * authorized and editable come from Drive's isAppAuthorized and capabilities.canEdit, and
     * appendParagraph requires both.
     */
    data class DriveFile(
        val name: String,
        val modified: String,
        val link: String,
        val id: String,
        val authorized: Boolean,
        val editable: Boolean,
    )

    /**
     * labelId is a string resource for showing each view's name.
     */
    enum class FileView(@StringRes val labelId: Int) {
        RECENT(R.string.workspace_recent),
        STARRED(R.string.workspace_starred),
        SHARED(R.string.workspace_shared),
    }

    /** Browseable files of a linked service, filtered by [view]. */
    fun files(ctx: Context, query: String, grantedToken: String?, view: FileView): List<DriveFile>? =
        authorized(ctx, grantedToken) { token -> listFiles(query, view) { path, params -> get(ctx, token, path, params) } }

    internal fun listFiles(
        query: String,
        view: FileView = FileView.RECENT,
        get: (String, Map<String, String>) -> JSONObject,
    ): List<DriveFile> {
        // Conditions are joined with " and ". For example, DOCS, STARRED and the query "Plan" give
        // "trashed = false and starred = true and mimeType = '…document' and name contains
        // 'Plan'".
        val conditions = mutableListOf("trashed = false")
        when (view) {
            FileView.RECENT -> Unit
            FileView.STARRED -> conditions += "starred = true"
            FileView.SHARED -> conditions += "sharedWithMe"
        }
        if (this == DOCS) conditions += "mimeType = 'application/vnd.google-apps.document'"
        // The query is escaped so that a quote in the user's text cannot end the Drive string
        // literal early.
        if (query.isNotBlank()) conditions += "name contains '${escapeDriveQuery(query)}'"
        // getJSONArray throws JSONException if the response has no "files" array. Results are
        // capped at 15 and ordered newest-modified first.
        val files = get(
            DRIVE_FILES_URL,
            mapOf(
                "q" to conditions.joinToString(" and "),
                "orderBy" to "modifiedTime desc",
                "pageSize" to "15",
                "fields" to "files(id,name,modifiedTime,webViewLink,isAppAuthorized,capabilities/canEdit)",
            ),
        ).getJSONArray("files")
        return (0 until files.length()).map {
            val file = files.getJSONObject(it)
            // optString turns missing fields into empty strings, and a missing capabilities object
            // counts as not editable.
            DriveFile(
                file.optString("name"),
                file.optString("modifiedTime"),
                file.optString("webViewLink"),
                file.optString("id"),
                file.optBoolean("isAppAuthorized"),
                file.optJSONObject("capabilities")?.optBoolean("canEdit") == true,
            )
        }
    }

    /** Create a Google Doc with the user's consented Drive-file scope; returns its browser URL. */
    fun createDocument(ctx: Context, title: String): String? {
        // Throws IllegalArgumentException for any constant but DOCS or for a blank title.
        require(this == DOCS && title.isNotBlank())
        // Passing null forces a token from the authorization client, because no caller token is
        // accepted here.
        return authorized(ctx, grantedToken = null) { token ->
            val document = execute(
                ctx,
                token,
                Request.Builder()
                    .url("https://docs.googleapis.com/v1/documents")
                    .post(JSONObject().put("title", title).toString().toRequestBody(JSON)),
            ).getString("documentId")
            "https://docs.google.com/document/d/${Uri.encode(document)}/edit"
        }
    }

    /** Append exact text into a Google Doc already shared with, and granted to, this app. */
    fun appendParagraph(ctx: Context, file: DriveFile, text: String): Boolean {
        // Only files granted to the app and editable by the user can be written, and each
        // precondition failure throws IllegalArgumentException.
        require(this == DOCS && file.authorized && file.editable && file.id.isNotBlank() && text.isNotBlank())
        val url = DOCS_URL.toHttpUrl().newBuilder().addPathSegment("${file.id}:batchUpdate").build()
        // An empty endOfSegmentLocation inserts at the end of the document body. The trailing
        // newline makes each appended text its own paragraph.
        val body = JSONObject()
            .put(
                "requests",
                JSONArray().put(
                    JSONObject().put(
                        "insertText",
                        JSONObject().put("endOfSegmentLocation", JSONObject()).put("text", "$text\n"),
                    ),
                ),
            )
        // Success means the batch update returned exactly one reply, and "== true" turns an
        // authorization failure's null into false.
        return authorized(ctx, grantedToken = null) { token ->
            execute(ctx, token, Request.Builder().url(url).post(body.toString().toRequestBody(JSON)))
                .optJSONArray("replies")?.length() == 1
        } == true
    }

    @VisibleForTesting
    internal fun <T> readWithRefresh(
        grantedToken: String?,
        obtain: () -> String?,
        discard: (String) -> Unit,
        fetch: (String) -> T?,
    ): T? {
        // A caller-supplied token is tried first without asking the authorization client. If there
        // is none and obtain fails, the result is null.
        val first = grantedToken ?: obtain() ?: return null
        return try {
            // Only ExpiredToken is caught. Other exceptions, and a null returned by fetch, go
            // straight back to the caller without a retry.
            fetch(first)
        } catch (expired: ExpiredToken) {
            // The refused token is discarded before the retry, so obtain can return a new one. For
            // example, a refused granted token leads to a second fetch with a freshly obtained
            // token.
            discard(first)
            val second = obtain() ?: return null
            try {
                fetch(second)
            } catch (expiredAgain: ExpiredToken) {
                // A second refusal discards that token too and gives up with null, so there is at
                // most one retry.
                discard(second)
                null
            }
        }
    }

    /** Read only the provider fields Kimchi needs, in that service's bounded response format. */
    internal fun fetchRows(
        query: String,
        days: Int,
        get: (String, Map<String, String>) -> JSONObject,
    ): List<String> = when (this) {
        // Events from now up to the given number of days ahead. days is clamped to 1..90, so 0
        // becomes 1 and 365 becomes 90.
        CALENDAR -> {
            val now = Instant.now()
            // singleEvents expands recurring events, which the Calendar API requires before it
            // will order by startTime.
            val params = mutableMapOf(
                "timeMin" to now.toString(),
                "timeMax" to now.plus(days.coerceIn(1, 90).toLong(), ChronoUnit.DAYS).toString(),
                "singleEvents" to "true",
                "orderBy" to "startTime",
                "maxResults" to "15",
            )
            if (query.isNotBlank()) params["q"] = query
            val items = get("https://www.googleapis.com/calendar/v3/calendars/primary/events", params)
                .getJSONArray("items")
            (0 until items.length()).map {
                val item = items.getJSONObject(it)
                // Timed events carry dateTime and all-day events only date, so the code falls back
                // to date.
                val start = item.optJSONObject("start")?.let { times ->
                    times.optString("dateTime").ifBlank { times.optString("date") }
                }.orEmpty()
                "$start  ${item.optString("summary")}"
            }
        }
        GMAIL -> {
            val params = mutableMapOf("maxResults" to "5")
            // Without a query the listing is limited to the inbox. With a query, Gmail's own
            // search applies and inbox mail is not forced.
            if (query.isNotBlank()) params["q"] = query else params["labelIds"] = "INBOX"
            // A search with no matches has no "messages" field, so optJSONArray yields null and
            // zero rows.
            val messages = get("https://gmail.googleapis.com/gmail/v1/users/me/messages", params)
                .optJSONArray("messages")
            (0 until (messages?.length() ?: 0)).map { index ->
                val message = messages!!.getJSONObject(index)
                // Each listed message needs one more request for its headers, so up to six calls
                // in all.
                val headers = get(
                    "https://gmail.googleapis.com/gmail/v1/users/me/messages/${message.getString("id")}",
                    mapOf("format" to "metadata", "fields" to "payload/headers"),
                ).optJSONObject("payload")?.optJSONArray("headers")
                val values = (0 until (headers?.length() ?: 0)).associate {
                    val header = headers!!.getJSONObject(it)
                    // Header names are lowercased so "Date" and "date" both match. A repeated
                    // header keeps its last value.
                    header.optString("name").lowercase() to header.optString("value")
                }
                // Missing headers are skipped rather than shown as empty.
                listOfNotNull(values["date"], values["from"], values["subject"]).joinToString(" · ")
            }
        }
        // Uses the RECENT view, and blank name, date or link parts are dropped from each row.
        DRIVE, DOCS -> listFiles(query, get = get).map {
            listOf(it.name, it.modified, it.link).filter { value -> value.isNotBlank() }.joinToString(" · ")
        }
        TASKS -> {
            // The query is not sent to the Tasks API. Up to 100 open tasks are fetched and
            // filtered here.
            val items = get(
                "https://tasks.googleapis.com/tasks/v1/lists/@default/tasks",
                mapOf("showCompleted" to "false", "maxResults" to "100", "fields" to "items(title,due)"),
            ).optJSONArray("items")
            (0 until (items?.length() ?: 0)).map { items!!.getJSONObject(it) }
                .filter { it.optString("title").contains(query, ignoreCase = true) }
                .take(15)
                .map { task -> listOf(task.optString("title"), task.optString("due").take(10)).filter(String::isNotBlank).joinToString(" · ") }
        }
    }

    /**
     * Signals an HTTP 401 from execute so that readWithRefresh can tell token expiry from other
     * failures.
     */
    class ExpiredToken : Exception()

    companion object {
        /**
         * Shared by every constant, with a 15-second limit on each whole call.
         */
        private val http = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
        /**
         * Derived with newBuilder, so it shares the timeout and connection pool and differs only
         * in not retrying.
         */
        private val createHttp = http.newBuilder().retryOnConnectionFailure(false).build()
        private val JSON = "application/json".toMediaType()
        private const val DRIVE_FILES_URL = "https://www.googleapis.com/drive/v3/files"
        private const val DOCS_URL = "https://docs.googleapis.com/v1/documents/"

        /**
         * Backslashes are doubled before quotes are escaped. Otherwise the backslash added before
         * a quote would itself be doubled. For example, O'Brien becomes O\'Brien.
         */
        internal fun escapeDriveQuery(query: String) = query.replace("\\", "\\\\").replace("'", "\\'")

        /**
         * Input is trimmed, lowercased and stripped of spaces, so "Google Calendar" matches
         * "googlecalendar". Unlisted names return null.
         */
        fun named(text: String): GoogleWorkspace? = when (text.trim().lowercase().replace(" ", "")) {
            "googlecalendar", "google_calendar", "구글캘린더", "구글칼렌더" -> CALENDAR
            "gmail", "지메일" -> GMAIL
            "drive", "googledrive", "google_drive", "구글드라이브" -> DRIVE
            "docs", "googledocs", "google_docs", "구글독스", "구글닥스", "구글문서" -> DOCS
            "googletasks", "google_tasks", "구글할일", "구글태스크" -> TASKS
            else -> null
        }
    }
}
