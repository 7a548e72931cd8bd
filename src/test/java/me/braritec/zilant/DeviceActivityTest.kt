package me.braritec.zilant

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DeviceActivityTest : UnitsTest() {

  @Test fun powerModeAndSpeedReachTheUnitAndTheList() {
    val main = launchMain()
    row(main, "127.0.0.2").performClick()
    val opened = shadowOf(main).nextStartedActivityForResult
    // The unit screen starts from the very intent the list sent, so it gets the same ip and status
    // reply.
    val device = Robolectric.buildActivity(DeviceActivity::class.java, opened.intent).setup().get()
    assertEquals(listOf("Выкл", "Рекуперация", "Скорость 2", "21°"), screen(device))

    // Power position 0 sends 1 - 0 = 1, mode position 2 sends 3 and speed position 0 sends 1. So
    // mode, speed and isOn, the unit's first three state bytes, become 3, 1, 1.
    device.findViewById<View>(R.id.onoffline).performClick()
    choose(0)
    device.findViewById<View>(R.id.modeline).performClick()
    choose(2)
    device.findViewById<View>(R.id.speedline).performClick()
    choose(0)
    // The tap returns before the unit's reply reaches the screen.
    assertEquals("Скорость 2", text(device.window.decorView, R.id.speed))
    idleUntil { screen(device) == listOf("Вкл", "Вытяжка", "Скорость 1", "21°") }
    assertEquals(listOf<Byte>(3, 1, 1), single.state.take(3))

    val result = shadowOf(device)
    shadowOf(main).receiveResult(opened.intent, result.resultCode, result.resultIntent)
    val row = row(main, "127.0.0.2")
    assertEquals(listOf("Вытяжка", "Скорость 1"), listOf(text(row, R.id.devicesmode), text(row, R.id.devicesspeed)))
  }

  private fun screen(device: DeviceActivity) = listOf(R.id.onoff, R.id.mode, R.id.speed, R.id.temperature).map { text(device.window.decorView, it) }
}
