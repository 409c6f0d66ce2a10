/*
 * Immutable pack header fields with a derived dotted engine version string.
 */
package com.meltavel.android

data class PckHeader(
    val formatVersion: Int,
    val godotMajor: Int,
    val godotMinor: Int,
    val godotPatch: Int,
    val flags: Int,
    val isEncrypted: Boolean,
    val pckOffset: Long,
) {
    /**
     * Recomputed on every access; for example, major 4, minor 2 and patch 1 give "4.2.1".
     */
    val godotVersionString: String get() = "$godotMajor.$godotMinor.$godotPatch"
}
