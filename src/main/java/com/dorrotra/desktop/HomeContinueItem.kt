/*
 * Renders the item at an index as a ContinueCard, giving it the pos and dur longs read from the
 * pair's JSON and a HomeResumeAction for that entry.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class HomeContinueItem(
    private val items: List<Pair<MediaEntry, JSONObject>>,
    private val model: AppModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (e, prog) = items[index]
        // optLong gives 0 when a field is absent or not numeric, so an empty JSON object yields
        // pos 0 and dur 0.
        val pos = prog.optLong("pos")
        val dur = prog.optLong("dur")
        ContinueCard(e, pos, dur, HomeResumeAction(model, e))
    }
}
