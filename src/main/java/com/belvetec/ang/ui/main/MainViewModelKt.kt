package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.entities.ServersCache

/**
 * 300000 ms is 5 minutes, 10000 ms is 10 seconds, 3600000 ms is 1 hour.
 */
private const val FREEPNET_SUB_FIRST_DELAY_MS = 300000L
private const val FREEPNET_SUB_INTERVAL_MS = 300000L
private const val FREEPNET_UPDATE_FIRST_DELAY_MS = 10000L
private const val FREEPNET_UPDATE_INTERVAL_MS = 3600000L

internal fun applyTestDelayResults(
    servers: List<ServersCache>,
    updates: Map<String, Long>
): List<ServersCache> =
    servers.map { server ->
        val newDelay = updates[server.guid]
        // Servers missing from updates or with an unchanged delay keep their instance; only
        // changed entries are copied.
        if (newDelay == null || newDelay == server.testDelayMillis) {
            server
        } else {
            server.copy(testDelayMillis = newDelay)
        }
    }

/**
 * Mirrors [applyTestDelayResults] but for server rows.
 */
internal fun applyTestDelayResultsToRows(
    rows: List<ServerRowUiModel>,
    updates: Map<String, Long>
): List<ServerRowUiModel> =
    rows.map { row ->
        val newDelay = updates[row.guid]
        // Same rule as for servers: unchanged rows stay the same instance.
        if (newDelay == null || newDelay == row.testDelayMillis) {
            row
        } else {
            row.copy(testDelayMillis = newDelay)
        }
    }
