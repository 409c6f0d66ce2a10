/*
 * Immutable progress snapshot: bytes done, total hint, current entry, status text.
 */
package com.meltavel.android

data class ImportProgress(
    val bytesProcessed: Long,
    val totalBytesHint: Long,
    val currentEntry: String,
    val statusText: String,
)
