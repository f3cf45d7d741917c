/*
 * Decides whether the app may play content by asking a remote control service for licence status,
 * and also handles key activation and email-based restore. Every request goes through get or post,
 * which attach a fresh random nonce, and then through send, which checks an RSA signature over the
 * response payload and checks that the payload echoes the nonce. check works through a fixed
 * order: bootstrap, the stored token's status, device-bound recovery, a lapsed-licence lock, and
 * finally trial or free access. Allowed results are cached in prefs with a timestamp, so a failed
 * check within 48 hours can still allow premium or an unexpired trial. Locked results clear that
 * cache.
 */
package com.dorrotra.desktop

import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.util.Base64
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object License {
    private val prefs = SecureDoc("control")
    /**
     * Loaded once, on first use, from a bundled PEM. The regex strips the armour lines and the
     * MIME decoder skips the leftover line breaks. A missing resource throws on first access,
     * which the callers' catch blocks turn into an error result.
     */
    private val publicKey: PublicKey by lazy {
        val pem = javaClass.getResourceAsStream("/fds_control_public.pem")!!.bufferedReader().readText()
        val der = Base64.getMimeDecoder().decode(pem.replace(Regex("-----[A-Z ]+-----"), ""))
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
    }

    /**
     * Sixteen random bytes are rendered as 32 lowercase hex characters; for example, byte 0x0a
     * becomes "0a".
     */
    private fun nonce() = ByteArray(16).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    /**
     * The signature is verified over the raw payload bytes before they are parsed. A tampered body
     * therefore fails with IllegalStateException. Matching request_nonce against the nonce just
     * sent rejects a replayed earlier signed response. All failures propagate to the caller.
     */
    private fun send(request: HttpRequest, nonce: String): JSONObject {
        val response = Net.client.send(request, HttpResponse.BodyHandlers.ofString()).body()
        val envelope = JSONObject(response)
        val payload = Base64.getMimeDecoder().decode(envelope.getString("payload"))
        val signature = Base64.getMimeDecoder().decode(envelope.getString("signature"))
        val valid = Signature.getInstance("SHA256withRSA").run {
            initVerify(publicKey); update(payload); verify(signature)
        }
        check(valid) { "Control response signature is invalid." }
        val data = JSONObject(String(payload, Charsets.UTF_8))
        check(data.optString("request_nonce") == nonce) { "Control response could not be verified. Please try again." }
        return data
    }

    private fun get(path: String): JSONObject {
        val n = nonce()
        // The nonce travels both as the fds_n query parameter and as the X-FDS-Nonce header. Each
        // call is bounded by a 15-second timeout.
        val request = HttpRequest.newBuilder(Net.uri(Net.control("https://license.vendor.example/wp-json/fds-stream/v1/$path?fds_n=$n")))
            .header("X-FDS-Nonce", n).timeout(Duration.ofSeconds(15)).GET().build()
        return send(request, n)
    }

    private fun post(path: String, body: JSONObject): JSONObject {
        val n = nonce()
        val request = HttpRequest.newBuilder(Net.uri(Net.control("https://license.vendor.example/wp-json/fds-stream/v1/$path")))
            .header("X-FDS-Nonce", n).header("Content-Type", "application/json; charset=utf-8")
            .timeout(Duration.ofSeconds(15)).POST(HttpRequest.BodyPublishers.ofString(body.put("fds_n", n).toString())).build()
        return send(request, n)
    }

    private fun deviceBody() = JSONObject()
        .put("device_id", Device.id).put("device_label", Device.label).put("version_code", 1012)

    /**
     * Runs on the IO dispatcher because each step blocks on a network call. The method returns as
     * soon as any branch reaches a decision.
     */
    suspend fun check(): LicenseState = withContext(Dispatchers.IO) {
        try {
            val boot = get("bootstrap")
            if (boot.optBoolean("maintenance"))
                return@withContext LicenseState.Maintenance(boot.optString("maintenance_message", "Temporarily unavailable."))
            var access = Access(trialDays = boot.optInt("trial_days", 30),
                purchaseUrl = "https://player.vendor.example/#pricing")
            var lapsed: JSONObject? = null
            // A stored token that reports ok grants premium; an expires_at of 0 or a missing value
            // becomes null. A reason of not_found is treated like having no token, so that case
            // falls through without locking.
            prefs.string("token")?.let { token ->
                val status = post("status", JSONObject().put("token", token).put("device_id", Device.id))
                if (status.optBoolean("ok")) {
                    val expires = status.optLong("expires_at")
                    return@withContext allowed(access.copy(premium = true, premiumExpiresAt = expires.takeIf { it > 0 },
                        support = SupportContact.from(status.optJSONObject("support")) ?: cachedSupport()))
                }
                if (status.optString("reason") != "not_found") {
                    lapsed = status
                }
            }
            // Try to recover a token bound to this device.
            val recovery = runCatching { post("device/status", deviceBody()) }.getOrNull()
            if (recovery != null && recovery.optBoolean("ok") && recovery.optString("token").isNotBlank()) {
                prefs.put("token", recovery.getString("token"))
                val expires = recovery.optLong("expires_at")
                return@withContext allowed(access.copy(premium = true, premiumExpiresAt = expires.takeIf { it > 0 },
                    support = SupportContact.from(recovery.optJSONObject("support")) ?: cachedSupport()))
            }
            // lapsed is set only when the token status was not ok and its reason was something
            // other than not_found.
            lapsed?.let { status ->
                val reason = status.optString("reason")
                // For a paused licence, the support URL from the response is accepted only if it
                // starts with the expected prefix; otherwise a fixed one is used.
                val support = if (reason == "paused") {
                    SupportContact(
                        whatsappUrl = status.optString("support_whatsapp_url")
                            .takeIf { it.startsWith("https://wa.me/") } ?: "https://wa.me/15550100000",
                    )
                } else {
                    SupportContact.from(status.optJSONObject("support")) ?: cachedSupport()
                }
                val who = if (support.partner) support.name else "Acme support"
                val message = when (reason) {
                    "paused" -> "Your service is paused. Please contact Acme support."
                    "revoked" -> "This key was deactivated on this PC. Contact $who if this is a mistake."
                    else -> if (support.partner) "Your Premium has ended. Ask $who to renew the same key to continue watching."
                    else "Your Premium has ended. Renew the same key to continue watching."
                }
                return@withContext locked(if (reason == "paused") "SERVICE PAUSED" else "PREMIUM ENDED", message, access.copy(support = support))
            }
            // The trial call is not wrapped, so a failure here goes to the offline fallback.
            // trial_days from this response overrides the bootstrap value. For example, a
            // bootstrap value of 30 and a trial value of 14 produce "YOUR 14-DAY TRIAL HAS ENDED".
            if (boot.optBoolean("trial_enabled")) {
                val trial = post("trial/status", deviceBody())
                access = access.copy(trialActive = trial.optBoolean("trial_active"),
                    trialEndsAt = trial.optLong("trial_expires_at").takeIf { it > 0 },
                    trialDays = trial.optInt("trial_days", access.trialDays))
                if (access.trialActive) allowed(access) else locked("YOUR ${access.trialDays}-DAY TRIAL HAS ENDED",
                    "Your playlists are safe. Activate Premium to keep watching Live TV, movies and series.", access)
            } else if (boot.optBoolean("free_access")) allowed(access)
            else locked("ACTIVATE PREMIUM", "Enter your Acme Premium key to start watching.", access)
        } catch (e: Exception) {
            // The elapsed time must fall in [0, 48h). A last success 47 hours ago passes and one
            // 49 hours ago fails. A clock moved backwards gives a negative value and also fails.
            val recent = System.currentTimeMillis() - prefs.long("last_ok") in 0 until TimeUnit.HOURS.toMillis(48)
            val cached = prefs.read().optJSONObject("access")
            // Cached premium is accepted without any expiry check. A cached trial needs
            // trial_ends, multiplied by 1000 to compare as milliseconds, to still lie in the
            // future.
            if (recent && cached != null && (cached.optBoolean("premium") || cached.optLong("trial_ends") * 1000 > System.currentTimeMillis()))
                LicenseState.Allowed(Access(premium = cached.optBoolean("premium"),
                    trialActive = !cached.optBoolean("premium"), trialEndsAt = cached.optLong("trial_ends").takeIf { it > 0 },
                    support = cachedSupport()))
            else LicenseState.Error("Acme service could not be reached. Check your internet connection and try again.")
        }
    }

    /**
     * Falls back to a default SupportContact when nothing usable is cached.
     */
    private fun cachedSupport() = SupportContact.from(prefs.read().optJSONObject("support")) ?: SupportContact()

    /**
     * Records the timestamp, the access summary and the support contact that the offline fallback
     * in check reads back.
     */
    private fun allowed(a: Access): LicenseState {
        prefs.edit { it.put("last_ok", System.currentTimeMillis())
            .put("access", JSONObject().put("premium", a.premium).put("trial_ends", a.trialEndsAt ?: 0L))
            .put("support", a.support.toJson()) }
        return LicenseState.Allowed(a)
    }

    /**
     * Removing access stops the offline fallback from re-allowing playback after a lock. last_ok
     * and support are kept.
     */
    private fun locked(title: String, message: String, a: Access): LicenseState {
        prefs.edit { it.remove("access") }
        return LicenseState.Locked(title, message, a)
    }

    /**
     * Returns null on success and an error message otherwise. The key is trimmed and upper-cased
     * with Locale.ROOT so that the device locale cannot change its letters. The stored token is
     * what the next check sends to status.
     */
    suspend fun activate(key: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            val r = post("activate", deviceBody().put("license_key", key.trim().uppercase(Locale.ROOT)))
            if (!r.optBoolean("ok")) r.optString("message", "Activation failed.")
            else { prefs.put("token", r.getString("token")); null }
        }.getOrElse { it.message ?: "Activation failed. Check your internet connection." }
    }

    /**
     * Returns the challenge, or null when the response is not ok, together with the server
     * message. The email is trimmed and lower-cased first.
     */
    suspend fun restoreRequest(email: String): Pair<String?, String> = withContext(Dispatchers.IO) {
        runCatching {
            val r = post("restore/request", JSONObject().put("email", email.trim().lowercase(Locale.ROOT)).put("device_id", Device.id))
            Pair(if (r.optBoolean("ok")) r.optString("challenge") else null, r.optString("message"))
        }.getOrElse { Pair(null, it.message ?: "Verification request failed.") }
    }

    /**
     * Takes the challenge from restoreRequest plus the code the user received. It follows
     * activate's convention: null on success, otherwise a message, and the new token is stored on
     * success.
     */
    suspend fun restoreConfirm(challenge: String, code: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            val r = post("restore/confirm", deviceBody().put("challenge", challenge).put("code", code))
            if (!r.optBoolean("ok")) r.optString("message", "Premium restore failed.")
            else { prefs.put("token", r.getString("token")); null }
        }.getOrElse { it.message ?: "Premium restore failed." }
    }
}
