/*
 * Sends one command frame to a device over TCP port 23 in the background and can read back a
 * 15-byte reply. getCRC writes the last byte of the frame before sending, and a reply is returned
 * only when its last byte matches its checksum.
 */
package me.braritec.zilant

import android.os.AsyncTask
import android.util.Base64

import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import kotlin.experimental.and
import kotlin.experimental.xor

/**
 * onReply, when given, gets the reply (or null) on the UI thread once the exchange has ended.
 */
class Request(val onReply: ((ByteArray?) -> Unit)? = null) : AsyncTask<String, Void, ByteArray?>() {

  companion object {
    /**
     * The final zero is a placeholder that the checksum overwrites.
     */
    val statusRequestArguments = byteArrayOf(0xfe.toByte(), 0x01, 0x01, 0x09, 0x00)
  }

  val RESPONSESIZE = 15

  /**
   * params are expected as the IP, the Base64-encoded frame and "1" when a reply should be read.
   */
  override fun doInBackground(vararg params: String?): ByteArray? {
    val ip = params[0]!!
    val args = Base64.decode(params[1]!!, Base64.NO_WRAP)
    val isResponse = params[2]!! == "1"
    return sendRequestOnce(ip, 23, args, isResponse)
  }

  override fun onPostExecute(result: ByteArray?) {
    onReply?.invoke(result)
  }

  /**
   * CRC-8 over every byte but the last, starting at 0xFF with polynomial 0x31; for example, a
   * running value of 0x80 shifts to 0x100, XORs to 0x131 and truncates to 0x31.
   */
  fun getCRC(args: ByteArray): Byte {
    var res : Byte = 0xff.toByte()
    for (i in 0 until args.size-1) {
      res = res xor args[i]
      for (j in 0 until 8) {
        res = if (res and 0x80.toByte() != 0.toByte()) (res.toInt().shl(1) xor 0x31).toByte() else res.toInt().shl(1).toByte()
      }
    }
    return res
  }
  fun sendRequestOnce(url: String, port: Int, args : ByteArray, isResponse : Boolean): ByteArray? {
    args[args.size-1] = getCRC(args)
    val socket = Socket()
    try {
        // The connect and each read are bounded.
        socket.connect(InetSocketAddress(url, port), 2000)
        socket.soTimeout = 2000
        val ins = socket.getInputStream()
        val ous = socket.getOutputStream()
        val buf = ByteArray(RESPONSESIZE)
        val byte = ByteArray(1)
        ous.write(args)
        if(isResponse){
          var i = 0
          try {
            // Ends only when an exception is thrown, such as the 2000 ms read timeout or a 16th
            // byte overflowing buf.
            while (true){
              ins.read(byte)
              buf[i++] = byte[0]
            }
          }catch (e: UnknownHostException){
            e.printStackTrace()
          }catch (e: Exception){
            e.printStackTrace()
          }
        }
        // Compares the 15th byte with the checksum of the first 14; when no reply is read, buf
        // stays all zeros.
        if(buf[RESPONSESIZE-1] == getCRC(buf))
          return buf
    } catch (e: Exception) {
    } finally {
      socket.close()
    }
    return null
  }
}
