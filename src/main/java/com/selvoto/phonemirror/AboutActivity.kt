package com.selvoto.phonemirror

import android.os.*
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar

class AboutActivity : AppCompatActivity() {

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.activity_about)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<TextView>(R.id.appVer).text = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.copyright).text = "© ${getString(R.string.developer_name)}"

        fill(R.id.aboutList,
            "Website" to getString(R.string.website),
            "Contact" to getString(R.string.contact_email))
        fill(R.id.sysList,
            "Android" to Build.VERSION.RELEASE,
            "Device" to Build.MODEL,
            "Address" to (PcInstallers.localIp() ?: "—"))
    }

    private fun fill(list: Int, vararg rows: Pair<String, String>) {
        val parent = findViewById<ViewGroup>(list)
        for ((k, v) in rows) {
            val row = layoutInflater.inflate(R.layout.item_kv, parent, false)
            row.findViewById<TextView>(R.id.k).text = k
            row.findViewById<TextView>(R.id.v).text = v
            parent.addView(row)
        }
    }
}
