/*
 * Immutable record of a pack's path, hash, version string, size, hash flag and optional warning.
 */
package com.meltavel.android

data class InstalledGameInfo(
    val pckPath: String,
    val sha256: String,
    val godotVersion: String,
    val sizeBytes: Long,
    val isKnownHash: Boolean,
    val warningMessage: String?,
)
