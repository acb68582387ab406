package com.belvetec.ang.ui.settings

/**
 * One-shot events of [SettingsViewModel] for the settings screen.
 */
sealed class SettingsUiEvent {
    /** A short message shown in the screen's snackbar. */
    data class ShowSnackbar(val message: String) : SettingsUiEvent()
}
