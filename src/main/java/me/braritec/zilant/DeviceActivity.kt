package me.braritec.zilant

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.MenuItem
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.menu.ActionMenuItem
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog

class DeviceActivity : AppCompatActivity() {
    lateinit var onoff: TextView
    lateinit var mode: TextView
    lateinit var speed: TextView
    lateinit var temperature: TextView
    lateinit var onoffline: LinearLayout
    lateinit var modeline: LinearLayout
    lateinit var speedline: LinearLayout
    var ip: String = ""
    var bsettings: ByteArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_actionbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        onoffline = findViewById(R.id.onoffline)
        modeline = findViewById(R.id.modeline)
        speedline = findViewById(R.id.speedline)

        onoff = findViewById(R.id.onoff)
        mode = findViewById(R.id.mode)
        speed = findViewById(R.id.speed)
        temperature = findViewById(R.id.temperature)
        bsettings = intent.getByteArrayExtra("settings")
        ip = intent.getStringExtra("ip")!!

        applySettings(DeviceSettings(bsettings))

        // "Включить" (position 0) sends 1 and "Выключить" sends 0; modes and speeds send 1, 2, 3.
        listChanges(onoffline, "Питание", arrayOf("Включить", "Выключить"), 0x9) { 1 - it }
        listChanges(modeline, "Режим", arrayOf(getModeName(1), getModeName(2), getModeName(3)), 0x2) { it + 1 }
        listChanges(speedline, "Скорость", arrayOf(getSpeedVal(1), getSpeedVal(2), getSpeedVal(3)), 0x3) { it + 1 }
        findViewById<Button>(R.id.settings).setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            intent.putExtra("ip", ip)
            intent.putExtra("settings", bsettings)
            startActivityForResult(intent, 0)
        }
    }

    /**
     * A tap on the line opens a list of the items, as SettingsActivity's rows do; the chosen one
     * sends the code with value(position).
     */
    private fun listChanges(line: LinearLayout, title: String, items: Array<String>, code: Int, value: (Int) -> Int) {
        line.setOnClickListener {
            MaterialDialog.Builder(this)
                .title(title)
                .items(*items)
                .itemsCallback({dialog, itemview, position, text -> sendChange(code, value(position))})
                .show()
        }
    }

    /**
     * Sends the frame 0xFE, 0x1, code, value and the CRC slot, as SettingsActivity's rows build it.
     */
    private fun sendChange(code: Int, value: Int) {
        val bb = byteArrayOf(0xFE.toByte(), 0x1, code.toByte(), value.toByte(), 0)
        // The reply comes on the UI thread. If it is null, the previous settings, result and screen
        // stay as they were.
        Request { showReply(it ?: return@Request) }.execute(ip, Base64.encodeToString(bb, Base64.NO_WRAP), "1")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val bytes = data?.getByteArrayExtra("settings")
        if (resultCode == Activity.RESULT_OK && bytes != null) showReply(bytes)
    }

    private fun showReply(bytes: ByteArray) {
        bsettings = bytes
        val intent = Intent()
        intent.putExtra("ip", ip)
        intent.putExtra("settings", bytes)
        // The list reads "ip" and "settings" from this result when the screen closes.
        setResult(Activity.RESULT_OK, intent)
        applySettings(DeviceSettings(bytes))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow comes as an ActionMenuItem, as in SettingsActivity.
        if (item is ActionMenuItem){
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun applySettings(t: DeviceSettings) {
        if(t.isOn == 1.toByte()) onoff.text = "Вкл" else onoff.text = "Выкл"
        mode.text = getModeName(t.mode)
        speed.text = getSpeedVal(t.speed)
        temperature.text = getTemperature(t.temperature)
    }

    companion object {
        /**
         * Unknown codes give an empty label, as SettingsActivity's do.
         */
        fun getModeName(x: Byte): String = when(x){
            1.toByte() -> "Рекуперация"
            2.toByte() -> "Приток"
            3.toByte() -> "Вытяжка"
            else -> ""
        }

        fun getSpeedVal(x: Byte): String = if(x in 1..3) "Скорость $x" else ""

        fun getTemperature(x: Byte): String = x.toString() + '°'
    }
}
