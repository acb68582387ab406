/*
 * checkForUpdates runs one check in viewModelScope with the loading flag set around it. When an
 * update is found, it stores the result before raising the dialog flag, so the dialog reads a
 * filled result. dismissUpdateDialog only lowers the flag, and the last result stays in
 * updateResult.
 */
package com.belvetec.ang.ui.checkupdate

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.handler.UpdateCheckerManager
import com.belvetec.ang.ui.base.BaseViewModel
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * State of the Check Update screen: runs [UpdateCheckerManager.checkForUpdate] and shows a newer
 * version in the update dialog; "up to date" and a failed check are shown as toasts.
 */
class CheckUpdateViewModel(application: Application) : BaseViewModel(application) {

    private val _showUpdateDialog = MutableStateFlow(false)
    val showUpdateDialog: StateFlow<Boolean> = _showUpdateDialog.asStateFlow()

    /** The last result that reported an update; read by the dialog. */
    private val _updateResult = MutableStateFlow<CheckUpdateResult?>(null)
    val updateResult: StateFlow<CheckUpdateResult?> = _updateResult.asStateFlow()

    fun checkForUpdates() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val result = UpdateCheckerManager.checkForUpdate()
                if (result.hasUpdate) {
                    _updateResult.value = result
                    _showUpdateDialog.value = true
                } else {
                    toastSuccess(R.string.update_already_latest_version)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LogUtil.w("com.freepnet.vpn", "Update check failed", e)
                toastError(R.string.update_check_failed)
            } finally {
                // Clears the flag after success, failure or cancellation.
                _isLoading.value = false
            }
        }
    }

    fun dismissUpdateDialog() {
        _showUpdateDialog.value = false
    }
}
