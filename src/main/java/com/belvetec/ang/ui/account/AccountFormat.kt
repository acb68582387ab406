/*
 * Converts ISO-8601 timestamps that carry an offset into day.month.year hour:minute text in the
 * given zone, which defaults to the device zone. Empty, blank or unparseable input yields null
 * instead of an exception.
 */
package com.belvetec.ang.ui.account

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/**
 * Форматирование дат кабинета.
 */
object AccountFormat {
    private val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

    /**
     * ISO-8601 → локальное `dd.MM.yyyy HH:mm`. null/blank/битая строка → null.
     */
    fun dateTime(iso: String?, zone: ZoneId = ZoneId.systemDefault()): String? {
        if (iso.isNullOrBlank()) return null
        return try {
            OffsetDateTime.parse(iso).atZoneSameInstant(zone).format(formatter)
        } catch (e: DateTimeParseException) {
            null
        }
    }
}
