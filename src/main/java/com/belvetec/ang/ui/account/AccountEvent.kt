package com.belvetec.ang.ui.account

/** One-shot events from [AccountViewModel] that [AccountActivity] acts on. */
sealed interface AccountEvent {
    /** Opens [url] in the browser. */
    data class OpenUrl(val url: String) : AccountEvent

    /** Shares [text] through the system share sheet. */
    data class Share(val text: String) : AccountEvent

    /** Goes to the main screen and closes the account screen. */
    data object OpenMain : AccountEvent
}
