package com.dorrotra.desktop

/** A release of the app, with its MSI download link and checksum. */
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val msiUrl: String,
    val sha256: String,
    val notes: String,
)
