/*
 * Wraps one server for a group row. Name, type and address are derived from the profile on every
 * read; for example, a missing host and port give ":".
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.entities.ProfileItem

/**
 * One server row of a group page.
 *
 * @param testDelayMillis last test result: 0 untested, -1 failed, else milliseconds
 */
data class ServerRowUiModel(
    val guid: String,
    val profile: ProfileItem,
    val testDelayMillis: Long,
) {
    val name: String get() = profile.remarks
    val type: String get() = profile.configType.name
    val address: String get() = "${profile.server.orEmpty()}:${profile.serverPort.orEmpty()}"
}
