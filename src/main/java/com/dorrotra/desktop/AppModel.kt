package com.dorrotra.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.mutableStateMapOf
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.http.HttpConnectTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Shared app state. */
class AppModel(
    private val scope: CoroutineScope,
) {
    /** Key handler of the active player. */
    var playerKeys: ((Int) -> Boolean)?
        get() = PlayerKeys.handler
        set(v) {
            // The handler lives on PlayerKeys, not on this instance, and is not Compose state.
            PlayerKeys.handler = v
        }

    var license: LicenseState by mutableStateOf(LicenseState.Checking)
        private set

    var screen: Screen by mutableStateOf(Screen.Profiles)

    var profile: Profile? by mutableStateOf(null)
        private set
    /**
     * This is not snapshot state, so reassigning it does not recompose anything. It changes
     * together with profile.
     */
    var catalog: Catalog? = null
        internal set

    // Lazy sections: kind -> load state.
    val sections: SnapshotStateMap<MediaKind, LoadState> = mutableStateMapOf()
    var sectionProgress: Pair<MediaKind, Int>? by mutableStateOf(null) // (kind, items so far)
        private set
    /**
     * Only the latest load is tracked; starting another section replaces this reference.
     */
    private var sectionJob: Job? = null
    /** The kind that [sectionJob] loads; the Cancel button shows under it alone. */
    var sectionKind: MediaKind? = null
        private set

    // Transient message (expiry / errors).
    var message: String? by mutableStateOf<String?>(null)

    /** True while a playlist is being connected. */
    var busy: Boolean by mutableStateOf(false)
        internal set

    /** Favorite keys ("kind:id") of the active profile. */
    var favorites: Set<String> by mutableStateOf(emptySet())
        private set

    var profiles: List<Profile> by mutableStateOf(Library.profiles())
        internal set

    /** Leaves the current playlist for the profile list, or login when none is left. */
    fun switchPlaylist() {
        sectionJob?.cancel()
        screen = if (profiles.isEmpty()) Screen.Login else Screen.Profiles
    }

    /** Per-section browse memory. */
    val browseMemory: HashMap<MediaKind, BrowseMemory> = HashMap()

    /** Scroll state for the Home rows; survives navigation. */
    val homeListState: LazyListState = LazyListState()

    /** In-app update state. */
    var update: AppRelease? by mutableStateOf(null)
        private set

    /** Install progress/error shown on the update page. */
    var updateProgress: Float? by mutableStateOf(null)
        internal set
    var updateError: String? by mutableStateOf(null)
        internal set

    fun checkForUpdate() {
        scope.launch { update = Updater.check() }
    }

    fun installUpdate() {
        val r = update ?: return
        // A non-null progress means an install is already running, so a second tap is ignored.
        if (updateProgress != null) return
        if (!Updater.canInstall) {
            updateError = "Updates install from the installed app only."
            return
        }
        updateError = null
        updateProgress = 0f
        scope.launch {
            downloadAndInstall(r)
        }
    }

    fun start() {
        checkLicense()
        // Delayed update check.
        scope.launch {
            // The check waits 6 s so it does not compete with startup work.
            delay(6000)
            update = Updater.check()
        }
        screen = if (profiles.isEmpty()) Screen.Login else Screen.Profiles
        qaAutoStart()
    }

    /**
     * QA hook: FDS_QA_XTREAM="host|user|pass" connects, FDS_QA_OPEN opens the
     * section with that kind name, FDS_QA_SCREEN picks a screen, FDS_QA_PLAY=1
     * plays the first item, and FDS_QA_URL plays that URL directly instead of
     * connecting. No-op when unset.
     */
    private fun qaAutoStart() {
        val xt = System.getenv("FDS_QA_XTREAM") ?: return
        val parts = xt.split('|')
        if (parts.size != 3) return
        scope.launch {
            // play is gated on the licence, so the hook polls every 200 ms until it is Allowed.
            while (license !is LicenseState.Allowed) delay(200)
            System.getenv("FDS_QA_URL")?.let { url ->
                play(MediaEntry("qa", "QA clip", url, MediaKind.MOVIE))
                return@launch
            }
            connect(Profile("QA", SourceType.XTREAM, parts[0], parts[1], parts[2]))
            while (busy) delay(200)
            val kind = System.getenv("FDS_QA_OPEN")
                ?.let { o -> MediaKind.entries.firstOrNull { it.name.equals(o, true) } }
                ?: return@launch
            openSection(kind)
            // Optional initial screen override (settings / series, else home).
            while (section(kind) == LoadState.Loading) delay(200)
            val first = (section(kind) as? LoadState.Ready)?.items ?: emptyList()
            System.getenv("FDS_QA_SCREEN")?.let { s ->
                screen = when (s) {
                    "settings" -> Screen.Settings
                    "series" -> first.firstOrNull()?.let { Screen.Series(it) } ?: Screen.Home
                    else -> Screen.Home
                }
            }
            if (System.getenv("FDS_QA_PLAY") == "1") {
                val entry = first.firstOrNull() ?: return@launch
                if (kind != MediaKind.SERIES) {
                    play(entry, first)
                } else {
                    // Load the series' episodes to play the first one.
                    val eps = runCatching {
                        // Any failure while loading the episodes yields an empty list, so nothing
                        // plays.
                        catalog!!.seriesInfo(entry).seasons.flatMap { s -> s.episodes }
                    }.getOrDefault(emptyList())
                    screen = Screen.Series(entry)
                    eps.firstOrNull()?.let { play(it, eps) }
                }
            }
        }
    }

    fun checkLicense() {
        license = LicenseState.Checking
        scope.launch { license = License.check() }
    }

    fun openProfile(p: Profile) {
        this.profile = p
        this.catalog = Catalog(p)
        // This drops the previous profile's rows before the cache fill below.
        sections.clear()
        message = null
        browseMemory.clear()
        favorites = Library.favorites(p)
        Library.setActive(p)
        screen = Screen.Home
        // Offline-first: render cached rows at once, then quietly refresh in the
        // background.
        scope.launch {
            val cached = withContext(Dispatchers.IO) { readCachedCatalogs(p) }
            // The cache read runs on the IO dispatcher. If another profile was opened while it
            // ran, its rows are dropped so they never show under the wrong profile.
            if (profile != p) return@launch
            for ((kind, items) in cached) {
                // An explicit load that finished first is newer than the cache, so it is never
                // overwritten here.
                if (!items.isNullOrEmpty() && sections[kind] !is LoadState.Ready) {
                    sections[kind] = LoadState.Ready(items)
                }
            }
            // Background refresh of cached sections that are no longer fresh.
            val stale = cached.filterValues { !it.isNullOrEmpty() }.keys
                .filterNot { kind -> CatalogCache.isFresh(p, kind) }
            for (kind in stale) {
                runCatching { catalog!!.loadSection(kind) }
                    .onSuccess { items ->
                        if (profile == p && items.isNotEmpty()) {
                            sections[kind] = LoadState.Ready(items)
                            withContext(Dispatchers.IO) { writeProfileCatalog(p, kind, items) }
                        }
                    }
                    .onFailure { e ->
                        // Expired/disabled account: surface its reason.
                        val msg = e.message.orEmpty()
                        // Expired or disabled accounts surface their own wording, the same rule as
                        // friendly.
                        if (msg.contains("expired", true) || msg.contains("disabled", true)) {
                            message = e.message
                        }
                        // Transient failures on the silent refresh: the cached rows
                        // above stay on screen (error only surfaces on explicit load).
                    }
            }
        }
    }

    fun connect(p: Profile) {
        // While a connect is running, further connects are ignored.
        if (busy) return
        busy = true
        message = null
        scope.launch { connectProfile(p) }
    }

    fun deleteProfile(p: Profile) {
        Library.deleteProfile(p)
        profiles = Library.profiles()
        if (profiles.isEmpty()) screen = Screen.Login
    }

    /**
     * A kind with no entry reads as Idle.
     */
    fun section(kind: MediaKind): LoadState = sections[kind] ?: LoadState.Idle

    /** Expand a section: opens the grid once loaded, fetching on first demand. */
    fun openSection(kind: MediaKind) {
        // Loading is ignored so repeated clicks never start a second fetch. Idle and Error both
        // fetch again.
        when (section(kind)) {
            is LoadState.Ready -> screen = Screen.Browse(kind)
            LoadState.Loading -> Unit
            else -> {
                val c = catalog ?: return
                sections[kind] = LoadState.Loading
                sectionKind = kind
                message = null
                sectionJob = scope.launch {
                    runCatching { c.loadSection(kind) { n -> sectionProgress = kind to n } }
                        .onSuccess { items ->
                            // A load that outlived its playlist only fills that playlist's cache.
                            val current = catalog === c
                            if (current) sections[kind] = LoadState.Ready(items)
                            // The cache owner is taken from the catalog that ran the load, not
                            // from the current profile, so rows are stored under the profile they
                            // came from even if another profile is opened meanwhile.
                            val owner = c.profile
                            // This is launched as a child of the section job, so cancelling that
                            // job also stops the cache write.
                            if (items.isNotEmpty()) launch(Dispatchers.IO) {
                                writeSectionCatalog(owner, kind, items)
                            }
                            when {
                                !current -> Unit
                                items.isEmpty() -> message = "${kind.label}: your playlist has no items in this section."
                                // The grid opens by itself only when the user is still on Home; on
                                // any other screen the user stays put.
                                screen == Screen.Home -> screen = Screen.Browse(kind)
                                else -> Unit // stay on the current screen
                            }
                        }
                        .onFailure {
                            // Cancellation is not an error, nor is a failure that ends a cancelled load.
                            if (it is CancellationException || !isActive || catalog !== c) return@onFailure
                            val msg = friendly(it)
                            sections[kind] = LoadState.Error(msg)
                            message = msg
                        }
                    sectionProgress = null
                }
            }
        }
    }

    fun cancelSection() {
        sectionJob?.cancel()
        // The kind is the cancelled job's. Setting it to Idle lets the next openSection fetch
        // again instead of seeing Loading.
        sectionKind?.takeIf { sections[it] == LoadState.Loading }?.let { sections[it] = LoadState.Idle }
        sectionProgress = null
    }

    fun refresh() {
        // Clearing the cache and the sections makes the next openSection fetch from the network.
        profile?.let { CatalogCache.clear(it) }
        sections.clear()
        message = null
    }

    /** Top rated entries with artwork first; falls back to source order when
     *  none are rated. */
    fun popular(kind: MediaKind, count: Int = Int.MAX_VALUE): List<MediaEntry> {
        val items = (section(kind) as? LoadState.Ready)?.items ?: return emptyList()
        // An unparsable rating counts as 0 and is excluded. For example, "7.5" ranks above "6",
        // and equal ratings go newest added first.
        val rated = items.filter {
            (it.rating.toDoubleOrNull() ?: 0.0) > 0 && it.imageUrl.isNotBlank()
        }
        val ranked = if (rated.isNotEmpty()) rated.sortedWith(
            compareByDescending<MediaEntry> { it.rating.toDoubleOrNull() ?: 0.0 }
                .thenByDescending { it.added }
        ) else items
        // With the default count of Int.MAX_VALUE, the whole ranked list is returned.
        return ranked.take(count)
    }

    /** Unfinished plays as full entries + their saved state. */
    fun continueWatching(kind: MediaKind? = null): List<Pair<MediaEntry, JSONObject>> =
        Library.progress(profile).map { o ->
            MediaEntry(
                o.optString("id"),
                o.optString("title"),
                o.optString("url"),
                runCatching { MediaKind.valueOf(o.optString("kind")) }.getOrDefault(MediaKind.MOVIE),
                imageUrl = o.optString("image"),
                seasonNumber = o.optInt("season").takeIf { it > 0 },
                episodeNumber = o.optInt("episode").takeIf { it > 0 },
                seriesId = o.optString("series_id"),
                seriesTitle = o.optString("series_title"),
            ) to o
        }.filter { kind == null || it.first.kind == kind }

    /** Resumes an entry: episodes open their series, everything else plays. */
    fun resume(entry: MediaEntry) {
        if (entry.kind == MediaKind.SERIES && entry.seriesId.isNotBlank()) {
            // If the series is not in the loaded section, a stub is built from the saved fields,
            // with the title falling back to the episode title.
            val series = (section(MediaKind.SERIES) as? LoadState.Ready)?.items
                ?.firstOrNull { it.id == entry.seriesId }
                ?: MediaEntry(
                    entry.seriesId,
                    entry.seriesTitle.ifBlank { entry.title },
                    "",
                    MediaKind.SERIES,
                    imageUrl = entry.imageUrl,
                )
            // The current screen is passed as the place to return to.
            screen = Screen.Series(series, screen)
        } else {
            play(entry)
        }
    }

    /** Recently added items (Xtream "added" epoch): newest from loaded sections,
     *  newest first; falls back to section order when no dates exist (M3U). */
    fun recentlyAdded(kind: MediaKind, count: Int = 24): List<MediaEntry> {
        val items = (section(kind) as? LoadState.Ready)?.items ?: return emptyList()
        // Without dates, later source order is taken as newer. For example, [a, b, c, d] with
        // count 2 gives [d, c].
        return if (items.any { it.added > 0 })
            items.sortedByDescending { it.added }.take(count)
        else items.takeLast(count).reversed()
    }

    /**
     * Kind name plus id, for example "MOVIE:42", keeps equal ids from different kinds apart.
     */
    fun favoriteKey(e: MediaEntry): String = "${e.kind}:${e.id}"

    fun toggleFavorite(e: MediaEntry) {
        Library.toggleFavorite(profile, favoriteKey(e))
        favorites = Library.favorites(profile)
    }

    /** Plays a saved download under the profile it was saved from. */
    internal fun playDownload(item: SavedDownload) {
        if (!canWatch()) return
        // The download's own playlist is opened, with its catalog, sections and favorites. A
        // download whose playlist was deleted plays under the open one.
        profiles.firstOrNull { Downloads.profileKey(it) == item.profileKey }?.takeIf { it != profile }?.let(::openProfile)
        screen = Screen.Player(
            item.entry,
            listOf(item.entry),
            Screen.Downloads,
            Library.savedPosition(profile, item.entry.streamUrl),
            item.id,
        )
    }

    fun download(entry: MediaEntry) {
        if (canWatch()) Downloads.enqueue(profile, entry)
    }

    /**
     * Playable gate: an account without an active licence may browse but not
     * stream; a blocked play shows a message instead of being swallowed silently.
     */
    private fun canWatch(): Boolean {
        if (license is LicenseState.Allowed) return true
        message = "Activate Premium to keep watching."
        return false
    }

    fun play(entry: MediaEntry, queue: List<MediaEntry> = listOf(entry)) {
        if (!canWatch()) return
        // Resume positions are keyed by stream URL under the active profile.
        val resume = Library.savedPosition(profile, entry.streamUrl)
        screen = Screen.Player(entry, queue, screen, resume)
    }

    /**
     * Xtream "expired"/"disabled" accounts keep their own reason rather than a
     * generic network message.
     */
    fun friendly(e: Throwable): String {
        val raw = e.message ?: ""
        if (raw.contains("expired", ignoreCase = true) ||
            raw.contains("disabled", ignoreCase = true)) return raw
        return when (e) {
            is ConnectException, is HttpConnectTimeoutException ->
                "Could not reach your provider. Check the server URL and your internet connection."
            is UnknownHostException -> "The server address could not be found. Check the server URL."
            else -> if (raw.isBlank()) "Something went wrong. Please try again." else raw
        }
    }
}
