package com.bellaria.app.inspect

/**
 * DriveInspector.inspect collects notes in a LinkedHashSet, so each appears at most once, in the
 * order added.
 */
enum class DriveNote {
    /** Device is blank/unrecognized (no MBR signature). */
    DISK_EMPTY,
    /** Disk has a partition table but not Ventoy's partition layout. */
    NOT_VENTOY,
    /** Ventoy detected but the version couldn't be read from GRUB.CFG. */
    VERSION_UNREADABLE,
    /** Capacity exceeds what the MBR layout can address; GPT is recommended. */
    GPT_RECOMMENDED_OVER_2TB,
    /** Bundled Ventoy is newer than the stick's  -  Update Ventoy available. */
    UPDATE_AVAILABLE,
    /** Stick runs the bundled Ventoy  -  nothing to update. */
    UP_TO_DATE,
    /** The stick runs a newer Ventoy than the bundled one. */
    NEWER_THAN_BUNDLED,
}
