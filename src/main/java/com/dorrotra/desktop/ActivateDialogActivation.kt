package com.dorrotra.desktop

import androidx.compose.runtime.MutableState

/** Activation dialog : valide la clé puis ferme si OK sinon affiche l'erreur. */
internal class ActivateDialogActivation(
    private val onDone: () -> Unit,
    private val keyState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
) {
    suspend fun activate() {
        val err = License.activate(keyState.value)
        // Busy is cleared before either outcome, so the dialog is usable again even when the key
        // is rejected.
        busyState.value = false
        if (err == null) onDone() else errorState.value = err
    }
}
