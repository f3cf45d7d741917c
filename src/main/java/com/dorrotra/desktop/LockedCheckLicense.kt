/*
 * Calls model.checkLicense each time it is invoked, passing nothing.
 */
package com.dorrotra.desktop

internal class LockedCheckLicense(private val model: AppModel) : Function0<Unit> {
    override fun invoke() {
        model.checkLicense()
    }
}
