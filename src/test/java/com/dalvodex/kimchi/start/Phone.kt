package com.dalvodex.kimchi.start

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.CalendarContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone as Phones
import android.provider.MediaStore
import android.provider.Telephony
import android.service.quicksettings.TileService
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.dalvodex.kimchi.phone.Attachments
import com.dalvodex.kimchi.phone.PhoneHub
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.barcode.internal.BarcodeRegistrar
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.google.mlkit.vision.text.internal.TextRegistrar
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The phone around the app in ./start (the host's part; the app is not changed for it). [setUp] gives
 * the device, before the launch: a location (`--location=LAT,LON`, default central Seoul) on the GPS,
 * network and fused providers; unmetered Wi-Fi; a speech recognizer; a back camera with a flash; a media
 * store, an SMS store, a contacts store, a calendar store and a call log.
 * The steps Start hands on ([step]) play the phone's own inputs and its home screen:
 *   speak:TEXT          the speech recognizer that is listening hears TEXT
 *   pick:FILE[,FILE]    the open system picker (or camera) returns these files, put in the media store
 *                       first; `pick:` with no file cancels it
 *   qr:TEXT             a QR code of TEXT is before the camera from now on
 *   mic:FILE            the microphone hears that audio file from now on (a recording holds its bytes);
 *                       `mic:` alone: silence
 *   widget:CLASS        the launcher adds (or updates) that home-screen widget; its views are printed
 *   widget-tap:VIEW_ID  a tap on that view of the last widget (its click intent is sent)
 *   tile:CLASS          a tap on that quick-settings tile
 *   contact:NAME:NUMBER a contact NAME with that phone number is in the contacts store
 *   event:TITLE:yyyy-MM-dd HH:mm[:MINUTES]  the calendar app puts that event (60 minutes) in the calendar
 *   call:NUMBER:missed|incoming|outgoing[:SECONDS]  a call that just happened is in the call log
 *   move:LAT,LON        the phone is there now: its location providers report the fix, and Play services'
 *                       geofencing ([PhoneGeofencing]) tells the app of the fences it entered or left
 * The shadows of Shadows.kt (geocoder, tile, camera preview, QR reader, geofencing) and MediaShadows.kt
 * (microphone, media lengths, video player, export, another app's player) are named in this package's
 * robolectric.properties.
 */
object Phone {
    var location = "37.5665,126.9780"
    /** What the camera sees: a QR code of this text, or nothing. */
    @Volatile var seen: String? = null
    /** What the microphone hears: this audio file, or nothing. */
    @Volatile var mic: File? = null
    private var widget: View? = null
    private val app: Context get() = RuntimeEnvironment.getApplication()

    fun setUp() {
        val (lat, lon) = location.split(",").map { it.trim().toDouble() }
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(true)
        for (p in PROVIDERS) {
            lm.setProviderEnabled(p, true)
            lm.setLastKnownLocation(p, fix(p, lat, lon))
        }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { c ->
            shadowOf(c).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            for (k in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) shadowOf(c).addCapability(k)
        })
        val speech = ComponentName("com.android.speech", "com.android.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(speech)
        shadowOf(app.packageManager).addIntentFilterForService(speech, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
        Robolectric.buildContentProvider(Media::class.java).create(MediaStore.AUTHORITY)
        Robolectric.buildContentProvider(Texts::class.java).create(Telephony.Sms.CONTENT_URI.authority)
        Robolectric.buildContentProvider(Contacts::class.java).create(ContactsContract.AUTHORITY)
        Robolectric.buildContentProvider(Calendar::class.java).create(CalendarContract.AUTHORITY)
        Robolectric.buildContentProvider(Calls::class.java).create(CallLog.AUTHORITY)
        // What ML Kit's MlKitInitProvider does on a phone before the first activity, with the registrars its
        // libraries' manifests name (Robolectric starts no provider of a library's manifest).
        MlKitContext.initializeIfNeeded(app, listOf(CommonComponentRegistrar(), VisionCommonRegistrar(), BarcodeRegistrar(), TextRegistrar()))
    }

    /** False for a step that is not the phone's. */
    fun step(word: String, rest: String, current: Activity?): Boolean {
        when (word) {
            "speak" -> {
                val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: error("no speech recognizer was started"))
                rec.triggerOnEndOfSpeech()
                rec.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(rest)) })
            }
            "pick" -> pick(rest.split(",").filter { it.isNotBlank() }, current)
            "qr" -> seen = rest
            "mic" -> mic = rest.takeIf { it.isNotBlank() }?.let(::here)?.also { check(it.isFile) { "no file $it" } }
            "widget" -> showWidget(rest)
            "widget-tap" -> (views(widget).firstOrNull { it.id != View.NO_ID && app.resources.getResourceEntryName(it.id) == rest }
                ?: error("no widget view $rest")).performClick()
            "tile" -> @Suppress("UNCHECKED_CAST") Robolectric.buildService(cls(rest) as Class<out TileService>).create().get()
                .run { onStartListening(); onClick(); onStopListening() }
            "contact" -> app.contentResolver.insert(Phones.CONTENT_URI, ContentValues().apply {
                put(Phones.DISPLAY_NAME, rest.substringBefore(":")); put(Phones.NUMBER, rest.substringAfter(":", ""))
            })
            "event" -> event(rest.substringBefore(":"), rest.substringAfter(":", ""))
            "call" -> rest.split(":").let { call(it[0], it.getOrElse(1) { "incoming" }, it.getOrNull(2)?.toLong() ?: 0) }
            "move" -> move(rest)
            else -> return false
        }
        return true
    }

    private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)

    /** A fix of provider [p] at lat, lon, taken now. */
    private fun fix(p: String, lat: Double, lon: Double) = Location(p).apply {
        latitude = lat; longitude = lon; accuracy = 20f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** The phone is at LAT,LON now: each location provider reports the fix, and Play services' geofencing sees it. */
    private fun move(to: String) {
        location = to
        val (lat, lon) = to.split(",").map { it.trim().toDouble() }
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        for (p in PROVIDERS) lm.simulateLocation(fix(p, lat, lon))
        PhoneGeofencing.Fences.moved(fix(LocationManager.FUSED_PROVIDER, lat, lon))
    }

    /** As the calendar app adds an event: TITLE from "yyyy-MM-dd HH:mm", MINUTES long (60), in the phone's time zone. */
    private fun event(title: String, at: String) {
        val (day, min, len) = (at.split(":") + "60").let { Triple(it[0], it[1], it[2]) }
        val start = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).parse("$day:$min")!!.time
        app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, Calendar.PRIMARY); put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, start); put(CalendarContract.Events.DTEND, start + len.toLong() * 60_000)
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        })
    }

    /** As the phone app logs a call that just happened (SECONDS long), with the name the contacts store has for NUMBER. */
    private fun call(number: String, kind: String, secs: Long) {
        val type = mapOf("missed" to CallLog.Calls.MISSED_TYPE, "incoming" to CallLog.Calls.INCOMING_TYPE,
            "outgoing" to CallLog.Calls.OUTGOING_TYPE)[kind] ?: error("call kind: $kind")
        val name = app.contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
            arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.CACHED_NAME, name); put(CallLog.Calls.TYPE, type)
            put(CallLog.Calls.DATE, System.currentTimeMillis() - secs * 1000); put(CallLog.Calls.DURATION, secs)
        })
    }

    private val PICKERS = setOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_PICK,
        Intent.ACTION_CHOOSER, MediaStore.ACTION_PICK_IMAGES, MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE)

    /** Answers the newest picker or camera the app started for a result, as the system hands the result back. */
    private fun pick(names: List<String>, current: Activity?) {
        val a = current ?: error("no screen")
        val req = generateSequence { shadowOf(a).nextStartedActivityForResult }
            .firstOrNull { it.intent.action in PICKERS || it.intent.action.orEmpty().endsWith("PICK_IMAGES") }
            ?: error("no picker or camera is open")
        val files = names.map(::here)
        files.firstOrNull { !it.isFile }?.let { error("no file $it") }
        @Suppress("DEPRECATION") val out = req.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        var data: Intent? = null
        if (out != null) files.firstOrNull()?.let { f -> app.contentResolver.openOutputStream(out)!!.use { f.inputStream().copyTo(it) } }
        else if (files.isNotEmpty()) {
            val uris = files.map { Media.put(app, it) }
            data = Intent().setData(uris[0]).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        val code = if (files.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK
        check(listOf(a, PhoneHub.activity).filterIsInstance<ComponentActivity>().distinct()
            .any { it.activityResultRegistry.dispatchResult(req.requestCode, code, data) }) { "nobody waits for the picker" }
        println("picked: ${files.joinToString { it.name }.ifEmpty { "(cancelled)" }} -> ${data?.data ?: out ?: ""}")
    }

    /** The launcher adds the widget (its provider's initialLayout) or updates the one it has, as the system broadcasts it. */
    private fun showWidget(name: String) {
        @Suppress("UNCHECKED_CAST") val c = cls(name) as Class<out AppWidgetProvider>
        val m = AppWidgetManager.getInstance(app)
        val comp = ComponentName(app, c)
        val id = m.getAppWidgetIds(comp).firstOrNull()?.also {
            shadowOf(m).getAppWidgetProviderFor(it).onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(comp).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(it)))
        } ?: run {
            val info = app.packageManager.getReceiverInfo(comp, PackageManager.GET_META_DATA)
            val xml = app.resources.getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
            while (xml.next() != org.xmlpull.v1.XmlPullParser.START_TAG) continue
            shadowOf(m).createWidget(c, xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0))
        }
        widget = shadowOf(m).getViewFor(id)
        println("widget ${c.simpleName} #$id:")
        for (v in views(widget)) {
            val t = (v as? TextView)?.text?.toString().orEmpty()
            if (t.isNotBlank() || v.hasOnClickListeners())
                println((if (v.hasOnClickListeners()) "(${app.resources.getResourceEntryName(v.id)}) " else "") + t)
        }
    }

    /** The shown views under [v], in order. */
    private fun views(v: View?): List<View> = if (v == null || v.visibility != View.VISIBLE) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** A camera frame: [seen] as a QR code on white, or grey when nothing is before the camera. */
    fun frame(b: Bitmap) {
        b.eraseColor(if (seen == null) Color.GRAY else Color.WHITE)
        val text = seen ?: return
        val side = minOf(b.width, b.height) * 3 / 5
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        b.setPixels(IntArray(side * side) { if (m[it % side, it / side]) Color.BLACK else Color.WHITE },
            0, side, (b.width - side) / 2, (b.height - side) / 2, side, side)
    }

    /**
     * The phone's media store (MediaStore's provider, authority "media"), which Robolectric has not: one table
     * of files, seen through the collections images, video, audio, downloads and file by MIME type or folder;
     * each row's bytes are a file in the store's folder.
     */
    class Media : ContentProvider() {
        private lateinit var db: SQLiteDatabase
        private val dir by lazy { File(Environment.getExternalStorageDirectory(), "media-store").apply { mkdirs() } }

        companion object {
            /** Puts a file of the host in the store, as the camera or a download does, and gives its uri. */
            fun put(ctx: Context, f: File): Uri {
                val mime = URLConnection.getFileNameMap().getContentTypeFor(f.name) ?: Attachments.guessMime(f.name)
                val (coll, folder) = when (mime.substringBefore("/")) {
                    "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_PICTURES
                    "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MOVIES
                    "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MUSIC
                    else -> MediaStore.Files.getContentUri("external") to Environment.DIRECTORY_DOWNLOADS
                }
                val u = ctx.contentResolver.insert(coll, ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, f.name); put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "$folder/")
                })!!
                ctx.contentResolver.openOutputStream(u)!!.use { o -> f.inputStream().use { it.copyTo(o) } }
                ctx.contentResolver.update(u, ContentValues(), null, null)
                return u
            }
        }

        override fun onCreate(): Boolean {
            db = SQLiteDatabase.create(null)
            db.execSQL("CREATE TABLE files(_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, _size INTEGER DEFAULT 0, " +
                "date_added INTEGER, date_modified INTEGER, datetaken INTEGER, relative_path TEXT, bucket_display_name TEXT, " +
                "album TEXT, is_pending INTEGER DEFAULT 0, duration INTEGER, width INTEGER, height INTEGER, _data TEXT)")
            return true
        }

        /** The rows a uri names: content://media/external/<collection>[/media][/<id>]. */
        private fun where(uri: Uri, sel: String?, args: Array<out String>?): Pair<String, Array<String>> {
            val w = mutableListOf<String>()
            val a = mutableListOf<String>()
            when (uri.pathSegments.getOrNull(1)) {
                "images" -> w += "mime_type LIKE 'image/%'"
                "video" -> w += "mime_type LIKE 'video/%'"
                "audio" -> w += "mime_type LIKE 'audio/%'"
                "downloads" -> w += "relative_path LIKE '${Environment.DIRECTORY_DOWNLOADS}/%'"
            }
            uri.lastPathSegment?.toLongOrNull()?.let { w += "_id = ?"; a += it.toString() }
            if (!sel.isNullOrBlank()) { w += "($sel)"; a += args.orEmpty() }
            return w.joinToString(" AND ") to a.toTypedArray()
        }

        private fun file(id: Long) = File(dir, id.toString())

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val v = ContentValues(values ?: ContentValues())
            val now = System.currentTimeMillis() / 1000
            v.put("date_added", now); v.put("date_modified", now); v.put("datetaken", now * 1000)
            v.getAsString("relative_path")?.let { v.put("bucket_display_name", it.trimEnd('/').substringAfterLast('/')) }
            val id = db.insert("files", null, v)
            db.execSQL("UPDATE files SET _data = ? WHERE _id = ?", arrayOf(file(id).path, id))
            file(id).createNewFile()
            return ContentUris.withAppendedId(uri, id)
        }

        override fun query(uri: Uri, projection: Array<out String>?, sel: String?, args: Array<out String>?, sort: String?): Cursor {
            val (w, a) = where(uri, sel, args)
            return db.query("files", projection, w.ifEmpty { null }, a, null, null, sort)
        }

        override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?): Int {
            val (w, a) = where(uri, sel, args)
            val n = if (values == null || values.isEmpty) 1 else db.update("files", values, w.ifEmpty { null }, a)
            // The size and date follow the bytes written through openFile.
            db.rawQuery("SELECT _id FROM files" + if (w.isEmpty()) "" else " WHERE $w", a).use { c ->
                while (c.moveToNext()) db.execSQL("UPDATE files SET _size = ?, date_modified = ? WHERE _id = ?",
                    arrayOf(file(c.getLong(0)).length(), System.currentTimeMillis() / 1000, c.getLong(0)))
            }
            return n
        }

        override fun delete(uri: Uri, sel: String?, args: Array<out String>?): Int {
            val (w, a) = where(uri, sel, args)
            db.rawQuery("SELECT _id FROM files" + if (w.isEmpty()) "" else " WHERE $w", a).use { c ->
                while (c.moveToNext()) file(c.getLong(0)).delete()
            }
            return db.delete("files", w.ifEmpty { null }, a)
        }

        override fun getType(uri: Uri): String? = query(uri, arrayOf("mime_type"), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * The phone's SMS store (Telephony's provider, authority "sms"), which Robolectric has not: what the SMS
     * app keeps of each message received (type 1, `content://sms/inbox`) and sent (type 2, `content://sms/sent`);
     * `content://sms` is all of them.
     */
    class Texts : ContentProvider() {
        private lateinit var db: SQLiteDatabase
        private val types = mapOf("inbox" to 1, "sent" to 2, "draft" to 3, "outbox" to 4)

        override fun onCreate(): Boolean {
            db = SQLiteDatabase.create(null)
            db.execSQL("CREATE TABLE sms(_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER, " +
                "read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)")
            return true
        }

        /** The rows a uri names: content://sms[/inbox|sent|draft|outbox][/<id>]. */
        private fun where(uri: Uri, sel: String?, args: Array<out String>?): Pair<String?, Array<String>> {
            val w = mutableListOf<String>()
            val a = mutableListOf<String>()
            types[uri.pathSegments.firstOrNull()]?.let { w += "type = ?"; a += "$it" }
            uri.lastPathSegment?.toLongOrNull()?.let { w += "_id = ?"; a += "$it" }
            if (!sel.isNullOrBlank()) { w += "($sel)"; a += args.orEmpty() }
            return w.joinToString(" AND ").ifEmpty { null } to a.toTypedArray()
        }

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val v = ContentValues(values ?: ContentValues())
            if (!v.containsKey("type")) v.put("type", types[uri.pathSegments.firstOrNull()] ?: 1)
            if (!v.containsKey("date")) v.put("date", System.currentTimeMillis())
            return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, db.insert("sms", null, v))
        }

        override fun query(uri: Uri, projection: Array<out String>?, sel: String?, args: Array<out String>?, sort: String?): Cursor =
            where(uri, sel, args).let { (w, a) -> db.query("sms", projection, w, a, null, null, sort) }
        override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?): Int =
            where(uri, sel, args).let { (w, a) -> db.update("sms", values, w, a) }
        override fun delete(uri: Uri, sel: String?, args: Array<out String>?): Int =
            where(uri, sel, args).let { (w, a) -> db.delete("sms", w, a) }
        override fun getType(uri: Uri): String? = null
    }

    /**
     * The phone's contacts store (ContactsContract's provider), which Robolectric has not: one row per phone
     * number of a contact, read as `ContactsContract.CommonDataKinds.Phone` (data/phones) and through
     * `PhoneLookup` (phone_lookup/NUMBER matches numbers by their last 8 digits).
     */
    class Contacts : ContentProvider() {
        private lateinit var db: SQLiteDatabase

        override fun onCreate(): Boolean {
            db = SQLiteDatabase.create(null)
            db.execSQL("CREATE TABLE phones(_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT, " +
                "number TEXT, data2 INTEGER DEFAULT 2, starred INTEGER DEFAULT 0, tail TEXT)")
            return true
        }

        private fun tail(n: String?) = n.orEmpty().filter { it.isDigit() }.takeLast(8)

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val v = ContentValues(values ?: ContentValues())
            v.put("number", v.getAsString(Phones.NUMBER)); v.put("tail", tail(v.getAsString(Phones.NUMBER)))
            val id = db.insert("phones", null, v)
            db.execSQL("UPDATE phones SET contact_id = ? WHERE _id = ?", arrayOf(id, id))
            return ContentUris.withAppendedId(Phones.CONTENT_URI, id)
        }

        override fun query(uri: Uri, projection: Array<out String>?, sel: String?, args: Array<out String>?, sort: String?): Cursor {
            val lookup = uri.pathSegments.firstOrNull() == "phone_lookup"
            val w = listOfNotNull("tail = ?".takeIf { lookup }, sel?.takeIf { it.isNotBlank() }?.let { "($it)" })
            val a = (if (lookup) listOf(tail(uri.lastPathSegment)) else emptyList()) + args.orEmpty()
            return db.query("phones", projection, w.joinToString(" AND ").ifEmpty { null }, a.toTypedArray(), null, null, sort)
        }

        override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?) = db.update("phones", values, sel, args)
        override fun delete(uri: Uri, sel: String?, args: Array<out String>?) = db.delete("phones", sel, args)
        override fun getType(uri: Uri): String? = null
    }

    /**
     * The phone's calendar store (CalendarContract's provider), which Robolectric has not: one visible primary
     * calendar that its owner, the phone's own account, can write (`calendars`); its events (`events[/<id>]`:
     * title, start, end, time zone, place, all-day, availability) and `instances/when/BEGIN/END`, each event
     * that overlaps that range as one instance (nothing repeats).
     */
    class Calendar : ContentProvider() {
        private lateinit var db: SQLiteDatabase

        companion object { const val PRIMARY = 1L }

        override fun onCreate(): Boolean {
            db = SQLiteDatabase.create(null)
            db.execSQL("CREATE TABLE calendars(_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, ownerAccount TEXT, " +
                "calendar_displayName TEXT, calendar_access_level INTEGER, visible INTEGER, isPrimary INTEGER)")
            db.execSQL("INSERT INTO calendars VALUES($PRIMARY, 'phone', '${CalendarContract.ACCOUNT_TYPE_LOCAL}', 'phone', '내 캘린더', " +
                "${CalendarContract.Calendars.CAL_ACCESS_OWNER}, 1, 1)")
            db.execSQL("CREATE TABLE events(_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT, " +
                "dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, allDay INTEGER DEFAULT 0, availability INTEGER DEFAULT 0)")
            db.execSQL("CREATE VIEW instances AS SELECT *, _id AS event_id, dtstart AS begin, dtend AS end FROM events")
            return true
        }

        /** The table a uri names and its rows: calendars, events[/<id>], or instances/when/BEGIN/END. */
        private fun where(uri: Uri, sel: String?, args: Array<out String>?): Triple<String, String?, Array<String>> {
            val s = uri.pathSegments
            val table = s.firstOrNull()?.takeIf { it in setOf("calendars", "events", "instances") } ?: throw IllegalArgumentException("Unknown URL $uri")
            val w = mutableListOf<String>()
            val a = mutableListOf<String>()
            if (table == "instances") { w += "begin <= ? AND end >= ?"; a += s[3]; a += s[2] }
            else s.getOrNull(1)?.toLongOrNull()?.let { w += "_id = ?"; a += "$it" }
            if (!sel.isNullOrBlank()) { w += "($sel)"; a += args.orEmpty() }
            return Triple(table, w.joinToString(" AND ").ifEmpty { null }, a.toTypedArray())
        }

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            require(uri.pathSegments.firstOrNull() == "events") { "Unknown URL $uri" }
            val v = values ?: ContentValues()
            // What the platform's provider requires of a new event.
            for (k in listOf(CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.DTSTART, CalendarContract.Events.EVENT_TIMEZONE))
                require(v.containsKey(k)) { "$k is required" }
            return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, db.insertOrThrow("events", null, v))
        }

        override fun query(uri: Uri, projection: Array<out String>?, sel: String?, args: Array<out String>?, sort: String?): Cursor =
            where(uri, sel, args).let { (t, w, a) -> db.query(t, projection, w, a, null, null, sort) }
        override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?): Int =
            where(uri, sel, args).let { (t, w, a) -> db.update(t, values, w, a) }
        override fun delete(uri: Uri, sel: String?, args: Array<out String>?): Int =
            where(uri, sel, args).let { (t, w, a) -> db.delete(t, w, a) }
        override fun getType(uri: Uri): String? = null
    }

    /**
     * The phone's call log (CallLog's provider), which Robolectric has not: `calls[/<id>]`, one row per call
     * (number, cached name, type, date, duration), newest first unless asked otherwise.
     */
    class Calls : ContentProvider() {
        private lateinit var db: SQLiteDatabase

        override fun onCreate(): Boolean {
            db = SQLiteDatabase.create(null)
            db.execSQL("CREATE TABLE calls(_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER, date INTEGER, duration INTEGER DEFAULT 0)")
            return true
        }

        private fun where(uri: Uri, sel: String?, args: Array<out String>?): Pair<String?, Array<String>> {
            val w = mutableListOf<String>()
            val a = mutableListOf<String>()
            uri.pathSegments.getOrNull(1)?.toLongOrNull()?.let { w += "_id = ?"; a += "$it" }
            if (!sel.isNullOrBlank()) { w += "($sel)"; a += args.orEmpty() }
            return w.joinToString(" AND ").ifEmpty { null } to a.toTypedArray()
        }

        override fun insert(uri: Uri, values: ContentValues?): Uri =
            ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, db.insertOrThrow("calls", null, values ?: ContentValues()))
        override fun query(uri: Uri, projection: Array<out String>?, sel: String?, args: Array<out String>?, sort: String?): Cursor =
            where(uri, sel, args).let { (w, a) -> db.query("calls", projection, w, a, null, null, sort ?: CallLog.Calls.DEFAULT_SORT_ORDER) }
        override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?): Int =
            where(uri, sel, args).let { (w, a) -> db.update("calls", values, w, a) }
        override fun delete(uri: Uri, sel: String?, args: Array<out String>?): Int =
            where(uri, sel, args).let { (w, a) -> db.delete("calls", w, a) }
        override fun getType(uri: Uri): String? = null
    }
}
