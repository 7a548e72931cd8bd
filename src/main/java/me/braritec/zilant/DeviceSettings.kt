/*
 * Holds twelve settings bytes copied from fixed offsets 2 through 13 of a device's status reply,
 * or preset defaults when the reply is null; a reply shorter than 14 bytes throws on indexing.
 */
package me.braritec.zilant

class DeviceSettings(response : ByteArray?)
{
    var mode        : Byte = if(response != null) response[2] else 0x01
    var speed       : Byte = if(response != null) response[3] else 0x02
    var isOn        : Byte = if(response != null) response[4] else 0x00
    var temperature : Byte = if(response != null) response[5] else 0xf6.toByte() //-10
    var modeTime    : Byte = if(response != null) response[6] else 0x78 //120
    var sensorCH4   : Byte = if(response != null) response[7] else 0x01
    var sensorCO    : Byte = if(response != null) response[8] else 0x01
    var temperatureOn    : Byte = if(response != null) response[9]  else 0xf6.toByte()
    var temperatureOff   : Byte = if(response != null) response[10]  else 0xf6.toByte()
    var heater      : Byte = if(response != null) response[11] else 0x01
    /**
     * A value of 1 is what makes the list row show the master icon.
     */
    var deviceType  : Byte = if(response != null) response[12] else 0x00
    var isSync      : Byte = if(response != null) response[13] else 0x01

}
