package com.bellaria.app.inspect

/**
 * Which partitioning scheme a drive uses.
 *
 * - [GPT]: a GUID partition table.
 * - [MBR]: a classic MBR partition table.
 * - [NONE]: no partition table at all.
 */
enum class PartitionStyle { NONE, MBR, GPT }
