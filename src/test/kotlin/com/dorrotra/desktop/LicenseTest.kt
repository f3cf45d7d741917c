package com.dorrotra.desktop

import androidx.compose.runtime.mutableStateOf
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class LicenseTest {
    init { freshData() }

    @Test
    fun startEndsOnTheLockedScreenWhenTheTrialHasEnded() {
        val server = controlServer()
        try {
            val model = newModel()
            SwingUtilities.invokeAndWait { model.start() }
            waitUntil { model.license != LicenseState.Checking }
            val locked = assertIs<LicenseState.Locked>(model.license)
            assertEquals("YOUR 30-DAY TRIAL HAS ENDED", locked.title)
            assertFalse(locked.access.trialActive)
        } finally { server.stop() }
    }

    @Test
    fun activationAndRestoreAreRefusedWithTheServersMessage() = runBlocking<Unit> {
        val server = controlServer()
        try {
            var done = false
            val key = mutableStateOf("abcd-1111")
            val busy = mutableStateOf(true)
            val error = mutableStateOf("")
            ActivateDialogActivation({ done = true }, key, busy, error).activate()
            assertTrue("ABCD-1111" in error.value, error.value)
            assertFalse(busy.value)
            assertFalse(done)
            assertNotEquals(error.value, License.activate("WXYZ-2222"))

            val challenge = mutableStateOf<String?>(null)
            val info = mutableStateOf<String?>(null)
            busy.value = true
            restoreDialogAction({ done = true }, challenge, mutableStateOf("Buyer@Example.com"), info, mutableStateOf(""), busy)
            assertNull(challenge.value)
            assertTrue("buyer@example.com" in info.value.orEmpty(), info.value)
            assertFalse(busy.value)
            assertFalse(done)
            assertTrue(License.restoreConfirm("challenge", "123456") != null)
        } finally { server.stop() }
    }

    @Test
    fun maintenanceIsShownWithTheServersMessage() = runBlocking<Unit> {
        val server = controlServer(maintenance = "Back at ten.")
        try {
            assertEquals(LicenseState.Maintenance("Back at ten."), License.check())
        } finally { server.stop() }
    }

    @Test
    fun answersSignedWithAnotherKeyOrForAnotherRequestAreErrors() = runBlocking<Unit> {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val foreign = File("target/foreign_private.pem")
        foreign.writeText("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.private.encoded) + "\n-----END PRIVATE KEY-----\n")
        val server = controlServer(privateKey = foreign)
        try {
            assertIs<LicenseState.Error>(License.check())
        } finally { server.stop() }

        // Correctly signed, but echoing a nonce this client never sent: a replayed answer.
        val pem = File("stubs/control_private.pem").readText().replace(Regex("-----[A-Z ]+-----"), "")
        val signer = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)))
        val replay = HttpServer.create(InetSocketAddress("127.0.0.1", System.getProperty("control.port").toInt()), 0)
        replay.createContext("/") { ex ->
            val payload = JSONObject().put("request_nonce", "0".repeat(32)).put("trial_enabled", false).put("free_access", true)
                .toString().toByteArray()
            val sig = Signature.getInstance("SHA256withRSA").run {
                initSign(signer); update(payload); sign()
            }
            val body = JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(sig)).toString().toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        replay.start()
        try {
            assertIs<LicenseState.Error>(License.check())
        } finally { replay.stop(0) }
    }

    @Test
    fun offlineGraceHoldsFor48HoursAfterAConfirmedPremium() = runBlocking<Unit> {
        // No control server is running: License.check takes its error branch.
        seedLicensed(hoursAgo = 47)
        val allowed = assertIs<LicenseState.Allowed>(License.check())
        assertTrue(allowed.access.premium)
        seedLicensed(hoursAgo = 49)
        assertIs<LicenseState.Error>(License.check())
    }
}
