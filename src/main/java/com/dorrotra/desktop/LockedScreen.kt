/*
 * Shown for a Locked licence state, with the lock title and message and the paths out of it:
 * activating with a key, restoring through an e-mailed code, buying, contacting support, or
 * checking again. One nullable string picks the open dialog, either "activate" or "restore". Each
 * dialog closes itself and calls model.checkLicense when it completes. Both dialogs keep their
 * input, busy flag and messages in local state and pass that state to ActivateDialogActivation or
 * restoreDialogAction, which run in a coroutine from the dialog's own scope.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * l supplies the text and the purchase and support links; whether the app unlocks is decided only
 * through model.checkLicense.
 */
@Composable
fun LockedScreen(model: AppModel, l: LicenseState.Locked) {
    // null means no dialog is open.
    var dialog by remember { mutableStateOf<String?>(null) }
    Centered {
        Logo(96); Gap(18)
        Text(l.title, color = gold, fontSize = 22.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Gap(8)
        Text(l.message, color = Color.White, textAlign = TextAlign.Center)
        Gap(22)
        Row {
            GoldButton("Activate Premium") { dialog = "activate" }
            Gap(width = 10)
            GhostButton("Restore Premium") { dialog = "restore" }
        }
        Gap(10)
        Row {
            GhostButton("Buy Premium") { openLink(l.access.purchaseUrl) }
            // The WhatsApp button and its gap appear only when a support URL is set.
            if (l.access.support.whatsappUrl.isNotBlank()) {
                Gap(width = 10)
                GhostButton("WhatsApp ${l.access.support.name}") { openLink(l.access.support.whatsappUrl) }
            }
        }
        Gap(10)
        // Remembered on model, so the same click handler is kept across recompositions.
        TextButton(onClick = remember(model) { LockedCheckLicense(model) }) { Text("Check again", color = gold) }
    }
    // The when has no else branch, so any other value shows no dialog.
    when (dialog) {
        "activate" -> ActivateDialog(onDismiss = { dialog = null }) { dialog = null; model.checkLicense() }
        "restore" -> RestoreDialog(onDismiss = { dialog = null }) { dialog = null; model.checkLicense() }
    }
}

/**
 * onDone runs after a successful activation; onDismiss closes the dialog without checking
 * anything.
 */
@Composable
private fun ActivateDialog(onDismiss: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // These states are handed to ActivateDialogActivation, which updates them as the activation
    // runs.
    val key = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Activate Premium") },
        text = {
            Column {
                OutlinedTextField(key.value, { key.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Premium key") })
                // An error is shown only when it is non-blank, and it is cleared each time
                // Activate is pressed.
                if (error.value.isNotBlank()) { Gap(8); Text(error.value, color = danger) }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy.value && key.value.isNotBlank(), onClick = {
                busy.value = true; error.value = ""
                scope.launch { ActivateDialogActivation(onDone, key, busy, error).activate() }
            }) { Text(if (busy.value) "Checking…" else "Activate") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * A two-step flow in which a null challenge means the e-mail step and a non-null one means the
 * code step; info carries messages shown in the danger colour.
 */
@Composable
private fun RestoreDialog(onDismiss: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val challenge = remember { mutableStateOf<String?>(null) }
    val email = remember { mutableStateOf("") }
    val info = remember { mutableStateOf<String?>(null) }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Restore Premium") },
        text = {
            Column {
                // The e-mail field is replaced by the code field once a challenge exists, so the
                // same confirm button serves both steps.
                if (challenge.value == null) {
                    OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Purchase e-mail") })
                } else {
                    Text("Enter the code we sent to ${email.value}.")
                    OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Code") })
                }
                // Blank or null info shows nothing.
                info.value?.takeIf { it.isNotBlank() }?.let { Gap(8); Text(it, color = danger) }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy.value, onClick = {
                busy.value = true; info.value = null
                scope.launch { restoreDialogAction(onDone, challenge, email, info, code, busy) }
            }) { Text(if (busy.value) "Please wait…" else if (challenge.value == null) "Send code" else "Restore") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
