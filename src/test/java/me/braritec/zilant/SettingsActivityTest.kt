package me.braritec.zilant

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import cn.pedant.SweetAlert.SweetAlertDialog
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class SettingsActivityTest : UnitsTest() {

  /**
   * Kept so that the last test can pass the settings result to the unit screen that started it.
   */
  lateinit var device: DeviceActivity

  /** Opens the unit at 127.0.0.2 with its status reply, as the list does, and its settings from there. */
  private fun open(): ActivityController<SettingsActivity> {
    val reply = Request().sendRequestOnce("127.0.0.2", 23, Request.statusRequestArguments.clone(), true)
    val intent = Intent().putExtra("ip", "127.0.0.2").putExtra("settings", reply)
    device = Robolectric.buildActivity(DeviceActivity::class.java, intent).setup().get()
    device.findViewById<View>(R.id.settings).performClick()
    return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(device).nextStartedActivityForResult.intent).setup()
  }

  private fun text(settings: SettingsActivity, id: Int) = text(settings.window.decorView, id)

  private fun input(settings: SettingsActivity, row: Int, value: String) {
    settings.findViewById<View>(row).performClick()
    val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
    dialog.inputEditText!!.setText(value)
    dialog.getActionButton(DialogAction.POSITIVE).performClick()
  }

  @Test fun eachKindOfRowChangesTheUnit() {
    val settings = open().get()
    settings.findViewById<View>(R.id.coline).performClick()
    // CO row position 1 writes 0 to state[6], which shows as Выкл.
    choose(1)
    // The exchange runs off the UI thread: the tap returns before the reply reaches the screen.
    assertEquals("Вкл", text(settings, R.id.coonoff))
    // The number row writes -5 to temperatureOn, state[7].
    input(settings, R.id.temponline, "-5")
    settings.findViewById<View>(R.id.heaterline).performClick()
    // Heater position 2 writes 2 to state[9], shown as Включен условно.
    choose(2)
    idleUntil { listOf("Выкл", "-5°", "Включен условно") == listOf(R.id.coonoff, R.id.tempon, R.id.heater).map { text(settings, it) } }
    assertEquals(listOf<Byte>(0, -5), listOf(single.state[6], single.state[7]))
    assertEquals(2.toByte(), single.state[9])
  }

  @Test fun temperatureThatIsNoNumberSendsNothing() {
    val settings = open().get()
    input(settings, R.id.tempoffline, "тепло")
    // temperatureOff, state[8], keeps its starting 10, and with no reply no result is set.
    assertEquals(10.toByte(), single.state[8])
    assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).resultCode)
  }

  @Test fun syncRowShowsOnlyForASlave() {
    val settings = open().get()
    // The single's deviceType byte starts at 0, so the sync row is hidden.
    assertEquals(View.GONE, settings.findViewById<View>(R.id.synchedline).visibility)
    settings.findViewById<View>(R.id.devicetypeline).performClick()
    // Position 2 writes deviceType 2, after which the sync row shows.
    choose(2)
    idleUntil { settings.findViewById<View>(R.id.synchedline).visibility == View.VISIBLE }
    assertEquals(2.toByte(), single.state[10])
  }

  @Test fun masterOnlyWhenNoOtherUnitIsMaster() {
    val settings = open().get()
    settings.findViewById<View>(R.id.devicetypeline).performClick()
    choose(1)
    val sync = ShadowDialog.getLatestDialog() as SweetAlertDialog
    assertEquals("Синхронизация", sync.titleText)
    idleUntil { !sync.isShowing }
    assertEquals(0.toByte(), single.state[10])

    // With no other master left, the same choice goes through and writes 1.
    master.state[10] = 0
    settings.findViewById<View>(R.id.devicetypeline).performClick()
    choose(1)
    idleUntil { text(settings, R.id.devicetype) == "Мастер" }
    assertEquals(1.toByte(), single.state[10])
  }

  @Test fun pollsTheUnitWhileShownAndUpReturnsTheStateThroughTheUnitScreen() {
    val controller = open()
    val settings = controller.get()
    single.state[9] = 0
    // Moving the main looper's clock five seconds on lets a poll fetch the heater byte, now 0.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    idleUntil { text(settings, R.id.heater) == "Выключен" }

    // Once paused, the unit's heater byte turns 1, yet ten more seconds still show Выключен, so no
    // poll ran.
    controller.pause()
    single.state[9] = 1
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    assertEquals("Выключен", text(settings, R.id.heater))

    val toolbar = settings.findViewById<Toolbar>(R.id.toolbar_actionbar)
    (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
    assertEquals(true, settings.isFinishing)
    // Handing the settings result to the unit screen makes it set its own result with the ip and
    // the latest state, heater 0.
    shadowOf(device).receiveResult(settings.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
    val back = shadowOf(device).resultIntent
    assertEquals("127.0.0.2", back.getStringExtra("ip"))
    assertEquals(0.toByte(), DeviceSettings(back.getByteArrayExtra("settings")).heater)
  }
}
