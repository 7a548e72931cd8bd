// Stand-in for com.stealthcopter.networktools, which no registry serves: the members that
// MainActivity calls. Its local address is this machine's loopback, 127.0.0.1, so it checks
// 127.0.0.1 to 127.0.0.254 and never scans or sends to any other address.
package com.stealthcopter.networktools

import com.stealthcopter.networktools.subnet.Device
import java.net.InetAddress
import kotlin.concurrent.thread

class SubnetDevices private constructor(private val prefix: String) {

  interface OnSubnetDeviceFound {
    fun onDeviceFound(device: Device)
    fun onFinished(devicesFound: ArrayList<Device>)
  }

  /**
   * Checks every address of the subnet on a background thread, reports each one that answers,
   * then hands all of them to onFinished.
   */
  fun findDevices(listener: OnSubnetDeviceFound): SubnetDevices {
    thread {
      val devicesFound = ArrayList<Device>()
      for (i in 1..254) {
        val address = InetAddress.getByName(prefix + i)
        if (address.isReachable(1000)) {
          val device = Device(address.hostAddress)
          devicesFound.add(device)
          listener.onDeviceFound(device)
        }
      }
      listener.onFinished(devicesFound)
    }
    return this
  }

  companion object {
    fun fromLocalAddress() = SubnetDevices("127.0.0.")
  }
}
