/*
 * Renders the account page as three stacked cards: the open playlist with its provider account,
 * the licence state with support and purchase actions, and app update status with install and
 * check actions. providerAccount fills in provider details for a catalog that has none yet by
 * calling verify once and ignoring failures. AccountScreen runs it through produceState keyed on
 * the catalog, so the lookup starts again whenever the catalog changes. Card and Line give every
 * section the same panel and label-and-value layout.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Epoch seconds as a day, e.g. "3 Jan 2027". */
fun day(seconds: Long): String = SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(Date(seconds * 1000))

/**
 * The playlist's provider account. A catalog reopened from the cache has not asked the provider
 * yet, so an Xtream one is verified here; null for a plain M3U or when the provider does not answer.
 */
internal suspend fun providerAccount(c: Catalog): AccountInfo? {
    // The provider is asked only while account is still null, and only for an Xtream profile or an
    // M3U profile from which xtreamFromM3u derives one; a plain M3U returns null without any
    // request.
    if (c.account == null && (c.profile.type == SourceType.XTREAM || Catalog.xtreamFromM3u(c.profile) != null)) {
        // runCatching swallows any failure from verify, so a provider that does not answer leaves
        // account null instead of throwing into the composable's coroutine.
        runCatching { c.verify() }
    }
    // Returns whatever verify left in c.account, which can still be null after a successful call.
    return c.account
}

/**
 * Reads model state directly, so each card recomposes as profile, catalog, licence or update state
 * changes.
 */
@Composable
fun AccountScreen(model: AppModel) {
    // widthIn comes after padding, so the content is capped at 760 dp inside the 28 dp margin.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp).widthIn(max = 760.dp)) {
        SectionTitle("ACCOUNT", "Your playlist, licence and app")
        Gap(18)
        Card("PLAYLIST") {
            val p = model.profile
            Line(p?.name ?: "No playlist open", p?.server.orEmpty())
            val c = model.catalog
            // Starts from the cached account, so known details appear at once. Keying on c
            // restarts the lookup when the catalog changes; with no catalog the value stays null
            // and no account rows are shown.
            val account by produceState(c?.account, c) { if (c != null) value = providerAccount(c) }
            account?.let { a ->
                Line("Status", a.status)
                // expiresAt is in epoch seconds; 0 or a negative value is read as no expiry. For
                // example, 1798934400 is formatted by day as a calendar date.
                Line("Expires", if (a.expiresAt > 0) day(a.expiresAt) else "No end date")
                Line("Connections", "${a.activeConnections} of ${a.maxConnections} in use")
            }
            Gap(10)
            GhostButton("Switch playlist") { model.switchPlaylist() }
        }
        Card("LICENCE") {
            // Any licence state other than Allowed leaves access null, which shows "Not active".
            val access = (model.license as? LicenseState.Allowed)?.access
            when {
                access == null -> Line("Access", "Not active")
                // The premium flag is checked before the trial. A premium access with no
                // premiumExpiresAt shows just "Active".
                access.premium -> Line("Premium", access.premiumExpiresAt?.let { "Active until ${day(it)}" } ?: "Active")
                else -> Line("Free trial", access.trialEndsAt?.let { "Ends ${day(it)}" } ?: "Active")
            }
            // The whole support block, including Buy Premium, appears only when access carries a
            // support contact; with no access nothing is drawn.
            access?.support?.let { s ->
                Line("Support", s.name)
                Gap(10)
                Row {
                    // The gap sits inside the same branch, so the spacing disappears together with
                    // the WhatsApp button.
                    if (s.whatsappUrl.isNotBlank()) { GhostButton("WhatsApp ${s.name}") { openLink(s.whatsappUrl) }; Gap(width = 10) }
                    // Premium users do not get a purchase button.
                    if (!access.premium) GoldButton("Buy Premium") { openLink(access.purchaseUrl) }
                }
            }
        }
        Card("APP UPDATE") {
            Line("This version", APP_VERSION_NAME)
            val u = model.update
            if (u == null) Text("No newer version found.", color = muted)
            else {
                Line("Available", u.versionName)
                if (u.notes.isNotBlank()) Text(u.notes, color = muted, fontSize = 13.sp)
            }
            // A non-null updateProgress marks an install in progress; its value is the fraction
            // handed to the indicator.
            model.updateProgress?.let {
                Gap(8)
                LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth(), color = gold, trackColor = panelHi)
            }
            model.updateError?.let { Gap(8); Text(it, color = danger) }
            Gap(10)
            Row {
                // Install is disabled while a progress value exists, so a second install cannot be
                // started during one already running.
                if (u != null) { GoldButton("Install ${u.versionName}", enabled = model.updateProgress == null) { model.installUpdate() }; Gap(width = 10) }
                GhostButton("Check for updates") { model.checkForUpdate() }
            }
        }
    }
}

/**
 * The trailing Gap(16) is outside the panel Column, so the space between cards is added after each
 * card and is not part of the panel.
 */
@Composable
private fun Card(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().background(panel, RoundedCornerShape(16.dp)).padding(18.dp)) {
        Text(title, color = gold, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
        Gap(8)
        content()
    }
    Gap(16)
}

/**
 * The label column is at least 140 dp wide, so values in consecutive rows line up.
 */
@Composable
private fun Line(label: String, value: String) {
    Row(Modifier.padding(vertical = 3.dp)) {
        Text(label, color = muted, modifier = Modifier.widthIn(min = 140.dp))
        Text(value, color = Color.White, fontWeight = FontWeight.Bold)
    }
}
