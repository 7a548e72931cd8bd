package me.braritec.zilant

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import unit.VentilationUnit

/**
 * Runs two stand-in units while a test runs: 127.0.0.2, single, and
 * 127.0.0.3, master. State bytes: mode, speed, isOn, temperature, modeTime, CH4, CO,
 * temperatureOn, temperatureOff, heater, deviceType, isSync.
 */
@RunWith(RobolectricTestRunner::class)
abstract class UnitsTest {
  val single = VentilationUnit("127.0.0.2", byteArrayOf(1, 2, 0, 21, 90, 1, 1, 5, 10, 1, 0, 1))
  val master = VentilationUnit("127.0.0.3", byteArrayOf(2, 3, 1, 18, 120, 0, 0, 3, 8, 2, 1, 1))

  @After fun stopUnits() {
    single.close()
    master.close()
  }

  /** Turns Wi-Fi on and connects it, as the phone would. */
  fun connectWifi() {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
      NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
  }

  /** Lets the main looper's clock run until the condition holds; background threads go on meanwhile. */
  fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
  }

  /** Launches the app with Wi-Fi connected and waits until the scan has listed the units. */
  fun launchMain(): MainActivity {
    connectWifi()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idleUntil { list(main).adapter != null }
    return main
  }

  fun list(main: MainActivity): ListView = main.findViewById(R.id.deviceslist)

  /** The row for the ip, as the list draws it. */
  fun row(main: MainActivity, ip: String): View {
    val list = list(main)
    val position = main.devicesList.indexOfFirst { it.ip == ip }
    return list.adapter.getView(position, null, list)
  }

  fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

  /** Picks an item of the list dialog that is showing. */
  fun choose(position: Int) {
    val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
    shadowOf(Looper.getMainLooper()).idle()
    dialog.recyclerView.getChildAt(position).performClick()
  }
}
