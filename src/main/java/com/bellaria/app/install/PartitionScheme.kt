/*
 * The partition table to write; useGpt is true only for GPT.
 */
package com.bellaria.app.install

enum class PartitionScheme(val useGpt: Boolean) { MBR(false), GPT(true) }
