/*
 * Checks two rules apart from the screens: a request keeps only a reply whose CRC matches, and a
 * stored name belongs to one unit at a time.
 */
package me.braritec.zilant

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class RulesTest : UnitsTest() {

  @Test fun requestTakesOnlyAReplyWithItsCrc() {
    val frame = Request.statusRequestArguments.clone()
    assertEquals(0xA1.toByte(), Request().getCRC(frame))
    val reply = Request().sendRequestOnce("127.0.0.2", 23, frame, true)!!
    assertEquals(21.toByte(), DeviceSettings(reply).temperature)

    reply[14] = (reply[14] + 1).toByte()
    ServerSocket(23, 1, InetAddress.getByName("127.0.0.4")).use { server ->
      thread { server.accept().use { it.getOutputStream().write(reply) } }
      assertNull(Request().sendRequestOnce("127.0.0.4", 23, frame, true))
    }
    // Nothing listens on 127.0.0.5.
    assertNull(Request().sendRequestOnce("127.0.0.5", 23, frame, true))
  }

  @Test fun aNameBelongsToOneUnit() {
    val names = SharedPreference(RuntimeEnvironment.getApplication())
    names.addName("127.0.0.2", "Кухня")
    names.addName("127.0.0.3", "Кухня")
    assertNull(names.getName("127.0.0.3"))
    names.addName("127.0.0.2", "Спальня")
    names.addName("127.0.0.3", "Кухня")
    assertEquals(listOf("Спальня", "Кухня"), listOf(names.getName("127.0.0.2"), names.getName("127.0.0.3")))
  }
}
