package com.dorrotra.desktop

import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class StartTest {
    @Test
    fun startLeavesCheckingAndShowsLoginWhenNoPlaylistIsSaved() {
        freshData()
        val model = newModel()
        SwingUtilities.invokeAndWait { model.start() }
        waitUntil { model.license != LicenseState.Checking }
        // No control server answers here, so License.check takes its error branch.
        assertIs<LicenseState.Error>(model.license)
        assertEquals(Screen.Login, model.screen)
    }
}
