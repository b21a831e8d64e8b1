/*
 * Pairs an integer frame type with its payload bytes.
 */
package com.vellania.app.link

class Frame(val type: Int, val data: ByteArray)
