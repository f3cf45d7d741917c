/*
 * Calls model.resume for the captured entry whenever it is invoked.
 */
package com.dorrotra.desktop

internal class HomeResumeAction(private val model: AppModel, private val entry: MediaEntry) : Function0<Unit> {
    override fun invoke() {
        model.resume(entry)
    }
}
