package me.braritec.zilant

import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import android.view.View
import cn.pedant.SweetAlert.SweetAlertDialog
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : UnitsTest() {

  /** Starts the app without a connected network and presses the warning's button. */
  private fun warn(title: String, button: String) {
    // No connectWifi call comes first, so the app starts without a connected Wi-Fi network and its
    // latest dialog is the warning.
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val dialog = ShadowDialog.getLatestDialog() as SweetAlertDialog
    assertEquals(title, dialog.titleText)
    assertEquals(button, dialog.confirmText)
    dialog.findViewById<View>(cn.pedant.SweetAlert.R.id.confirm_button).performClick()
    assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).nextStartedActivity.action)
  }

  @Test fun wifiOffAsksToTurnItOn() {
    (RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = false
    warn("Включите WiFi и подключитесь к сети", "Включить")
  }

  @Test fun wifiNotConnectedAsksToConnect() = warn("Подключитесь к сети WiFi", "Подключиться")

  @Test fun scanListsEachUnit() {
    // 127.0.0.4 never accepts and its queue of one is full, so a further connect to it gets no answer.
    val silent = ServerSocket(23, 1, InetAddress.getByName("127.0.0.4"))
    val queued = List(2) { Socket("127.0.0.4", 23) }
    val main = launchMain()
    queued.forEach { it.close() }
    silent.close()
    assertEquals(listOf("127.0.0.2", "127.0.0.3"), main.devicesList.map { it.ip })
    val row = row(main, "127.0.0.3")
    // With no stored name, the name field shows the ip and the ip field is empty. The master's
    // bytes 2, 3 and 18 give Приток, Скорость 3 and 18°.
    assertEquals(listOf("127.0.0.3", "", "Приток", "Скорость 3", "18°"),
      listOf(R.id.name, R.id.ip, R.id.devicesmode, R.id.devicesspeed, R.id.devicestemperature).map { text(row, it) })
    // Only the master's deviceType byte is 1, while the single's is 0.
    assertEquals(View.VISIBLE, row.findViewById<View>(R.id.ismaster).visibility)
    assertEquals(View.GONE, row(main, "127.0.0.2").findViewById<View>(R.id.ismaster).visibility)
  }

  @Test fun refreshScansAgainWithoutRepeats() {
    val main = launchMain()
    val before = list(main).adapter
    main.findViewById<View>(R.id.refresh_button).performClick()
    // The refresh empties the list at once, before the new scan has found anything.
    assertEquals(0, main.devicesList.size)
    // A new adapter is the sign that the second scan has ended and the list was redrawn.
    idleUntil { list(main).adapter !== before }
    // Each unit appears once, not once for each scan.
    assertEquals(listOf("127.0.0.2", "127.0.0.3"), main.devicesList.map { it.ip })
  }

  @Test fun longPressNamesAUnit() {
    val main = launchMain()
    row(main, "127.0.0.2").performLongClick()
    val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
    dialog.inputEditText!!.setText("Кухня")
    dialog.getActionButton(DialogAction.POSITIVE).performClick()
    // After naming, the name field holds the name and the ip moves into the ip field.
    val row = row(main, "127.0.0.2")
    assertEquals("Кухня", text(row, R.id.name))
    assertEquals("127.0.0.2", text(row, R.id.ip))
  }
}
