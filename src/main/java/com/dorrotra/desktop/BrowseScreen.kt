/*
 * Shows one media kind as a category sidebar next to a filtered grid of entries. Per-kind UI state
 * (the chosen category, the search text, the sidebar filter and the scroll positions of both
 * lists) is seeded from model.browseMemory and passed to BrowseDisposeEffect in an effect keyed on
 * kind. Category clicks go through BrowseCategoryClick or CategoryItemContent together with the
 * grid state, and pickBrowseCategory sets the category and scrolls the grid back to the top. Until
 * the section is Ready, only a load button is shown.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sentinel category key for the Favourites row; the literal "__all" plays the same role for All.
 */
private const val FAVORITES = "__favorites"

/**
 * Reading value during composition subscribes the caller to later changes of that state.
 */
internal fun readBrowseCategory(state: MutableState<String>): String = state.value
internal fun readBrowseQuery(state: MutableState<String>): String = state.value
internal fun readBrowseCatQuery(state: MutableState<String>): String = state.value

/** Selects a category and brings the grid back to its top. */
internal fun pickBrowseCategory(scope: CoroutineScope, categoryState: MutableState<String>, gridState: LazyGridState, c: String) {
    // The category is set first; the scroll runs later in the launched coroutine, after this
    // function has returned.
    categoryState.value = c
    scope.launch { ScrollGridToTop(gridState).scroll() }
}

@Composable
fun BrowseScreen(model: AppModel, kind: MediaKind) {
    // Every remember below is keyed on kind, so switching kind rebuilds all browse state from that
    // kind's memory. A kind with nothing stored starts from a default BrowseMemory().
    val memory = remember(kind) { model.browseMemory[kind] ?: BrowseMemory() }
    val categoryState = remember(kind) { mutableStateOf(memory.category) }
    val queryState = remember(kind) { mutableStateOf(memory.query) }
    val catQueryState = remember(kind) { mutableStateOf(memory.catQuery) }
    // The grid and the sidebar reopen at the saved first-visible index and pixel offset.
    val gridState = remember(kind) { LazyGridState(memory.index, memory.offset) }
    val catState = remember(kind) { LazyListState(memory.catIndex, memory.catOffset) }
    val scope = rememberCoroutineScope()
    // Keyed on kind, so the effect is disposed and created again each time the kind changes, with
    // the current state objects.
    DisposableEffect(kind) { BrowseDisposeEffect(model, kind, gridState, catState, categoryState, queryState, catQueryState) }

    val all = (model.section(kind) as? LoadState.Ready)?.items
    // Only LoadState.Ready supplies items. Idle, Loading and Error all show the load button, and
    // the early return skips the rest.
    if (all == null) {
        Column(Modifier.padding(30.dp)) {
            SectionTitle(kind.label.uppercase(), "Not loaded")
            Gap(12)
            GoldButton("Load ${kind.label}") { model.openSection(kind) }
        }
        return
    }
    val category = readBrowseCategory(categoryState)
    val query = readBrowseQuery(queryState)
    val catQuery = readBrowseCatQuery(catQueryState)
    val favorites = model.favorites
    // Categories appear in first-seen order, without duplicates, and are recomputed only when the
    // item list changes.
    val categories = remember(all) { all.map { it.category }.distinct() }
    // The case-insensitive filter applies only to the sidebar, and a blank filter lists every
    // category.
    val listed = categories.filter { catQuery.isBlank() || it.contains(catQuery, true) }
    // For example, category "Sports" with query "news" keeps entries in Sports whose title
    // contains "news" in any letter case. A blank query keeps everything in the chosen category.
    val shown = remember(all, category, query, favorites) {
        all.filter { e ->
            when (category) {
                "__all" -> true
                // Favourites are matched by favoriteKey, not by the entry objects themselves.
                FAVORITES -> model.favoriteKey(e) in favorites
                else -> e.category == category
            } && (query.isBlank() || e.title.contains(query, true))
        }
    }
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(260.dp).fillMaxHeight().padding(16.dp)) {
            OutlinedTextField(catQuery, { catQueryState.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                placeholder = { Text("Filter categories") })
            Gap(8)
            LazyColumn(state = catState) {
                // The two fixed rows come before the filtered categories, so the sidebar filter
                // never hides All or Favourites.
                item { CategoryRow("All", category == "__all", all.size, BrowseCategoryClick("__all", scope, categoryState, gridState)) }
                item {
                    CategoryRow("Favourites", category == FAVORITES, all.count { model.favoriteKey(it) in favorites },
                        BrowseCategoryClick(FAVORITES, scope, categoryState, gridState))
                }
                // Each row is built by CategoryItemContent and invoked with the list scope and the
                // row index.
                items(listed.size) { i -> CategoryItemContent(listed, categoryState, scope, gridState).invoke(this, i) }
            }
        }
        Column(Modifier.weight(1f).padding(16.dp)) {
            // The sentinel keys are shown as readable names; a real category shows its own name.
            SectionTitle(kind.label.uppercase(), when (category) { "__all" -> "All"; FAVORITES -> "Favourites"; else -> category })
            Gap(10)
            OutlinedTextField(query, { queryState.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                placeholder = { Text("Search ${kind.label.lowercase()}") })
            Gap(10)
            // The grid below is still composed when empty, so gridState keeps its place.
            if (shown.isEmpty()) Text("Nothing matches here.", color = muted)
            // Movies and series use 2:3 poster tiles at least 160 dp wide; every other kind gets
            // channel rows at least 280 dp wide.
            val posters = kind == MediaKind.MOVIE || kind == MediaKind.SERIES
            LazyVerticalGrid(
                columns = GridCells.Adaptive(if (posters) 160.dp else 280.dp), state = gridState,
                contentPadding = PaddingValues(bottom = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The item classes are called directly: their compiled form does not bridge the lambda interface.
                if (posters) items(shown.size) { i -> BrowsePosterItem(shown, model, kind, shown)(this, i) }
                else items(shown.size) { i -> BrowseChannelItem(shown, model, shown)(this, i) }
            }
        }
    }
}
