package com.dalvodex.kimchi.start

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.media.Image
import android.os.Parcel
import android.os.Parcelable
import android.service.quicksettings.TileService
import android.view.TextureView
import com.dalvodex.kimchi.tools.data.KimchiData
import com.dalvodex.kimchi.tools.phone.ArriveTool
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.shadows.ShadowTileService
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.json.JSONObject
import java.net.URL
import java.nio.ByteBuffer
import java.util.Locale

/*
 * The phone's parts that Robolectric lacks, for ./start (named in this package's robolectric.properties).
 */

/**
 * The phone's geocoder: a place name resolves through the data stand-in's geocode endpoint
 * (`data_base_url`), as a phone's geocoder asks its maps service, and coordinates through its
 * coord2region endpoint to an address whose adminArea (시·도), locality (시·군) and subLocality (구) are
 * those of the nearest region that stand-in knows.
 */
@Implements(Geocoder::class)
class PhoneGeocoder {
    @Implementation
    protected fun getFromLocationName(name: String, max: Int, lowLat: Double, lowLon: Double, highLat: Double, highLon: Double,
                                      listener: Geocoder.GeocodeListener) {
        KimchiData.bind(RuntimeEnvironment.getApplication())
        listener.onGeocode(listOfNotNull(ArriveTool.geocode(name)?.let { (lat, lon) ->
            Address(Locale.KOREA).apply { latitude = lat; longitude = lon; featureName = name; setAddressLine(0, name) }
        }).take(max))
    }

    @Implementation
    protected fun getFromLocation(lat: Double, lon: Double, max: Int, listener: Geocoder.GeocodeListener) {
        KimchiData.bind(RuntimeEnvironment.getApplication())
        val path = "/v1/kakao-local/coord2region?x=$lon&y=$lat"
        val c = URL(KimchiData.base() + path).openConnection()
        KimchiData.authHeaders(path).forEach { (k, v) -> c.setRequestProperty(k, v) }
        val d = runCatching { JSONObject(c.getInputStream().reader().readText()).getJSONArray("documents").getJSONObject(0) }.getOrNull()
        listener.onGeocode(listOfNotNull(d?.let {
            val two = it.optString("region_2depth_name").split(" ")
            Address(Locale.KOREA).apply {
                latitude = lat; longitude = lon; countryCode = "KR"; countryName = "대한민국"
                adminArea = it.optString("region_1depth_name")
                locality = two.firstOrNull { p -> p.endsWith("시") || p.endsWith("군") }
                subLocality = two.firstOrNull { p -> p.endsWith("구") }
                setAddressLine(0, it.optString("address_name"))
            }
        }).take(max))
    }
}

/** Quick settings run a tile's startActivityAndCollapse in both forms: Robolectric's shadow knows the Intent, this the PendingIntent. */
@Implements(TileService::class)
class PhoneTile : ShadowTileService() {
    @Implementation(minSdk = 34)
    protected fun startActivityAndCollapse(pending: PendingIntent) = pending.send()
}

/**
 * A camera preview's TextureView: on a phone its first frame makes a hardware layer and with it the
 * SurfaceTexture that the listener is told of; here that happens on the next main-loop turn. A frame read
 * from it is what the camera sees ([Phone.frame]).
 */
@Implements(TextureView::class)
class PhoneCameraView : ShadowTextureView() {
    @RealObject private lateinit var view: TextureView

    @Implementation
    protected fun setSurfaceTextureListener(l: TextureView.SurfaceTextureListener?) {
        reflector(Real::class.java, view).setSurfaceTextureListener(l)
        view.post {
            if (l == null || view.surfaceTexture != null) return@post
            val st = SurfaceTexture(false)
            ReflectionHelpers.setField(view, "mSurface", st)
            l.onSurfaceTextureAvailable(st, view.width, view.height)
        }
    }

    @Implementation
    protected fun getBitmap(b: Bitmap): Bitmap = b.also { if (view.isAvailable) Phone.frame(it) }

    @ForType(TextureView::class)
    interface Real { @Direct fun setSurfaceTextureListener(l: TextureView.SurfaceTextureListener?) }
}

/**
 * ML Kit's barcode scanner runs a native model that this JVM host cannot load; in its place ZXing (a served
 * library) finds the barcodes in the image and they come back as ML Kit's Barcode (raw and display value,
 * format, corners; value type text).
 */
@Implements(BarcodeScanning::class)
class PhoneBarcodes {
    companion object {
        @JvmStatic @Implementation fun getClient(): BarcodeScanner = Reader
        @JvmStatic @Implementation fun getClient(options: BarcodeScannerOptions): BarcodeScanner = Reader
    }

    object Reader : BarcodeScanner {
        private val FORMATS = mapOf(com.google.zxing.BarcodeFormat.QR_CODE to Barcode.FORMAT_QR_CODE,
            com.google.zxing.BarcodeFormat.EAN_13 to Barcode.FORMAT_EAN_13, com.google.zxing.BarcodeFormat.CODE_128 to Barcode.FORMAT_CODE_128,
            com.google.zxing.BarcodeFormat.DATA_MATRIX to Barcode.FORMAT_DATA_MATRIX, com.google.zxing.BarcodeFormat.PDF_417 to Barcode.FORMAT_PDF417)

        private fun read(b: Bitmap?): List<Barcode> {
            b ?: return emptyList()
            val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
            val found = runCatching {
                GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px))))
            }.getOrDefault(emptyArray())
            return found.map { r ->
                val corners = r.resultPoints.orEmpty().filterNotNull().map { Point(it.x.toInt(), it.y.toInt()) }.toTypedArray()
                Barcode(object : BarcodeSource {
                    override fun getFormat() = FORMATS[r.barcodeFormat] ?: Barcode.FORMAT_UNKNOWN
                    override fun getValueType() = Barcode.TYPE_TEXT
                    override fun getBoundingBox() = Rect(corners.minOfOrNull { it.x } ?: 0, corners.minOfOrNull { it.y } ?: 0,
                        corners.maxOfOrNull { it.x } ?: 0, corners.maxOfOrNull { it.y } ?: 0)
                    override fun getCalendarEvent() = null
                    override fun getContactInfo() = null
                    override fun getDriverLicense() = null
                    override fun getEmail() = null
                    override fun getGeoPoint() = null
                    override fun getPhone() = null
                    override fun getSms() = null
                    override fun getUrl() = null
                    override fun getWifi() = null
                    override fun getDisplayValue(): String = r.text
                    override fun getRawValue(): String = r.text
                    override fun getRawBytes(): ByteArray? = r.rawBytes
                    override fun getCornerPoints() = corners
                })
            }
        }

        override fun process(image: InputImage): Task<List<Barcode>> = Tasks.forResult(read(image.bitmapInternal))
        override fun process(image: MlImage): Task<List<Barcode>> = Tasks.forResult(emptyList())
        override fun process(b: Bitmap, rotation: Int): Task<List<Barcode>> = Tasks.forResult(read(b))
        override fun process(image: Image, rotation: Int): Task<List<Barcode>> = Tasks.forResult(emptyList())
        override fun process(image: Image, rotation: Int, m: android.graphics.Matrix): Task<List<Barcode>> = Tasks.forResult(emptyList())
        override fun process(buf: ByteBuffer, w: Int, h: Int, rotation: Int, format: Int): Task<List<Barcode>> = Tasks.forResult(emptyList())
        override fun getDetectorType() = Detector.TYPE_BARCODE_SCANNING
        override fun getOptionalFeatures(): Array<Feature> = emptyArray()
        override fun close() {}
    }
}

/**
 * Google Play services' geofencing, which is the phone's and not the app's: a plain stand-in for the client
 * LocationServices hands out, not Play services. It keeps each fence added with the app's PendingIntent (and
 * whether the phone was inside its circle then; no initial trigger is played) and drops removed ones. When
 * the phone moves (`move:`, [Fences.moved]) each fence whose circle was entered or left, as its transition
 * types ask, is sent to its PendingIntent with the extras Play services puts in the intent (the transition,
 * the fences as parcels, the triggering location), which GeofencingEvent.fromIntent reads.
 */
@Implements(LocationServices::class)
class PhoneGeofencing {
    companion object {
        @JvmStatic @Implementation fun getGeofencingClient(c: Context): GeofencingClient = Fences
        @JvmStatic @Implementation fun getGeofencingClient(a: Activity): GeofencingClient = Fences
    }

    object Fences : GeofencingClient {
        private class Fence(val g: Geofence, val to: PendingIntent, var inside: Boolean)
        private val fences = java.util.concurrent.CopyOnWriteArrayList<Fence>()

        private fun inside(g: Geofence, lat: Double, lon: Double) =
            FloatArray(1).also { Location.distanceBetween(lat, lon, g.latitude, g.longitude, it) }[0] <= g.radius

        override fun addGeofences(req: GeofencingRequest, pi: PendingIntent): Task<Void> {
            val (lat, lon) = Phone.location.split(",").map { it.trim().toDouble() }
            for (g in req.geofences) {
                fences.removeIf { it.g.requestId == g.requestId }
                fences += Fence(g, pi, inside(g, lat, lon))
            }
            return Tasks.forResult(null)
        }

        override fun removeGeofences(pi: PendingIntent): Task<Void> = Tasks.forResult<Void>(null).also { fences.removeIf { it.to == pi } }
        override fun removeGeofences(ids: List<String>): Task<Void> = Tasks.forResult<Void>(null).also { fences.removeIf { it.g.requestId in ids } }
        override fun getApiKey(): ApiKey<Api.ApiOptions.NoOptions> = ApiKey.getSharedApiKey(LocationServices.API, Api.ApiOptions.NO_OPTIONS, null)

        /** The phone is at [at]: the fences it entered or left are sent, one intent per PendingIntent and transition. */
        fun moved(at: Location) {
            val crossed = fences.filter { inside(it.g, at.latitude, at.longitude) != it.inside }.onEach { it.inside = !it.inside }
                .filter { it.g.transitionTypes and (if (it.inside) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT) != 0 }
            for ((key, list) in crossed.groupBy { it.to to it.inside }) {
                val parcels = ArrayList(list.map { f -> Parcel.obtain().run { (f.g as Parcelable).writeToParcel(this, 0); marshall().also { recycle() } } })
                key.first.send(RuntimeEnvironment.getApplication(), 0, Intent()
                    .putExtra("com.google.android.location.intent.extra.transition",
                        if (key.second) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", parcels)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", at))
                println("geofencing: ${if (key.second) "entered" else "left"} ${list.joinToString { it.g.requestId }}")
            }
        }
    }
}
