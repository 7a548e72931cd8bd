/*
 * Shows a device's settings, passed in as a byte array together with an IP address, and lets the
 * user change one field at a time through dialogs. Each choice builds a five-byte frame and hands
 * it to applyChanges. applyChanges sends the frame through Request, parses the reply, returns it
 * as the activity result and redraws the screen. While the screen is resumed, a handler sends a
 * status request every five seconds, and onPause cancels it. onCreate must run first, because it
 * fills the lateinit views, ip and settings that every listener and poll uses.
 */
package me.braritec.zilant

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.menu.ActionMenuItem
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog

class SettingsActivity : AppCompatActivity() {
    lateinit var devicetype: TextView
    lateinit var ch4onoff: TextView
    lateinit var tempon: TextView
    lateinit var tempoff: TextView
    lateinit var modetime: TextView
    lateinit var heater: TextView
    lateinit var coonoff: TextView
    lateinit var synched: TextView
    lateinit var coline: LinearLayout
    lateinit var ch4line: LinearLayout
    lateinit var temponline: LinearLayout
    lateinit var tempoffline: LinearLayout
    lateinit var modetimeline: LinearLayout
    lateinit var heaterline: LinearLayout
    lateinit var devicetypeline: LinearLayout
    lateinit var synchedline: LinearLayout
    /**
     * Read from the "ip" extra and passed as the first argument of every Request.execute call.
     */
    var ip: String = ""
    /**
     * The no-argument Handler uses the looper of the thread that creates the activity, so the
     * status polls run on the UI thread.
     */
    var handler: Handler = Handler()
    var delay5Seconds: Long = 5000
    /**
     * Posts itself again after each run, so a single post keeps the poll going until onPause
     * removes it.
     */
    var getStatus: Runnable? = null
    /**
     * Raw settings bytes, replaced by every non-null reply, including replies to status polls.
     */
    var bsettings: ByteArray? = null
    /**
     * The temperature dialogs read their prefilled values from this field, so they always show the
     * last parsed reply.
     */
    lateinit var settings: DeviceSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_actionbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        coline = findViewById(R.id.coline)
        ch4line = findViewById(R.id.ch4line)
        temponline = findViewById(R.id.temponline)
        tempoffline = findViewById(R.id.tempoffline)
        modetimeline = findViewById(R.id.modetimeline)
        heaterline = findViewById(R.id.heaterline)
        devicetypeline = findViewById(R.id.devicetypeline)
        synchedline = findViewById(R.id.synchedline)

        coonoff = findViewById(R.id.coonoff)
        ch4onoff = findViewById(R.id.ch4onoff)
        tempon = findViewById(R.id.tempon)
        tempoff = findViewById(R.id.tempoff)
        modetime = findViewById(R.id.modetime)
        heater = findViewById(R.id.heater)
        devicetype = findViewById(R.id.devicetype)
        synched = findViewById(R.id.synched)
        bsettings = intent.getByteArrayExtra("settings")
        // The !! throws if the caller leaves out the "ip" extra.
        ip = intent.getStringExtra("ip")!!

        // Parsed before the listeners are set, so the first dialog opened already sees the current
        // values.
        settings = DeviceSettings(bsettings)
        applySettings(settings)

        coline.setOnClickListener { b ->
            MaterialDialog.Builder(this)
                    .title("CO")
                    .items("Включить", "Выключить")
                    .itemsCallback({dialog, itemview, position, text ->
                        var bb: ByteArray = ByteArray(5)
                        // Every frame in this activity has the same layout: byte 0 is 0xFE, byte 1
                        // is 0x1, byte 2 selects the field (here 0x6) and byte 3 holds the value,
                        // while byte 4 stays zero.
                        bb[0] = 0xFE.toByte()
                        bb[1] = 0x1
                        bb[2] = 0x6
                        // The value is inverted: position 0 ("Включить") sends 1 and position 1
                        // sends 0, which matches applySettings showing "Вкл" for 1.
                        bb[3] = (1 - position).toByte()
                        applyChanges(bb)
                    })
                    .show()
        }
        ch4line.setOnClickListener { b ->
            MaterialDialog.Builder(this)
                    .title("CH4")
                    .items("Включить", "Выключить")
                    .itemsCallback({dialog, itemview, position, text ->
                        var bb: ByteArray = ByteArray(5)
                        bb[0] = 0xFE.toByte()
                        bb[1] = 0x1
                        bb[2] = 0x7
                        // Same inversion as for CO, sent with field code 0x7.
                        bb[3] = (1 - position).toByte()
                        applyChanges(bb)
                    })
                    .show()
        }
        // The current temperatureOn fills both the hint and the prefilled text of the input.
        temponline.setOnClickListener { b ->
            MaterialDialog.Builder(this)
                    .title("°C")
                    .input(settings.temperatureOn.toString(), settings.temperatureOn.toString(), MaterialDialog.InputCallback { dialog, input ->
                        var bb: ByteArray = ByteArray(5)
                        bb[0] = 0xFE.toByte()
                        bb[1] = 0x1
                        bb[2] = 0x4
                        // Non-numeric input is dropped silently and nothing is sent. toByte keeps
                        // only the low 8 bits, so 300 is sent as 44 and -5 as 0xFB.
                        try {
                            bb[3] = Integer.parseInt(input.toString()).toByte()
                            applyChanges(bb)
                        } catch (e: NumberFormatException){}
                    })
                    .show()
        }
        tempoffline.setOnClickListener { b ->
            MaterialDialog.Builder(this)
                    .title("°C")
                    .input(settings.temperatureOff.toString(), settings.temperatureOff.toString(), MaterialDialog.InputCallback { dialog, input ->
                        var bb: ByteArray = ByteArray(5)
                        bb[0] = 0xFE.toByte()
                        bb[1] = 0x1
                        // Field code 0xA carries the off temperature, parsed and truncated the
                        // same way as the on temperature.
                        bb[2] = 0xA
                        try {
                            bb[3] = Integer.parseInt(input.toString()).toByte()
                            applyChanges(bb)
                        } catch (e: NumberFormatException){}
                    })
                    .show()
        }
        modetimeline.setOnClickListener { b ->
            MaterialDialog.Builder(this)
                    .title("Время")
                    .items("50 секунд", "90 секунд", "120 секунд")
                    .itemsCallback({dialog, itemview, position, text ->
                        var bb: ByteArray = ByteArray(5)
                        bb[0] = 0xFE.toByte()
                        bb[1] = 0x1
                        bb[2] = 0x5
                        // 50 is the default for position 0; positions 1 and 2 overwrite it. All
                        // three values fit in a signed byte, so they match getModeTime's byte
                        // constants when read back.
                        bb[3] = 50
                        when(position){
                            1 -> bb[3] = 90
                            2 -> bb[3] = 120
                        }
                        applyChanges(bb)
                    })
                    .show()
        }
        heaterline.setOnClickListener { b ->
            MaterialDialog.Builder(this)
                .title("Нагреватель")
                .items("Выключен", "Включен", "Включен условно")
                .itemsCallback({dialog, itemview, position, text ->
                    var bb: ByteArray = ByteArray(5)
                    bb[0] = 0xFE.toByte()
                    bb[1] = 0x1
                    bb[2] = 0x8
                    // The list order equals the stored code 0 to 2, the same order getHeater
                    // decodes.
                    bb[3] = position.toByte()
                    applyChanges(bb)
                })
                .show()
        }
        devicetypeline.setOnClickListener { b ->
            MaterialDialog.Builder(this)
                .title("Тип устройства блока")
                .items("Одиночный", "Мастер", "Ведомый")
                .itemsCallback({dialog, itemview, position, text ->
                    if (position == 1) {
                        // Switch to master only when no other known device is already a master
                        MainActivity.getDevices(this, this, false) { devices ->
                            var master: Boolean = true
                            // Checks every device returned; any one with deviceType 1 blocks the
                            // change, and then nothing is sent and no message appears.
                            for(device in devices){
                                if(device.settings.deviceType == 1.toByte()) master = false
                            }
                            if (master) {
                                var bb: ByteArray = ByteArray(5)
                                bb[0] = 0xFE.toByte()
                                bb[1] = 0x1
                                bb[2] = 0xB
                                bb[3] = position.toByte()
                                applyChanges(bb)
                            }
                        }
                    }else{
                        // Single (0) and slave (2) are sent without the check, with field code 0xB
                        // and the position as the value.
                        var bb: ByteArray = ByteArray(5)
                        bb[0] = 0xFE.toByte()
                        bb[1] = 0x1
                        bb[2] = 0xB
                        bb[3] = position.toByte()
                        applyChanges(bb)
                    }
                })
                .show()
        }
        synchedline.setOnClickListener { b ->
            MaterialDialog.Builder(this)
                .title("Режим работы ведомого блока")
                .items("Синхронный", "Асинхронный")
                .itemsCallback({dialog, itemview, position, text ->
                    var bb: ByteArray = ByteArray(5)
                    bb[0] = 0xFE.toByte()
                    bb[1] = 0x1
                    bb[2] = 0xC
                    // Offset by one: position 0 sends 1 ("Синх.") and position 1 sends 2
                    // ("Асинх."), matching getSynched.
                    bb[3] = (position + 1).toByte()
                    applyChanges(bb)
                })
                .show()
        }
    }

    override fun onResume() {
        // Poll the device status periodically while the screen is visible
        getStatus = Runnable {
            // The status frame goes through applyChanges, so poll replies also replace settings,
            // the result and the screen.
            applyChanges(Request.statusRequestArguments)
            handler.postDelayed(getStatus!!, delay5Seconds)
        }
        // The first request waits five seconds, and every later one follows five seconds after the
        // one before it.
        handler.postDelayed({
            applyChanges(Request.statusRequestArguments)
            handler.postDelayed(getStatus!!, delay5Seconds)
        }, delay5Seconds)
        super.onResume()
    }

    override fun onPause() {
        // A null token removes every pending callback and message on this handler, which stops the
        // poll; onResume starts a new one.
        handler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    internal fun applyChanges(bb: ByteArray) {
        // Sends the frame as Base64 without line wraps, off the UI thread, and handles the reply on
        // it. If the reply is null, the previous settings, result and screen stay as they were.
        Request { reply ->
            bsettings = reply
            if(bsettings == null) return@Request
            settings = DeviceSettings(bsettings)
            var intent = Intent()
            intent.putExtra("settings", bsettings)
            // Every successful reply overwrites the result, so the caller receives the bytes from
            // the last reply before the screen closes.
            setResult(Activity.RESULT_OK, intent)
            applySettings(settings)
        }.execute(ip, Base64.encodeToString(bb, Base64.NO_WRAP), "1")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only items of type ActionMenuItem close the screen; the super call runs in both cases.
        if (item is ActionMenuItem){
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called from onCreate and from each non-null reply, so every row reflects the latest parsed
     * settings.
     */
    private fun applySettings(t: DeviceSettings) {
        if(t.sensorCO == 1.toByte()) coonoff.text = "Вкл" else coonoff.text = "Выкл"
        if(t.sensorCH4 == 1.toByte()) ch4onoff.text = "Вкл" else ch4onoff.text = "Выкл"
        tempon.text = getTemperature(t.temperatureOn)
        tempoff.text = getTemperature(t.temperatureOff)
        modetime.text = getModeTime(t.modeTime)
        heater.text = getHeater(t.heater)
        devicetype.text = getDeviceType(t.deviceType)
        synched.text = getSynched(t.isSync)
        // The sync-mode row is shown only when the device type is 2 ("Ведомый") and is hidden for
        // every other type.
        if(t.deviceType == 2.toByte())
            synchedline.visibility = View.VISIBLE
        else
            synchedline.visibility = View.GONE
    }

    /**
     * Prints the signed byte, so 25 gives "25°" and 0xFB gives "-5°".
     */
    fun getTemperature(x: Byte): String = x.toString() + '°'

    /**
     * Any code outside 0 to 2 shows an empty string.
     */
    fun getDeviceType(x: Byte): String = when(x){
        0.toByte() -> "Одиночный"
        1.toByte() -> "Мастер"
        2.toByte() -> "Ведомый"
        else -> ""
    }

    /**
     * Codes 0 to 2 follow the order of the heater dialog; anything else shows empty.
     */
    fun getHeater(x: Byte): String = when(x){
        0.toByte() -> "Выключен"
        1.toByte() -> "Включен"
        2.toByte() -> "Включен условно"
        else -> ""
    }

    /**
     * Only the three values the time dialog sends are recognised.
     */
    fun getModeTime(x: Byte): String = when(x){
        50.toByte() -> "50 секунд"
        90.toByte() -> "90 секунд"
        120.toByte() -> "120 секунд"
        else -> ""
    }

    /**
     * Codes 1 and 2 are the values the sync dialog sends; any other byte shows empty.
     */
    fun getSynched(x: Byte): String = when(x){
        1.toByte() -> "Синх."
        2.toByte() -> "Асинх."
        else -> ""
    }
}
