/*
 * Lists the license gate's outcomes as a sealed set, so a when over all five states needs no else
 * branch.
 */
package com.dorrotra.desktop

/**
 * States of the license gate.
 */
sealed interface LicenseState {
    data object Checking : LicenseState

    data class Allowed(val access: Access) : LicenseState

    data class Locked(val title: String, val message: String, val access: Access) : LicenseState

    data class Maintenance(val message: String) : LicenseState

    data class Error(val message: String) : LicenseState
}
