package com.selvoto.phonemirror

import android.accessibilityservice.*
import android.graphics.Path
import android.os.Bundle
import android.view.accessibility.*
import org.json.JSONObject

class ControlService : AccessibilityService() {

    companion object {
        var instance: ControlService? = null
            private set
    }

    override fun onServiceConnected() {
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    /** A tap or swipe at fractions of the screen, or text typed into the focused field. */
    fun handle(cmd: JSONObject) {
        val m = resources.displayMetrics
        fun x(key: String) = cmd.getDouble(key).toFloat() * m.widthPixels
        fun y(key: String) = cmd.getDouble(key).toFloat() * m.heightPixels
        when (cmd.optString("type")) {
            "tap" -> gesture(Path().apply { moveTo(x("x"), y("y")) }, 50)
            "swipe" -> gesture(Path().apply { moveTo(x("x1"), y("y1")); lineTo(x("x2"), y("y2")) }, 300)
            "text" -> findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.let {
                val typed = Bundle()
                typed.putCharSequence(
                    AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                    "${it.text ?: ""}${cmd.getString("text")}"
                )
                it.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, typed)
            }
        }
    }

    private fun gesture(path: Path, ms: Long) = dispatchGesture(
        GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(path, 0, ms)).build(), null, null
    )
}
