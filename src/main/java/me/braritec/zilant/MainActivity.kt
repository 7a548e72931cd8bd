/*
 * Finds devices on the local WiFi subnet and lists them. On start and on each refresh it checks
 * that WiFi is on and connected, and otherwise offers a dialog that opens WiFi settings. When
 * connected, getDevices shows a progress dialog, scans the subnet, sends each host a status
 * request and keeps only the hosts that return a valid reply. devicesList is shared with the
 * adapter, so scan results and settings returned from DeviceActivity are written into it before
 * the adapter redraws.
 */
package me.braritec.zilant

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.stealthcopter.networktools.SubnetDevices
import com.stealthcopter.networktools.subnet.Device
import java.util.ArrayList

class MainActivity : AppCompatActivity() {
  var devicesList: MutableList<Devices> = ArrayList()
  lateinit var adapter: DevicesAdapter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_actionbar))
    findViewById<FloatingActionButton>(R.id.refresh_button).setOnClickListener {
      // Cleared first because setDevices appends rather than replaces.
      devicesList.clear()
      doConnect()
    }

    doConnect()

  }


  private fun doConnect(){
    if(checkWifiOn()){
      if(checkWifiConnection()){
        setDevices()
      }else {
        intentWifiSettings("Подключитесь к сети WiFi", "Подключиться")
      }
    }else{
      intentWifiSettings("Включите WiFi и подключитесь к сети", "Включить")
    }
  }

  private fun checkWifiOn(): Boolean {
    val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    return wifiManager.isWifiEnabled
  }

  private fun checkWifiConnection(): Boolean {
    val connManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!!
    return mWifi.isConnected
  }

  fun intentWifiSettings(titleText : String, confirmText : String){
    SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
      .setTitleText(titleText)
      .setConfirmText(confirmText)
      .setConfirmClickListener {
        startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
      }.show()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if(resultCode == Activity.RESULT_OK && data != null) {
      val bytes = data.getByteArrayExtra("settings")
      val ip = data.getStringExtra("ip")
      // Replaces every entry whose IP matches the one DeviceActivity returned and parses the
      // returned bytes; a missing settings extra gives default settings and a null raw copy.
      for(i in 0 until devicesList.size){
        if(devicesList[i].ip.equals(ip)) {
          devicesList[i] = Devices(
            devicesList[i].hostname,
            devicesList[i].ip,
            devicesList[i].mac,
            DeviceSettings(bytes),
            bytes)
        }
      }
      // This relies on adapter having been assigned by a finished scan in setDevices.
      adapter.notifyDataSetChanged()
    }
  }

  fun setDevices(){
    getDevices(this, this, true) { d ->
      devicesList.addAll(d)
      val deviceslist = findViewById<ListView>(R.id.deviceslist)
      // A new adapter is built over the same shared list on each scan.
      adapter = DevicesAdapter(this, R.layout.device, devicesList)
      deviceslist.adapter = adapter
    }
  }

  companion object {
    /**
     * isStart only picks the progress title; func receives the devices that answered.
     */
    fun getDevices(activity: Activity, context: Context, isStart : Boolean, func: (d : List<Devices>) -> Unit) {
      val pDialog = SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE)
      pDialog.progressHelper.barColor = Color.parseColor("#027474")
      if(isStart) pDialog.titleText = "Поиск устройств"
      else pDialog.titleText = "Синхронизация"
      // It cannot be cancelled, so the user waits until the scan and every status request finish.
      pDialog.setCancelable(false)
      pDialog.show()

      val answerDeviceList : ArrayList<Devices> = ArrayList<Devices>()
      val devicesFind = SubnetDevices.fromLocalAddress()
      devicesFind.findDevices(object : SubnetDevices.OnSubnetDeviceFound {
        override fun onDeviceFound(device: Device) {
        }

        override fun onFinished(devicesFound: ArrayList<Device>) {
          for (device in devicesFound) {
            val hostname = if(device.hostname == null) "" else device.hostname
            val ip = if(device.ip == null) "" else device.ip
            val mac = if(device.mac == null) "" else device.mac
            var reply : ByteArray? = null
            if(ip != "")
              // AsyncTask takes only strings, so the frame travels as Base64 and "1" asks for a
              // reply; get() blocks until this host answers or times out, so the hosts are queried
              // one at a time.
              reply = Request().execute(ip, Base64.encodeToString(Request.statusRequestArguments, Base64.NO_WRAP), "1").get()
            // Hosts that fail to connect or return a bad checksum give null and are dropped.
            if(reply != null) {
              val answerDevice = Devices(hostname, ip, mac, DeviceSettings(reply), reply)
              answerDeviceList.add(answerDevice)
            }
          }

          // Runs on the UI thread because func touches views, and the dialog is dismissed only
          // after the list is handed over.
          activity.runOnUiThread {
            func(answerDeviceList)
            pDialog.cancel()
          }
        }

      })
    }
  }
}
