/*
 * A form for adding a playlist. A chip row picks Xtream Codes or M3U, which changes the server
 * field's label and whether the username and password fields appear. Connect builds a Profile and
 * passes it to model.connect. model.busy disables the button and shows a spinner, and
 * model.message shows a connection failure. Back to the profile list is offered only when saved
 * profiles exist.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun LoginScreen(model: AppModel) {
    // This form state lives only while the screen stays composed; it is not saved anywhere else.
    var name by remember { mutableStateOf("") }
    // New forms start on Xtream.
    var type by remember { mutableStateOf(SourceType.XTREAM) }
    var server by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    Box(Modifier.fillMaxSize().background(backdrop), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 520.dp).padding(30.dp)) {
            Logo(72); Gap(12)
            SectionTitle("ADD PLAYLIST", "Connect your IPTV service")
            Gap(16)
            Row {
                for (t in SourceType.entries) {
                    FilterChip(
                        selected = type == t, onClick = { type = t },
                        label = { Text(if (t == SourceType.XTREAM) "Xtream Codes" else "M3U playlist") },
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = gold, selectedLabelColor = Color.Black, labelColor = Color.White),
                    )
                    Gap(width = 8)
                }
            }
            Gap(10)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Playlist name") }, singleLine = true)
            OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(if (type == SourceType.XTREAM) "Server URL (http://host:port)" else "Playlist URL") })
            // Switching to M3U only hides the credential fields; what was typed stays in state.
            if (type == SourceType.XTREAM) {
                OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
                OutlinedTextField(pass, { pass = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
            }
            Gap(14)
            model.message?.let { Notice(it, "COULD NOT CONNECT"); Gap(12) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both the playlist name and the server must be non-blank, and the button stays
                // disabled while a connection is running.
                GoldButton(if (model.busy) "Connecting…" else "Connect", enabled = !model.busy && name.isNotBlank() && server.isNotBlank()) {
                    val xtream = type == SourceType.XTREAM
                    // Name and username are trimmed but server and password are not. An M3U
                    // profile always gets an empty username and password, whatever was typed
                    // earlier.
                    model.connect(Profile(name.trim(), type, server, if (xtream) user.trim() else "", if (xtream) pass else ""))
                }
                Gap(width = 10)
                if (model.busy) Spinner()
                // The message is cleared before leaving, so an old error is not shown when the
                // form opens again.
                if (model.profiles.isNotEmpty()) GhostButton("Back") { model.message = null; model.screen = Screen.Profiles }
            }
        }
    }
}
