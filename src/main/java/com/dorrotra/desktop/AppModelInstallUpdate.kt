package com.dorrotra.desktop

import javax.swing.SwingUtilities

/** Downloads the release's MSI, reporting progress on the Swing thread, then installs it and restarts. */
internal suspend fun AppModel.downloadAndInstall(release: AppRelease) {
    runCatching {
        // Each progress fraction is stored via the Swing event thread.
        Updater.download(release) { fraction -> SwingUtilities.invokeLater {
            updateProgress = fraction
        } }
    }.onSuccess { msi ->
        Updater.installAndRestart(msi)
    }.onFailure {
        // Fallback text when the exception carries no message.
        updateError = it.message ?: "The update could not be downloaded."
        updateProgress = null
    }
}
