/*
 * Gives subclasses a buffered Channel for one-shot events, exposed as a Flow for the screen to
 * collect. It also provides a loading StateFlow that subclasses set directly, and toast helpers
 * that post through viewModelScope.
 */
package com.belvetec.ang.ui.base

import android.app.Application
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Base of the app's view models: a one-shot event channel that the screen collects, a loading flag
 * and toasts on the main thread.
 */
open class BaseViewModel(application: Application) : AndroidViewModel(application) {

    /** One-shot events (navigation, links, shares) for the hosting activity. */
    protected val _viewModelEvent = Channel<Any>(Channel.BUFFERED)
    /**
     * With receiveAsFlow each event goes to one collector and is consumed. The buffer lets sends
     * return before the screen collects.
     */
    val viewModelEvent: Flow<Any> = _viewModelEvent.receiveAsFlow()

    protected val _isLoading = MutableStateFlow(false)

    open fun isLoading(): StateFlow<Boolean> = _isLoading

    fun toastError(@StringRes resId: Int) = toast(getApplication<Application>().getString(resId))

    /**
     * Behaves the same as toastError; only the caller's intent differs.
     */
    fun toastSuccess(@StringRes resId: Int) = toast(getApplication<Application>().getString(resId))

    fun toast(message: String) {
        // viewModelScope runs on the main dispatcher, so the toast is shown on the main thread
        // even when this is called from another thread.
        viewModelScope.launch {
            Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show()
        }
    }
}
