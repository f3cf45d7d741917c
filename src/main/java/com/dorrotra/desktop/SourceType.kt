/*
 * Lists the two source kinds, XTREAM and M3U.
 */
package com.dorrotra.desktop

enum class SourceType { XTREAM, M3U }
