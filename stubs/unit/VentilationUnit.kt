// Stand-in for a ventilation unit, a device that can't be had here: a TCP server on port 23 of
// the one loopback address it is given (never the wildcard address), holding the unit's 12 state
// bytes. A frame whose start byte and CRC are right sets the field of its code (the status request
// and unknown codes change nothing) and gets the 15-byte reply: 0xFE, 0x01, the state, the CRC.
// The connection then closes. A wrong frame gets no reply.
package unit

import java.io.Closeable
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class VentilationUnit(address: String, val state: ByteArray) : Closeable {
  private val server = ServerSocket(23, 50, InetAddress.getByName(address))

  init {
    thread(isDaemon = true) {
      while (!server.isClosed) {
        try {
          server.accept().use { socket ->
            val frame = ByteArray(5)
            DataInputStream(socket.getInputStream()).readFully(frame)
            if (frame[0] == 0xFE.toByte() && frame[4] == crc(frame)) socket.getOutputStream().write(apply(frame))
          }
        } catch (e: Exception) {}
      }
    }
  }

  @Synchronized private fun apply(frame: ByteArray): ByteArray {
    FIELDS[frame[2].toInt()]?.let { state[it] = frame[3] }
    val reply = byteArrayOf(0xFE.toByte(), 0x01) + state + 0
    reply[14] = crc(reply)
    return reply
  }

  override fun close() = server.close()

  companion object {
    /** Set code to the index of its field in the state (the reply offset less 2). */
    val FIELDS = mapOf(0x02 to 0, 0x03 to 1, 0x09 to 2, 0x05 to 4, 0x07 to 5, 0x06 to 6,
      0x04 to 7, 0x0A to 8, 0x08 to 9, 0x0B to 10, 0x0C to 11)

    /** CRC-8, polynomial 0x31, start 0xFF, over every byte but the last. */
    fun crc(bytes: ByteArray): Byte {
      var crc = 0xFF
      for (i in 0 until bytes.size - 1) {
        crc = crc xor (bytes[i].toInt() and 0xFF)
        repeat(8) { crc = (if (crc and 0x80 != 0) (crc shl 1) xor 0x31 else crc shl 1) and 0xFF }
      }
      return crc.toByte()
    }
  }
}
