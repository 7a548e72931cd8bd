/*
 * Renders each scanned device as a list row showing its saved name or IP, mode, speed and
 * temperature. Tapping a row opens DeviceActivity with the device's IP and raw settings, and the
 * result goes back to the hosting activity. Long-pressing renames the device, storing the name per
 * IP in SharedPreference.
 */
package me.braritec.zilant

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog

class DevicesAdapter(val mCtx : Context, val layoutId : Int, val devicesList : List<Devices>) : ArrayAdapter<Devices>(mCtx, layoutId, devicesList) {

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    val layoutInflater = LayoutInflater.from(mCtx)
    // A recycled row may be passed in, so every view property below is set again on each call.
    val view = convertView ?: layoutInflater.inflate(layoutId, null)
    val sharedPreference = SharedPreference(mCtx)
    val mContext = parent.context
    val deviceIp = devicesList[position].ip.toString()
    val name = sharedPreference.getName(deviceIp)
    val ip = view.findViewById<TextView>(R.id.ip)
    val namedev = view.findViewById<TextView>(R.id.name)
    val ismaster = view.findViewById<ImageView>(R.id.ismaster)
    // Hidden first because a recycled row may still show the icon from another device.
    ismaster.visibility = View.GONE
    if(devicesList[position].settings.deviceType == 1.toByte()) ismaster.visibility = View.VISIBLE
    // With no saved name the IP becomes the title and this line is blank; with a name, the name is
    // the title and the IP sits below it.
    ip.text =  if(name == null) "" else deviceIp
    namedev.text =  name ?: deviceIp
    val devicesmode = view.findViewById<TextView>(R.id.devicesmode)
    devicesmode.text = DeviceActivity.getModeName(devicesList[position].settings.mode)
    val devicesspeed = view.findViewById<TextView>(R.id.devicesspeed)
    devicesspeed.text = DeviceActivity.getSpeedVal(devicesList[position].settings.speed)
    val devicestemperature = view.findViewById<TextView>(R.id.devicestemperature)
    devicestemperature.text = DeviceActivity.getTemperature(devicesList[position].settings.temperature)
    view.setOnClickListener {
      val intent = Intent(view.context, DeviceActivity::class.java)
      intent.putExtra("ip", devicesList[position].ip)
      intent.putExtra("settings", devicesList[position].bSettings)
      (mContext as Activity).startActivityForResult(intent, 0)
    }
    view.setOnLongClickListener {v ->
      MaterialDialog.Builder(v.context)
        .title("Название сети")
        .input(namedev.text, namedev.text) { _, input->
          sharedPreference.addName(deviceIp, input.toString())
          // Redraws the rows so getView reads the new name back from SharedPreference.
          notifyDataSetChanged()
        }
        .show()
      // Returning true consumes the long press so the click listener does not also fire.
      true
    }
    return view
  }
}
