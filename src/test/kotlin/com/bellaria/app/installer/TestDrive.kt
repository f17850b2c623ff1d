/*
 * Provides the installer tests with a BlockDeviceDriver over a sized, sparse temporary file, with
 * 512-byte blocks. Each write call bumps a counter, which refusal tests check to show nothing was
 * written. Tests read raw bytes and sectors to check layouts, and they run fsck.exfat on a copied
 * range of the file. makeImages runs the asset script with a chosen version and loads the three
 * images it writes.
 */
package com.bellaria.app.installer

import me.jahnen.libaums.core.driver.BlockDeviceDriver
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/** A drive backed by a sparse file; counts write calls. */
class TestDrive(val file: File, sizeBytes: Long) : BlockDeviceDriver {
    /**
     * setLength fixes the drive size up front without writing data, and blocks is derived from the
     * file length.
     */
    private val raf = RandomAccessFile(file, "rw").apply { setLength(sizeBytes) }
    var writes = 0
    override val blockSize = 512
    override val blocks get() = raf.length() / 512
    override fun init() {}
    override fun read(deviceOffset: Long, buffer: ByteBuffer) {
        // A channel read may return fewer bytes than asked for, so it loops, and adding the buffer
        // position makes each pass continue where the last stopped.
        while (buffer.hasRemaining()) raf.channel.read(buffer, deviceOffset * 512 + buffer.position())
    }
    override fun write(deviceOffset: Long, buffer: ByteBuffer) {
        // Counts calls, not bytes, so a single large write counts once.
        writes++
        raf.channel.write(buffer, deviceOffset * 512)
    }

    /**
     * Takes file byte offsets, not sectors, and the range is inclusive: 0..511 yields 512 bytes.
     */
    fun bytes(r: LongRange) = ByteArray((r.last - r.first + 1).toInt()).also { raf.seek(r.first); raf.readFully(it) }
    fun sector(n: Long) = bytes(n * 512 until n * 512 + 512)

    /** Exit code and output of `fsck.exfat -n` on a sparse copy of the given sectors. */
    fun fsckExfat(start: Long, count: Long, copy: File): Pair<Int, String> {
        // The arguments after "_" become $1 to $4 and "_" becomes $0. dd copies by byte offset and
        // byte count, and conv=sparse keeps the copy small. fsck.exfat -n only checks and never
        // repairs, and the sbin directories are added because fsck often lives there.
        val script = "dd if=\"$1\" of=\"$2\" bs=1M iflag=skip_bytes,count_bytes skip=$3 count=$4 conv=sparse status=none" +
            " && PATH=\$PATH:/usr/sbin:/sbin fsck.exfat -n \"$2\""
        val p = ProcessBuilder("bash", "-c", script, "_", file.path, copy.path, "${start * 512}", "${count * 512}")
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        // The output is read to the end before waitFor, so a full pipe cannot stall the child
        // process.
        return p.waitFor() to out
    }
}

class Images(val boot: ByteArray, val core: ByteArray, val disk: ByteArray)

/** The stand-in bundled images, as stubs/make-assets.sh makes them. */
fun makeImages(dir: File, version: String = "1.1.07"): Images {
    /**
     * inheritIO shows the script's output in the test log, and the version reaches the script
     * through its environment.
     */
    val pb = ProcessBuilder("bash", "stubs/make-assets.sh", dir.path).inheritIO()
    pb.environment()["VENTOY_VERSION"] = version
    check(pb.start().waitFor() == 0) { "make-assets.sh failed" }
    /**
     * The destructuring order follows the file list, so boot, core and disk line up.
     */
    val (boot, core, disk) = listOf("boot.img", "core.img", "ventoy.disk.img").map { File(dir, it).readBytes() }
    return Images(boot, core, disk)
}
