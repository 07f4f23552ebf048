package com.selvoto.phonemirror

import android.accessibilityservice.AccessibilityService
import android.app.Activity.RESULT_OK
import android.content.DialogInterface.*
import android.content.Intent
import android.media.projection.*
import android.os.*
import android.provider.Settings
import android.view.*
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import com.selvoto.phonemirror.MirrorService.Companion.running
import com.selvoto.phonemirror.MirrorService.Companion.status
import com.selvoto.phonemirror.R.id.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.net.*

var focused: AccessibilityNodeInfo? = null

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppTest.Projection::class, AppTest.Focus::class])
class AppTest {
    @Implements(MediaProjectionManager::class)
    class Projection {
        @Implementation
        fun getMediaProjection(code: Int, data: Intent) = MediaProjection(RuntimeEnvironment.getApplication(),
            java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
                if (m.returnType == Int::class.java) 0 else null
            } as IMediaProjection)
    }

    @Implements(AccessibilityService::class)
    class Focus : ShadowAccessibilityService() {
        @Implementation
        fun findFocus(focus: Int) = focused
    }

    private val c = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("pm_token", "t")).setup()
    private val a = c.get()
    private val pc = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))

    private val top = android.R.id.content

    private fun v(id: Int, row: Int = top): View = a.findViewById<View>(row).findViewById(id)
    private fun text(id: Int, row: Int = top) = (v(id, row) as TextView).text.toString()
    private fun click(id: Int, row: Int = top) = v(id, row).performClick()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun next() = shadowOf(a).nextStartedActivity
    private fun dialog(button: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick().let { idle() }
    private fun result(code: Int, data: Intent? = Intent("d")) =
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, code, data)
    private fun scanned(qr: String) = result(RESULT_OK, Intent().putExtra("SCAN_RESULT", qr))
    private fun snack() = idle().let { text(com.google.android.material.R.id.snackbar_text) }
    private fun answer(grant: Int) = shadowOf(a).lastRequestedPermission.let {
        if (grant == 0) shadowOf(a.application).grantPermissions(*it.requestedPermissions)
        a.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { grant })
    }
    private fun service() = Robolectric.buildService(MirrorService::class.java, shadowOf(a).nextStartedService).create().startCommand(0, 1).get()
    private fun mirror(port: Int = pc.localPort) {
        c.newIntent(Intent().putExtra("pm_token", "t").putExtra("pm_host", "localhost").putExtra("pm_port", port))
        dialog(BUTTON_POSITIVE)
        result(RESULT_OK)
        service()
    }
    private fun until(done: () -> Boolean) {
        for (i in 0..500) if (idle().let { done() }) return else Thread.sleep(10)
        fail(status)
    }
    private fun phone(answer: String) = pc.accept().apply {
        assertEquals("t", JSONObject(getInputStream().bufferedReader().readLine()).getString("token"))
        getOutputStream().write("$answer\n".toByteArray())
    }
    private fun control() = Robolectric.buildService(ControlService::class.java).create().get().also {
        ControlService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
        c.pause().resume()
    }

    @After
    fun stop() {
        Robolectric.buildService(MirrorService::class.java, Intent().setAction("stop")).create().startCommand(0, 2)
        ControlService.instance?.onDestroy()
        pc.close()
    }

    @Test
    fun startScreenUsbLaunchAndScanProblems() {
        assertEquals(listOf("Not connected", "Scan the QR code from the PC app to begin", "PhoneMirror 1.0 · Selvoto"),
            listOf(statusTitle, statusMsg, version).map { text(it) })
        assertNull(shadowOf(a).nextStartedActivityForResult)
        dialog(BUTTON_POSITIVE)
        result(RESULT_OK)
        assertEquals(listOf("[\"127.0.0.1\"]", 8765, "t", RESULT_OK, "d"), shadowOf(a).nextStartedService.run {
            listOf(getStringExtra("hosts"), getIntExtra("port", 0), getStringExtra("token"), getIntExtra("code", 0), getParcelableExtra<Intent>("data")?.action)
        })

        click(btnScan)
        answer(-1)
        assertEquals("Camera permission is needed to scan the QR code", snack())
        click(btnScan)
        answer(0)
        scanned("""{"ips":["h"]}""")
        assertEquals("That isn't a PhoneMirror QR code. Scan the one shown in the PC app.", snack())
        click(btnScan)
        scanned("""{"ips":["i"],"port":1,"token":"v"}""")
        result(0, null)
        assertEquals("Screen capture was not allowed", snack())
    }

    @Test
    fun setupRowsLinksAndAbout() {
        for (button in listOf(BUTTON_NEUTRAL, BUTTON_POSITIVE)) {
            click(action, chkControl)
            dialog(button)
        }
        assertEquals(listOf(Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS), listOf(next().action, next().action))
        control().onDestroy()
        c.pause().resume()
        assertEquals("Enable", text(action, chkControl))
        click(action, chkAudio)
        answer(0)
        assertFalse(v(action, chkAudio).isShown)
        click(btnOpenSite)
        assertEquals(PcInstallers.DOWNLOAD_URL, next().dataString)
        click(btnShareLink)
        assertTrue(next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains(PcInstallers.DOWNLOAD_URL))

        click(btnAbout)
        val about = Robolectric.buildActivity(AboutActivity::class.java, next()).setup().get()
        assertEquals(PcInstallers.localIp() ?: "—", about.findViewById<ViewGroup>(sysList).getChildAt(2).findViewById<TextView>(R.id.v).text)
        about.findViewById<ViewGroup>(toolbar).getChildAt(0).performClick()
        assertTrue(about.isFinishing)
    }

    @Test
    fun mirrorsToTheFirstHostThatAnswersAndObeysItUntilStopped() {
        val control = control()
        assertFalse(v(action, chkControl).isShown)
        click(btnScan)
        answer(0)
        scanned("""{"ips":["127.0.0.2","127.0.0.1"],"port":${pc.localPort},"token":"t"}""")
        result(RESULT_OK)
        val svc = service()
        assertEquals("Connecting…", text(statusTitle))
        val phone = phone("ok")
        until { status == "Mirroring to 127.0.0.1" && v(btnStop).isShown }
        assertEquals("Mirroring", text(statusTitle))
        focused = obtain().apply { text = "hi " }
        phone.getOutputStream().write(("{\"type\":\"tap\",\"x\":0.5,\"y\":0.5}\n{\"type\":\"text\",\"text\":\"there\"}\n" +
            "{\"type\":\"swipe\",\"x1\":0,\"y1\":0,\"x2\":1,\"y2\":0.5}\n").toByteArray())
        until { shadowOf(control).gesturesDispatched.size == 2 }
        assertEquals("hi there", shadowOf(focused).performedActionsWithArgs[0].second.getCharSequence(ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        val p = shadowOf(control).gesturesDispatched[1].description().getStroke(0).path.approximate(1f)
        val m = control.resources.displayMetrics
        assertEquals(listOf(0f, 0f, m.widthPixels.toFloat(), m.heightPixels / 2f), listOf(p[1], p[2], p[p.size - 2], p[p.size - 1]))
        click(btnStop)
        svc.onStartCommand(shadowOf(a).nextStartedService.also { assertEquals("stop", it.action) }, 0, 2)
        assertEquals("Not connected", text(statusTitle))
        assertTrue(!v(btnStop).isShown && !running && shadowOf(svc).isForegroundStopped && phone.getInputStream().read() < 0)
    }

    @Test
    fun failuresEndTheSessionWithTheirReason() {
        mirror()
        phone("no")
        until { status == "The PC rejected this phone" }
        assertEquals("Connection problem", text(statusTitle))
        mirror()
        val phone = phone("ok")
        until { status == "Mirroring to localhost" }
        phone.close()
        until { status == "Connection to the PC was lost" }
        mirror(port = ServerSocket(0).use { it.localPort })
        until { status == "Could not reach the PC" }
        Robolectric.buildService(MirrorService::class.java, Intent()).create().startCommand(0, 1)
        assertEquals("Screen capture cannot start" to false, status to running)
    }
}
