/*
 * Shows a scrolling column with the app name, the installed version and two link rows. The rows
 * open the site root and its download path through Utils.openUri. The version string is read once
 * from the package manager and kept across recompositions.
 */
package com.belvetec.ang.ui.about

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.handler.FreepnetUrls
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.compose.SettingsMenuItem
import com.belvetec.ang.ui.compose.VersionInfoBlock
import com.belvetec.ang.util.Utils

/**
 * Drawer "About": the app's name and installed version, and links to the site and its
 * download page.
 */
class AboutActivity : BaseComponentActivity() {

    @Composable
    override fun ScreenContent() {
        // A null versionName is shown as an empty string.
        val version = remember { packageManager.getPackageInfo(packageName, 0).versionName.orEmpty() }
        // Zero content insets mean the Scaffold adds no system-bar padding. The
        // NavigationBarsSpacer at the end adds room for the navigation bar instead.
        Scaffold(
            topBar = { AppTopBar(title = stringResource(R.string.title_about), onBackClick = { finish() }) },
            contentWindowInsets = WindowInsets(0)
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(
                    text = stringResource(R.string.app_name),
                    modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp),
                    style = MaterialTheme.typography.headlineSmall
                )
                VersionInfoBlock(versionText = stringResource(R.string.freepnet_version, version))
                // Each row shows its full URL as the subtitle, and a tap opens that same URL.
                LinkItem(stringResource(R.string.about_site), FreepnetUrls.site)
                LinkItem(stringResource(R.string.about_download_page), FreepnetUrls.site("/download/"))
                NavigationBarsSpacer()
            }
        }
    }

    @Composable
    private fun LinkItem(title: String, url: String) {
        SettingsMenuItem(title = title, subTitle = url, onClick = { Utils.openUri(this, url) })
    }
}
