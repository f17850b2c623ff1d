/*
 * Summarises a data partition's total and free bytes, file count, bootable and zero-byte bootable
 * entries, and whether it was truncated.
 */
package com.bellaria.app.inspect

data class DataPartitionInfo(
    val totalBytes: Long,
    val freeBytes: Long,
    val fileCount: Int,
    val bootableCount: Int,
    val bootableNames: List<String>,
    val truncated: Boolean,
    val zeroByteBootableCount: Int = 0,
    val zeroByteBootableNames: List<String> = emptyList(),
)
