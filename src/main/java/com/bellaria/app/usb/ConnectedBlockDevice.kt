/*
 * Wraps a block driver so that every read and write first asks the supplied connection check and
 * fails with an IOException once the drive is reported gone; size queries and init pass straight
 * through unchecked.
 */
package com.bellaria.app.usb

import java.io.IOException
import java.nio.ByteBuffer

import me.jahnen.libaums.core.driver.BlockDeviceDriver

internal class ConnectedBlockDevice(
    private val delegate: BlockDeviceDriver,
    private val isConnected: () -> Boolean,
) : BlockDeviceDriver {
    override val blockSize: Int get() = delegate.blockSize
    override val blocks: Long get() = delegate.blocks

    override fun init() = delegate.init()

    override fun read(deviceOffset: Long, buffer: ByteBuffer) {
        checkConnected()
        delegate.read(deviceOffset, buffer)
    }

    override fun write(deviceOffset: Long, buffer: ByteBuffer) {
        checkConnected()
        delegate.write(deviceOffset, buffer)
    }

    private fun checkConnected() {
        if (!isConnected()) throw IOException("USB drive disconnected")
    }
}
