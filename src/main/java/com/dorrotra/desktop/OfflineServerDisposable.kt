/*
 * Compose dispose result that closes whatever offline server the shared state holds when disposed,
 * skipping null.
 */
package com.dorrotra.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class OfflineServerDisposable(
    private val offlineServer: MutableState<OfflineVideoServer?>
) : DisposableEffectResult {
    override fun dispose() {
        offlineServer.value?.close()
    }
}
