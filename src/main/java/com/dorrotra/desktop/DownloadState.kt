/*
 * The states a download can be in, including paused and failed.
 */
package com.dorrotra.desktop

enum class DownloadState { QUEUED, DOWNLOADING, PAUSED, FAILED, COMPLETE }
