package com.belvetec.ang.ui.logcat

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.verticalScrollbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Drawer "Logcat": the app's log as `logcat -d` prints it, newest line last, opened at the end.
 */
class LogcatActivity : BaseComponentActivity() {

    @Composable
    override fun ScreenContent() {
        // Null while logcat runs.
        val log by produceState<String?>(null) { value = withContext(Dispatchers.IO) { readLog() } }
        val scrollState = rememberScrollState()
        LaunchedEffect(log) { scrollState.scrollTo(scrollState.maxValue) }
        Scaffold(
            topBar = {
                AppTopBar(
                    title = stringResource(R.string.title_logcat),
                    onBackClick = { finish() },
                    showProgress = log == null
                )
            },
            contentWindowInsets = WindowInsets(0)
        ) { paddingValues ->
            Text(
                text = log.orEmpty(),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .verticalScroll(scrollState)
                    .verticalScrollbar(scrollState)
                    .padding(8.dp),
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
            )
        }
    }

    /** Runs `logcat -d`; when it cannot run, the error takes the log's place. */
    private fun readLog(): String = runCatching {
        ProcessBuilder("logcat", "-d").redirectErrorStream(true).start()
            .inputStream.bufferedReader().use { it.readText() }
    }.getOrElse { it.toString() }
}
