/*
 * Stand-in for the libaums library (me.jahnen.libaums:core), which the registries here do not
 * serve: only the members that Bellaria calls, written from its callers.
 */
package me.jahnen.libaums.core.driver

import java.io.IOException
import java.nio.ByteBuffer

/** A device addressed in blocks of [blockSize] bytes. */
interface BlockDeviceDriver {
    val blockSize: Int
    val blocks: Long

    @Throws(IOException::class)
    fun init()

    /** Fills the buffer's remaining bytes from block [deviceOffset] on. */
    @Throws(IOException::class)
    fun read(deviceOffset: Long, buffer: ByteBuffer)

    /** Writes the buffer's remaining bytes from block [deviceOffset] on. */
    @Throws(IOException::class)
    fun write(deviceOffset: Long, buffer: ByteBuffer)
}
