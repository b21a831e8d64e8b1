/*
 * Integer codes identifying frame kinds, numbered consecutively from 0x01 to 0x0A.
 */
package com.vellania.app.link

object FrameType {
    const val HELLO = 0x01
    const val ACCEPT = 0x02
    const val REJECT = 0x03
    const val CARD = 0x04
    const val FMETA = 0x05
    const val FCHUNK = 0x06
    const val FEND = 0x07
    const val UPG_REQ = 0x08
    const val UPG_OFFER = 0x09
    const val UPG_FAIL = 0x0A
}
