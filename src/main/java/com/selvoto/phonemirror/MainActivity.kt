/*
 * Runs the app's single screen and drives the connect sequence: runtime permissions, a QR scan,
 * then the system screen-capture consent, and finally starts MirrorService in the foreground. The
 * scan or the launch intent fills `pending` with the hosts, port and token, and the projection
 * callback reads that field. While the activity is resumed, MirrorService pushes status text
 * through `onStatus`, and `renderStatus` turns each free-text message into a title, a colour and
 * Stop button visibility. The two setup rows are rebuilt on resume, on every status change and
 * after every permission result, so they follow changes made in system settings.
 */
package com.selvoto.phonemirror

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import org.json.JSONArray
import org.json.JSONObject

/**
 * The one screen. It has three jobs:
 *   1. show whether everything PhoneMirror needs is switched on,
 *   2. scan the QR code shown in the PC app,
 *   3. show whether we're connected, and offer a single big "Stop".
 */
class MainActivity : AppCompatActivity() {

    private lateinit var dot: View
    private lateinit var statusTitle: TextView
    private lateinit var statusMsg: TextView
    private lateinit var btnStop: MaterialButton
    /**
     * These are included row layouts, and bindCheck looks up the icon, title, sub and action
     * children inside each one.
     */
    private lateinit var chkControl: View
    private lateinit var chkAudio: View

    // Connection details from the QR code or USB launch, kept while screen capture is requested.
    private var pending: JSONObject? = null
    // True while a scan is queued behind the permission flow.
    private var pendingScan = false

    private val perms = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        refreshSetup()
        // Camera was refused, so the QR code cannot be scanned.
        if (it[Manifest.permission.CAMERA] == false && !hasCamera()) {
            pendingScan = false
            snack("Camera permission is needed to scan the QR code")
            return@registerForActivityResult
        }
        // Only startFlow sets pendingScan, so the audio row's own request never opens the scanner,
        // and a refused audio or notification permission does not block the scan.
        if (pendingScan) {
            pendingScan = false
            launchScanner()
        }
    }

    private val scan = registerForActivityResult(ScanContract()) { result ->
        val raw = result.contents ?: return@registerForActivityResult
        try {
            val p = JSONObject(raw)
            require(p.has("ips") && p.has("token"))
            pending = p
            askProjection()
        } catch (e: Exception) {
            snack("That isn't a PhoneMirror QR code. Scan the one shown in the PC app.")
        }
    }

    private val projection = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val p = pending ?: return@registerForActivityResult
        if (result.resultCode == RESULT_OK && result.data != null) {
            // The consent result code and data Intent are forwarded so the service can create the
            // capture. Hosts travel as a JSON array string, and the port falls back to 8765 when
            // the payload has none.
            startForegroundService(
                Intent(this, MirrorService::class.java)
                    .putExtra("code", result.resultCode)
                    .putExtra("data", result.data)
                    .putExtra("hosts", p.getJSONArray("ips").toString())
                    .putExtra("port", p.optInt("port", 8765))
                    .putExtra("token", p.getString("token"))
            )
        } else {
            snack("Screen capture was not allowed")
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.activity_main)

        dot = findViewById(R.id.dot)
        statusTitle = findViewById(R.id.statusTitle)
        statusMsg = findViewById(R.id.statusMsg)
        btnStop = findViewById(R.id.btnStop)
        chkControl = findViewById(R.id.chkControl)
        chkAudio = findViewById(R.id.chkAudio)

        findViewById<MaterialButton>(R.id.btnScan).setOnClickListener { startFlow() }
        btnStop.setOnClickListener {
            // Stop sends an Intent with the "stop" action to MirrorService rather than calling
            // stopService, which leaves shutdown to the service.
            startService(Intent(this, MirrorService::class.java).setAction("stop"))
        }
        // Show the version from the installed package rather than hard-coding it in the layout.
        findViewById<TextView>(R.id.version).text =
            "PhoneMirror ${packageManager.getPackageInfo(packageName, 0).versionName}" +
                " · ${getString(R.string.developer)}"
        findViewById<View>(R.id.btnAbout).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }

        setupPcDownload()

        // Arriving with connection details from the PC means no QR is needed.
        if (state == null) handleUsbIntent(intent)
    }

    private fun setupPcDownload() {
        findViewById<View>(R.id.btnOpenSite).setOnClickListener {
            PcInstallers.openDownloadPage(this)
        }
        findViewById<View>(R.id.btnShareLink).setOnClickListener {
            PcInstallers.shareLink(this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest Intent when an already running activity is
        // launched again.
        setIntent(intent)
        handleUsbIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // The callback is registered only while the screen is visible and is cleared in onPause.
        // Rendering the current status right away picks up any change made while the screen was
        // paused.
        MirrorService.onStatus = { renderStatus(it) }
        renderStatus(MirrorService.status)
        refreshSetup()
    }

    override fun onPause() {
        MirrorService.onStatus = null
        super.onPause()
    }

    // -------------------------------------------------------------------- UI

    private fun renderStatus(s: String) {
        // The first matching branch wins, and only the "cannot" check ignores case. For example,
        // "Connection lost" does not start with "Connecting", so it reaches the third branch
        // through "lost". A "Mirroring" message arriving while the service is not running falls
        // through to "Not connected".
        val (label, colour) = when {
            MirrorService.running && s.startsWith("Mirroring") -> "Mirroring" to R.color.ok
            s.startsWith("Connecting") -> "Connecting…" to R.color.warn
            s.contains("Could not") || s.contains("rejected") || s.contains("lost") ||
                s.contains("cannot", true) -> "Connection problem" to R.color.bad
            else -> "Not connected" to R.color.idle
        }
        statusTitle.text = label
        statusMsg.text = if (s == "Idle") "Scan the QR code from the PC app to begin" else s
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // users of the same drawable.
        dot.background.mutate()
            .setTint(ContextCompat.getColor(this, colour))
        btnStop.visibility = if (MirrorService.running) View.VISIBLE else View.GONE
        refreshSetup()
    }

    /** Keep the two setup rows honest: green tick if granted, an action if not. */
    private fun refreshSetup() {
        // The control row is ticked only when ControlService.instance is non-null, not merely when
        // a permission has been granted.
        val ctl = ControlService.instance != null
        bindCheck(chkControl, ctl, "Control from PC",
            if (ctl) "Mouse and keyboard on the PC can control this phone"
            else "Needed to tap, swipe and type from the PC",
            "Enable") { enableControl() }

        // The Allow action requests RECORD_AUDIO alone and leaves pendingScan untouched, so
        // granting it only refreshes the rows.
        val audio = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        bindCheck(chkAudio, audio, "Phone sound",
            if (audio) "Sound can be played on the PC"
            else "Needed to hear videos and music on the PC",
            "Allow") { perms.launch(arrayOf(Manifest.permission.RECORD_AUDIO)) }
    }

    private fun bindCheck(v: View, ok: Boolean, title: String, sub: String, action: String,
                          onClick: () -> Unit) {
        val icon = v.findViewById<ImageView>(R.id.icon)
        icon.setImageResource(if (ok) R.drawable.ic_check else R.drawable.ic_warning)
        icon.setColorFilter(ContextCompat.getColor(this, if (ok) R.color.ok else R.color.warn))
        v.findViewById<TextView>(R.id.title).text = title
        v.findViewById<TextView>(R.id.sub).text = sub
        val btn = v.findViewById<MaterialButton>(R.id.action)
        btn.text = action
        // The listener is replaced on every bind, so the button always runs the lambda from the
        // latest refresh.
        btn.visibility = if (ok) View.GONE else View.VISIBLE
        btn.setOnClickListener { onClick() }
    }

    // ---------------------------------------------------------------- Actions

    private fun hasCamera() =
        checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /** Ask for any missing permissions first, then scan. */
    private fun startFlow() {
        // Only the camera is required to scan. Audio and, from API 33, POST_NOTIFICATIONS are
        // requested in the same prompt so that a single dialog covers them all.
        val missing = buildList {
            if (!hasCamera()) add(Manifest.permission.CAMERA)
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (missing.isEmpty()) launchScanner() else {
            pendingScan = true
            perms.launch(missing.toTypedArray())
        }
    }

    private fun launchScanner() {
        scan.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("Point at the QR code on your PC")
                .setBeepEnabled(false)
                .setOrientationLocked(false)
        )
    }

    private fun askProjection() {
        // The system consent dialog opens here, and its result comes back to the `projection`
        // callback.
        val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        projection.launch(mgr.createScreenCaptureIntent())
    }

    /**
     * Connection details passed in the launch intent replace the QR scan.
     * The host defaults to the loopback address when none is given.
     */
    private fun handleUsbIntent(i: Intent?) {
        // Without a token this returns straight away, so an ordinary launch from the home screen
        // does nothing here.
        val token = i?.getStringExtra("pm_token") ?: return
        val host = i.getStringExtra("pm_host") ?: "127.0.0.1"
        i.removeExtra("pm_token") // only ever act on it once
        // This builds the same JSON shape as a scanned QR payload, so the projection callback
        // handles both routes the same way, with the same port default of 8765.
        pending = JSONObject()
            .put("ips", JSONArray().put(host))
            .put("port", i.getIntExtra("pm_port", 8765))
            .put("token", token)
        // The user confirms before capture consent is requested. Cancel leaves `pending` set but
        // never launches the projection request.
        MaterialAlertDialogBuilder(this)
            .setMessage("Mirror this phone to $host?")
            .setPositiveButton("Connect") { _, _ -> askProjection() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // On Android 13 and later, explain the "Restricted setting" step first and
    // make the App info route one tap away before opening accessibility settings.
    private fun enableControl() {
        fun openAccessibility() =
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))

        // Below API 33 there is no explanation dialog, and the accessibility settings screen opens
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            openAccessibility()
            return
        }

        MaterialAlertDialogBuilder(this)
            .setTitle("Allow control from PC")
            .setMessage(
                "If Android says \"Restricted setting\" when you try to turn this on, do this once:\n\n" +
                    "1. Tap \"Open App info\"\n" +
                    "2. Tap the ⋮ menu (top right) and choose \"Allow restricted settings\"\n" +
                    "3. Come back, tap Enable again, and switch on PhoneMirror\n\n" +
                    "Android adds this safety step to apps installed outside an app store. " +
                    "PhoneMirror only uses it to tap, swipe and type for you while you are connected."
            )
            .setNeutralButton("Open App info") { _, _ ->
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            }
            .setPositiveButton("Open Accessibility") { _, _ -> openAccessibility() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The snackbar is attached to the activity's content root, so it works whatever layout is
     * shown.
     */
    private fun snack(s: String) =
        Snackbar.make(findViewById(android.R.id.content), s, Snackbar.LENGTH_LONG).show()
}
