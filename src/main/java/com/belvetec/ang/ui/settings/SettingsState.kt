package com.belvetec.ang.ui.settings

import androidx.compose.runtime.State

/**
 * Passed to [SettingsViewModel.rememberBool] and [SettingsViewModel.rememberString]: every setting
 * has its default in the call itself, so a key never written reads as that default and the states
 * always start from the stored value.
 */
val prefDefaultsInitialized: Boolean = true

/** The current value of a loading flag collected as [State]. */
fun isLoadingValue(isLoading: State<Boolean>): Boolean = isLoading.value
