package com.selvoto.phonemirror

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

/**
 * Everything to do with getting the Windows and Mac apps onto the PC:
 * opening the download page and sharing its link.
 */
object PcInstallers {

    /**
     * The PhoneMirror download page. The download button and the shared link
     * both go to the same place.
     */
    const val DOWNLOAD_URL = "https://downloads.example/#phonemirror"

    fun openDownloadPage(ctx: Context) {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_URL))
        )
    }

    /**
     * Hand the link to whatever app the user picks in the share sheet.
     */
    fun shareLink(ctx: Context) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "PhoneMirror for PC")
            .putExtra(
                Intent.EXTRA_TEXT,
                "Download PhoneMirror for Windows or Mac:\n$DOWNLOAD_URL"
            )
        ctx.startActivity(Intent.createChooser(send, "Share download link"))
    }

    /**
     * The phone's first IPv4 address on an active, non-loopback interface,
     * or null if there is none or the lookup fails.
     */
    fun localIp(): String? = try {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            // Prefer the wireless interface over the others.
            .sortedBy { if (it.name.startsWith("wlan")) 0 else 1 }
            .flatMap { Collections.list(it.inetAddresses) }
            .firstOrNull { it is Inet4Address }
            ?.hostAddress
    } catch (e: Exception) {
        null
    }
}
