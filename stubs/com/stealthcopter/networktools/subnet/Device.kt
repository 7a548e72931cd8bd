// Stand-in for com.stealthcopter.networktools.subnet.Device (see SubnetDevices.kt). A loopback
// address has no MAC, and no name service is asked, so hostname and mac stay null.
package com.stealthcopter.networktools.subnet

class Device(val ip: String?) {
  val hostname: String? = null
  val mac: String? = null
}
