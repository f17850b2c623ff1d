package com.bellaria.app.inspect

/**
 * Drive / 디스크 검사 보고서.
 */
data class DriveReport(
    val capacityBytes: Long,
    val blockSize: Int,
    val partitionStyle: PartitionStyle,
    val ventoyDetected: Boolean,
    val ventoyLayout: VentoyLayoutInfo?,
    val ventoyVersion: String?,          // 디스크의 Ventoy 버전 (없으면 null)
    val bundledVersion: String?,         // 번들 Ventoy 버전
    val updateAvailable: Boolean,
    val gptRecommended: Boolean,
    val notes: List<DriveNote>,
    val dataPartition: DataPartitionInfo? = null,  // 디스크의 실제 데이터 파티션
)
