/*
 * Pairs a scanned host's identity with its parsed and raw settings bytes.
 */
package me.braritec.zilant

class Devices(val hostname: String?, val ip: String?, val mac: String?, var settings : DeviceSettings, var bSettings : ByteArray?){
  constructor(): this("", "", "", DeviceSettings(null), null)
}
