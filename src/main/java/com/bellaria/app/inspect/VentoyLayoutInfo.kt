package com.bellaria.app.inspect

/**
 * Where Ventoy's DATA and EFI partitions landed on an already-installed drive.
 * The data partition's bounds may be null when they could not be determined.
 *
 * - [dataStartSector]/[dataSectorCount]: Ventoy's data partition.
 * - [efiStartSector]/[efiSectorCount]: the VTOYEFI partition.
 */
data class VentoyLayoutInfo(
    val dataStartSector: Long?,
    val dataSectorCount: Long?,
    val efiStartSector: Long,
    val efiSectorCount: Long,
)
