/*
 * Runs the phone-to-PC link screen, which has two views that take turns: a list rebuilt from
 * scratch by draw(), and a full-screen camera preview shown while a QR scan runs. For a scan,
 * startScan checks the camera permission and builds the preview, openCamera picks a camera and
 * starts a repeating preview, and read() grabs a frame about every 350 ms and passes it to ML Kit.
 * A code that parses stops the scan, confirm() asks the user, and link() runs PcLink.link on a
 * worker thread. The flags scanning and busy and the camera handles are all read and written on
 * the main looper.
 */
package com.dalvodex.kimchi.pc

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Trusted
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.friends.FriendUi
import com.dalvodex.kimchi.friends.RtcSignal
import com.dalvodex.kimchi.tr
import java.util.Date

/**
 * 휴대폰↔PC 연결 화면. 연결된 PC 목록과 허용 스위치, QR 스캔, 연결 해제를 다룹니다.
 */
class PcLinkActivity : AppCompatActivity() {
    /**
     * Main-looper handler: worker results and the link-change callback are posted through it, and
     * camera callbacks are delivered on it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Created on first use and limited to QR codes, so each scanned frame is searched only for QR
     * symbols.
     */
    private val scanner by lazy {
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build(),
        )
    }
    /**
     * Set in onOpened and cleared by closeCamera, onDisconnected or onError.
     */
    private var camera: CameraDevice? = null
    var session: CameraCaptureSession? = null
    /**
     * True while the camera view is on screen; the frame loop, camera callbacks, back press,
     * onPause and the change listener all check it first.
     */
    private var scanning = false
    /**
     * True from the start of link() until its result is posted back, so confirm() ignores new
     * codes during that time.
     */
    private var busy = false
    /**
     * Holds the last confirm dialog so a second scan replaces it instead of stacking another one.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The list is drawn before the intent is handled, so any dialog from fromLink opens over
        // the list.
        draw()
        fromLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, getIntent would still return the intent that started the activity.
        setIntent(intent)
        fromLink(intent)
    }

    override fun onResume() {
        super.onResume()
        // The callback may fire off the main thread, so it posts. A redraw is skipped while
        // scanning because draw() would replace the camera view.
        PcLink.onChange = {
            main.post {
                if (!scanning && !isDestroyed) draw()
            }
        }
        // 연결된 PC 가 있을 때만 신호 연결을 열어 둔다.
        if (PcLink.list(this).isNotEmpty()) {
            // Any failure from keepOpen is swallowed so the screen still opens.
            runCatching { RtcSignal.keepOpen(applicationContext, true) }
        }
    }

    override fun onPause() {
        PcLink.onChange = null
        // Releases the camera whenever the screen leaves the foreground; stopScan also brings back
        // the list.
        if (scanning) stopScan()
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first closes the scanner and returns to the list; only a second press leaves the
        // screen.
        if (scanning) stopScan() else super.onBackPressed()
    }

    /** 링크로 들어온 연결 정보는 바로 쓰지 않고 QR 스캔으로 안내합니다. */
    private fun fromLink(i: Intent?) {
        val text = i?.dataString ?: return
        i.data = null // 한 번 처리 후 intent 를 비워 재생성/재진입에서 반복 확인 방지
        // Data with no query part is ignored without a message.
        if (!text.contains('?')) return
        // A link that parses never links on its own; it only offers to start a scan.
        if (PcLink.parse(text) == null) {
            Toast.makeText(this, tr(this, R.string.pc_bad_qr), Toast.LENGTH_LONG).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(tr(this, R.string.pc_link_block_title))
            .setMessage(tr(this, R.string.pc_link_block_msg))
            .setPositiveButton(tr(this, R.string.pc_scan)) { _, _ -> startScan() }
            .setNegativeButton(tr(this, R.string.pc_cancel), null)
            .show()
    }

    /**
     * Builds a new view tree each call and replaces the content view, reading the linked list and
     * the allowed flags fresh each time.
     */
    internal fun draw() {
        val c: Context = this
        val root = Ui.vbox(c)
        root.setPadding(Ui.dp(c, 20), Ui.dp(c, 16), Ui.dp(c, 20), Ui.dp(c, 40))
        root.setBackgroundColor(Ui.c(c, R.color.bg))

        val top = Ui.hbox(c)
        top.addView(
            Ui.iconBtn(c, R.drawable.ic5_arrow_left, tr(c, R.string.s_back)) { finish() },
            Ui.lp(Ui.dp(c, 44), Ui.dp(c, 44)).apply { marginEnd = Ui.dp(c, 10) },
        )
        top.addView(
            Ui.text(c, tr(c, R.string.pc_title), 22f, Ui.c(c, R.color.ink), true),
            Ui.lp(0, -2, 1f),
        )
        root.addView(top)

        root.addView(
            Ui.text(c, tr(c, R.string.pc_lead), 15f, Ui.c(c, R.color.sub)),
            gap(16),
        )
        root.addView(
            Ui.pill(c, tr(c, R.string.pc_scan), Ui.c(c, R.color.brand), 0xFFFFFFFF.toInt()) {
                startScan()
            }.apply { contentDescription = "pc_scan" },
            gap(18),
        )

        root.addView(
            Ui.text(c, tr(c, R.string.pc_list), 14f, Ui.c(c, R.color.sub), true),
            gap(28),
        )
        // Read on the calling thread each time the screen is drawn; when it is empty, only the
        // empty message is shown.
        val linked = PcLink.list(c)
        if (linked.isEmpty()) {
            root.addView(
                Ui.text(c, tr(c, R.string.pc_none), 15f, Ui.c(c, R.color.sub)),
                gap(),
            )
        }
        val dateFmt = FriendUi.dateFmt(c, "M월 d일", "MMMd")
        for (pc in linked) {
            val row = Ui.hbox(c)
            row.background = Ui.round(
                Ui.c(c, R.color.card), Ui.dp(c, 16),
                Ui.c(c, R.color.line), Ui.dp(c, 1),
            )
            row.setPadding(Ui.dp(c, 16), Ui.dp(c, 14), Ui.dp(c, 12), Ui.dp(c, 14))
            val body = Ui.vbox(c)
            body.addView(Ui.text(c, pc.name, 16f, Ui.c(c, R.color.ink), true))
            body.addView(
                Ui.text(
                    c, tr(c, R.string.pc_item_sub, dateFmt.format(Date(pc.at)), PcLink.safetyCode(c, pc.id)),
                    13f, Ui.c(c, R.color.sub),
                ),
            )
            row.addView(body, Ui.lp(0, -2, 1f))
            row.addView(
                Ui.pill(c, tr(c, R.string.pc_unlink),
                    Ui.c(c, R.color.bg), Ui.c(c, R.color.brand)) {
                    AlertDialog.Builder(this)
                        .setMessage(tr(this, R.string.pc_unlink_ask, pc.name))
                        .setPositiveButton(tr(this, R.string.pc_unlink)) { _, _ ->
                            Thread { PcLink.unlink(applicationContext, pc.id) }.start()
                        }
                        .setNegativeButton(tr(this, R.string.pc_cancel), null)
                        .show()
                },
            )
            root.addView(row, gap())

            // 연결된 PC마다 허용 스위치 한 줄.
            val allowed = PcComms.allowed(c, pc.id)
            val sw = Ui.hbox(c)
            sw.background = Ui.round(
                Ui.c(c, R.color.card), Ui.dp(c, 16),
                Ui.c(c, if (allowed) R.color.brand else R.color.line), Ui.dp(c, 1),
            )
            sw.setPadding(Ui.dp(c, 16), Ui.dp(c, 12), Ui.dp(c, 12), Ui.dp(c, 12))
            sw.contentDescription = "${tr(c, R.string.pcc_switch)} ${pc.name}"
            sw.addView(
                Ui.text(c, tr(c, R.string.pcc_switch), 15f, Ui.c(c, R.color.ink), true),
                Ui.lp(0, -2, 1f),
            )
            sw.addView(
                Ui.pill(
                    c,
                    tr(c, if (allowed) R.string.pcc_on else R.string.pcc_off),
                    if (allowed) Ui.c(c, R.color.brand) else Ui.c(c, R.color.bg),
                    if (allowed) 0xFFFFFFFF.toInt() else Ui.c(c, R.color.sub),
                ) {
                    // Turning the switch off takes effect at once, while turning it on needs a
                    // confirmation first.
                    if (allowed) {
                        PcComms.setAllowed(this, pc.id, false)
                        draw()
                    } else {
                        AlertDialog.Builder(this)
                            .setTitle(tr(this, R.string.pcc_switch))
                            .setMessage(tr(this, R.string.pcc_ask, pc.name))
                            .setPositiveButton(tr(this, R.string.pcc_allow)) { _, _ ->
                                PcComms.setAllowed(this, pc.id, true)
                                draw()
                                // 허용을 켠 직후 빠진 통화 권한이 있으면 요청한다.
                                PcComms.missingCallPerms(this).takeIf { it.isNotEmpty() }
                                    ?.let { requestPermissions(it, 72) }
                            }
                            .setNegativeButton(tr(this, R.string.pc_cancel), null)
                            .show()
                    }
                },
            )
            root.addView(sw, gap(6))
        }

        root.addView(
            Ui.text(c, tr(c, R.string.pc_note), 13f, Ui.c(c, R.color.sub)),
            gap(24),
        )
        val scroll = ScrollView(c)
        scroll.setBackgroundColor(Ui.c(c, R.color.bg))
        scroll.addView(root)
        setContentView(scroll)
    }

    /**
     * Full-width, wrap-height layout params whose top margin is the given dp value, 12 by default.
     */
    private fun gap(dp: Int = 12) = Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@PcLinkActivity, dp) }

    // ---- 연결 ----

    private fun confirm(code: String, pcId: String) {
        // While a link is in progress, a newly scanned code is dropped without a prompt.
        if (busy) return
        dialog?.dismiss()
        dialog = AlertDialog.Builder(this)
            .setTitle(tr(this, R.string.pc_confirm_title))
            .setMessage(tr(this, R.string.pc_confirm_msg))
            .setPositiveButton(tr(this, R.string.pc_connect)) { _, _ -> link(code, pcId) }
            .setNegativeButton(tr(this, R.string.pc_cancel), null)
            .show()
    }

    private fun link(code: String, pcId: String) {
        // Set before the thread starts, so a second confirm cannot start a parallel link.
        busy = true
        Toast.makeText(this, tr(this, R.string.pc_linking), Toast.LENGTH_SHORT).show()
        val ctx = applicationContext
        Thread {
            // runCatching catches any exception from PcLink.link so it can be shown in the failure
            // toast.
            val done = runCatching { PcLink.link(ctx, code, pcId) }
            main.post {
                busy = false
                // busy is cleared even when the activity is gone, and only the UI work is skipped.
                if (isDestroyed) return@post
                done.onSuccess { pc ->
                    Toast.makeText(
                        this, tr(this, R.string.pc_linked, PcLink.safetyCode(this, pc.id)),
                        Toast.LENGTH_LONG,
                    ).show()
                    // CLEAR_TOP with SINGLE_TOP brings back an existing main screen and removes
                    // the activities above it; this screen then finishes.
                    startActivity(
                        Trusted.main(this)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    )
                    finish()
                }.onFailure { e ->
                    Toast.makeText(
                        this, tr(this, R.string.pc_fail, (e.message ?: "").take(80)),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }.start()
    }

    // ---- QR 스캔 (카메라 + ML Kit) ----

    private fun startScan() {
        if (checkSelfPermission(Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // After the answer, onRequestPermissionsResult calls startScan again for code 71.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 71)
            return
        }
        scanning = true
        val c: Context = this
        val frame = FrameLayout(c)
        frame.setBackgroundColor(Color.BLACK)
        val texture = TextureView(c)
        // The preview keeps a 16:9 portrait shape from the screen width, e.g. 1080 px wide gives
        // 1080×1920, centered; on a shorter screen the frame clips it.
        val sw = resources.displayMetrics.widthPixels
        frame.addView(
            texture,
            FrameLayout.LayoutParams(sw, sw * 16 / 9, Gravity.CENTER),
        )
        frame.addView(
            Ui.text(c, tr(c, R.string.pc_scan_hint), 16f, Color.WHITE, true).apply {
                gravity = Gravity.CENTER
                setShadowLayer(8f, 0f, 0f, Color.BLACK)
            },
            FrameLayout.LayoutParams(-1, -2, Gravity.TOP).apply {
                topMargin = Ui.dp(c, 72)
                marginStart = Ui.dp(c, 24)
                marginEnd = Ui.dp(c, 24)
            },
        )
        frame.addView(
            Ui.pill(c, tr(c, R.string.pc_close), 0xCC1B1D22.toInt(), 0xFFFFFFFF.toInt()) {
                stopScan()
            },
            FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                bottomMargin = Ui.dp(c, 48)
            },
        )
        // Replaces the list; stopScan later restores it by calling draw().
        setContentView(frame)
        texture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            // The camera opens only once the TextureView has a surface to draw into.
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                openCamera(texture)
            }

            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                closeCamera()
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true
            }

            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) = Unit
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
        }
    }

    override fun onRequestPermissionsResult(
        code: Int,
        p: Array<String>,
        r: IntArray,
    ) {
        super.onRequestPermissionsResult(code, p, r)
        if (code != 71) return
        // An empty result array, as when the request is cancelled, counts as a denial.
        if (r.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startScan()
        } else {
            Toast.makeText(this, tr(this, R.string.pc_need_camera), Toast.LENGTH_LONG).show()
        }
    }

    private fun openCamera(texture: TextureView) {
        runCatching {
            val manager = getSystemService(CameraManager::class.java)
            // Takes the first back-facing camera, or else the first id; first() throws when there
            // are no cameras, and onFailure then stops the scan.
            val id = manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it)
                    .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: manager.cameraIdList.first()
            // 16:9 출력 중 폭 960~1920 인 가장 작은 크기를 고르고, 없으면 폭 1920 이하인 첫 크기를 쓴다.
            val sizes = manager.getCameraCharacteristics(id)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(SurfaceTexture::class.java) ?: emptyArray()
            // Sizes are given in landscape, so 1280×720 passes (1280·9 = 720·16). From 1920×1080,
            // 1280×720 and 960×540, the pick is 960×540. If none fit, the first size up to 1920
            // wide is used, and if there is still none, the buffer size stays as it is.
            val size = sizes
                .filter { it.width * 9 == it.height * 16 && it.width in 960..1920 }
                .minByOrNull { it.width }
                ?: sizes.firstOrNull { it.width <= 1920 }
            // With no surface yet, the camera is not opened and the scan screen stays up.
            val surfaceTexture = texture.surfaceTexture ?: return@runCatching
            size?.let { surfaceTexture.setDefaultBufferSize(it.width, it.height) }
            val surface = Surface(surfaceTexture)
            // CameraManager.openCamera throws SecurityException without the permission, so it is
            // checked again right before the call.
            if (checkSelfPermission(Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED
            ) return@runCatching
            manager.openCamera(
                id,
                object : CameraDevice.StateCallback() {
                    override fun onOpened(cam: CameraDevice) {
                        // The scan may have stopped while the camera was opening; in that case the
                        // device is closed at once.
                        if (!scanning || isDestroyed) {
                            cam.close()
                            return
                        }
                        camera = cam
                        runCatching {
                            val request =
                                cam.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                    addTarget(surface)
                                    set(
                                        CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                                    )
                                }
                            cam.createCaptureSession(
                                listOf(surface),
                                object : CameraCaptureSession.StateCallback() {
                                    override fun onConfigured(s: CameraCaptureSession) {
                                        session = s
                                        runCatching {
                                            // The repeating preview feeds the TextureView; its
                                            // callbacks run on the main handler.
                                            s.setRepeatingRequest(request.build(), null, main)
                                        }
                                        // The first read waits 500 ms so the preview has time to
                                        // fill the texture with frames.
                                        main.postDelayed({ read(texture) }, 500)
                                    }

                                    override fun onConfigureFailed(s: CameraCaptureSession) = Unit
                                },
                                main,
                            )
                        }
                    }

                    // Only the device is dropped; the scan screen and the read loop stay as they
                    // are.
                    override fun onDisconnected(cam: CameraDevice) {
                        cam.close()
                        camera = null
                    }

                    override fun onError(cam: CameraDevice, error: Int) {
                        cam.close()
                        camera = null
                    }
                },
                main,
            )
        }.onFailure { stopScan() }
    }

    // 미리보기 프레임을 비트맵으로 떠서 QR 을 찾고, 못 찾으면 350ms 뒤 다시 시도한다.
    internal fun read(texture: TextureView) {
        if (!scanning || isDestroyed) return
        // The frame is scaled to 720×1280 whatever the view size; a null bitmap or an exception
        // leads to another try 350 ms later.
        val bitmap = runCatching { texture.getBitmap(720, 1280) }.getOrNull()
        if (bitmap == null) {
            main.postDelayed({ read(texture) }, 350)
            return
        }
        // Rotation is 0 because the bitmap already has the on-screen orientation.
        scanner.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { codes ->
                val found = codes.mapNotNull { it.rawValue }
                    .firstNotNullOfOrNull { PcLink.parse(it) }
                // The scanning check stops a late result from starting a second confirm.
                if (found != null && scanning) {
                    stopScan()
                    confirm(found.first, found.second)
                }
            }
            .addOnCompleteListener {
                // Runs after both success and failure, so each bitmap is recycled once. Because
                // stopScan clears the flag, a found code ends the loop.
                bitmap.recycle()
                if (scanning) main.postDelayed({ read(texture) }, 350)
            }
    }

    private fun closeCamera() {
        // Each close is wrapped on its own, so a failing session close does not stop the camera
        // from closing.
        runCatching { session?.close() }
        runCatching { camera?.close() }
        session = null
        camera = null
    }

    private fun stopScan() {
        scanning = false
        closeCamera()
        // Brings back the list unless the activity is already destroyed.
        if (!isDestroyed) draw()
    }

    override fun onDestroy() {
        // Clearing the flag first makes pending camera callbacks and scheduled reads return early.
        scanning = false
        closeCamera()
        runCatching { scanner.close() }
        super.onDestroy()
    }
}
