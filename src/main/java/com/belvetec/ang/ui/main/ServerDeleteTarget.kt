/*
 * Carries the guid and display name of a server awaiting remove confirmation. The saver flattens
 * it to a two-item list; null saves as an empty list, and a list of any other size restores to
 * null.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

/**
 * The server a remove confirmation is pending for.
 */
data class ServerDeleteTarget(val guid: String, val profileName: String) {
    companion object {
        /** Keeps a pending target (or none, as an empty list) across configuration changes. */
        val saver: Saver<ServerDeleteTarget?, Any> = listSaver(
            save = { listOfNotNull(it?.guid, it?.profileName) },
            restore = { if (it.size == 2) ServerDeleteTarget(it[0], it[1]) else null }
        )
    }
}
