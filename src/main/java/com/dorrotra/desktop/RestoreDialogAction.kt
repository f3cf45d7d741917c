package com.dorrotra.desktop

import androidx.compose.runtime.MutableState

// Sem desafio pendente, pede um código para o e-mail informado;
// com desafio, confirma o código digitado.
internal suspend fun restoreDialogAction(
    onDone: () -> Unit,
    challenge: MutableState<String?>,
    email: MutableState<String>,
    info: MutableState<String?>,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val ch = challenge.value
    if (ch == null) {
        val (c, e) = License.restoreRequest(email.value)
        // A null challenge is left as is after a failed request, so the next call asks for a new
        // code again.
        if (c != null) challenge.value = c else info.value = e
        busy.value = false
        return
    }
    // Every path clears busy; onDone runs only after a confirm that returns no error.
    val err = License.restoreConfirm(ch, code.value)
    if (err == null) {
        busy.value = false
        onDone()
    } else {
        info.value = err
        busy.value = false
    }
}
