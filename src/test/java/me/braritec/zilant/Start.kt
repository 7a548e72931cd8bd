package me.braritec.zilant

import android.view.View
import org.junit.Test

/**
 * The start, not a test (the test run leaves it out): runs the app as its host does, with the two
 * stand-in units and Wi-Fi connected, and prints what each list row shows once the scan has ended.
 */
class Start : UnitsTest() {
  @Test fun start() {
    val main = launchMain()
    for (device in main.devicesList) {
      val row = row(main, device.ip!!)
      val mark = row.findViewById<View>(R.id.ismaster).visibility == View.VISIBLE
      println("${text(row, R.id.name)} | ${text(row, R.id.ip)} | ${text(row, R.id.devicesmode)} | " +
        "${text(row, R.id.devicesspeed)} | ${text(row, R.id.devicestemperature)} | master mark: ${if (mark) "yes" else "no"}")
    }
  }
}
