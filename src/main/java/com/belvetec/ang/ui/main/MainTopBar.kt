/*
 * Renders the server screen's top bar by passing AppTopBar a title that opens search, a navigation
 * icon that switches between closing search and opening the menu, and actions for sharing and a
 * more menu. Share builds a plain-text ACTION_SEND intent that includes the download page link and
 * launches it through the system chooser, logging when no app can take it. The more menu's open
 * flag is local remembered state, and choosing an item closes the menu before passing the action
 * to onMoreMenuAction. The menu's height is capped to the screen height minus the system bar
 * insets and a margin, and it scrolls with a scroll state it shares with its scrollbar.
 */
package com.belvetec.ang.ui.main

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.handler.FreepnetUrls
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.verticalScrollbar
import com.belvetec.ang.util.LogUtil

/**
 * Builds the link placed into the share text from the "/download/" path on the site helper, and is
 * called again each time the actions slot recomposes.
 */
private fun downloadPageUrl(): String = FreepnetUrls.site("/download/")

/**
 * Sends plain text through the system chooser so the user picks the target app, with the subject
 * taken from resources and the chooser title and body text passed in by the caller.
 */
private fun shareApp(context: Context, title: String, text: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.freepnet_share_subject))
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // Wrapped because startActivity throws ActivityNotFoundException when nothing can handle the
    // intent, and since the failure is only logged, the tap then does nothing visible.
    try {
        context.startActivity(Intent.createChooser(intent, title))
    } catch (e: ActivityNotFoundException) {
        LogUtil.w("com.freepnet.vpn", "No app to share with", e)
    }
}

/**
 * Main screen top bar: title (or search field), close/menu button, share/more actions.
 * Wraps [AppTopBar] with server-screen-specific actions and the more menu with scrollable height.
 *
 * @param isLoading Whether app is in loading state
 * @param showSearch Whether search field is visible
 * @param searchQuery Current search text
 * @param onSearchQueryChange Called when search text changes
 * @param onSearchClose Called when user closes search
 * @param onSearchToggle Search toggle callback (a title tap opens the search)
 * @param onMenuClick Called when menu/navigation icon is tapped
 * @param onAction Toolbar action callback (unused here)
 * @param onMoreMenuAction Called when user selects an item from the more menu
 */
@Composable
fun MainTopBar(
    isLoading: Boolean,
    showSearch: Boolean,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onSearchClose: () -> Unit,
    onSearchToggle: (Boolean) -> Unit,
    onMenuClick: () -> Unit,
    onAction: (MainAction) -> Unit,
    onMoreMenuAction: (MainMoreMenuAction) -> Unit
) {
    // Holds whether the more menu is open, and is remembered so it survives recomposition but
    // resets to closed when this composable leaves the composition.
    var showMenu by remember { mutableStateOf(false) }
    // Holds one scroll state shared by the dropdown and the verticalScrollbar modifier, so the
    // drawn bar follows the menu's actual scroll position.
    val moreMenuScrollState = rememberScrollState()
    val statusBarHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navigationBarHeight = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    // Computes the menu's maximum height: for example, an 800dp screen with a 24dp status bar and
    // a 48dp navigation bar gives 800 - 24 - 48 - 20 = 708dp, leaving a 20dp margin beyond the two
    // insets.
    val menuMaxHeight = screenHeight - statusBarHeight - navigationBarHeight - 20.dp

    AppTopBar(
        screenName = stringResource(R.string.title_server),
        onTitleClick = { onSearchToggle(true) },
        isLoading = isLoading,
        showSearch = showSearch,
        searchQuery = searchQuery,
        onSearchQueryChange = onSearchQueryChange,
        onSearchClose = onSearchClose,
        searchHint = stringResource(R.string.menu_item_search),
        navigationIcon = {
            if (showSearch) {
                // While search is shown, the navigation slot becomes a close button that calls
                // onSearchClose instead of opening the menu.
                IconButton(onClick = onSearchClose) {
                    Icon(
                        ImageVector.vectorResource(id = R.drawable.ic_close_24dp),
                        contentDescription = stringResource(R.string.title_filter_config)
                    )
                }
            } else {
                // When search is hidden, the logo icon serves as the menu button and calls
                // onMenuClick.
                IconButton(onClick = onMenuClick) {
                    Icon(
                        painter = painterResource(R.drawable.ic_logo_white_24dp),
                        contentDescription = stringResource(R.string.toast_tap_to_open_drawer)
                    )
                }
            }
        },
        actions = {
            // Share button
            val context = LocalContext.current
            val shareText = stringResource(R.string.freepnet_share_text, downloadPageUrl())
            val shareTitle = stringResource(R.string.freepnet_share_title)
            val onShareClick = remember(context, shareTitle, shareText) {
                { shareApp(context, shareTitle, shareText) }
            }
            IconButton(onClick = onShareClick) {
                // Uses the share title as the icon's content description, so the tap action is
                // remembered on context, title and text and rebuilt only when one of them changes.
                Icon(
                    painter = painterResource(R.drawable.ic_share_24dp),
                    contentDescription = shareTitle
                )
            }
            // More menu, height limited to fit the screen
            Box(
                modifier = Modifier.wrapContentSize(Alignment.TopEnd),
                contentAlignment = Alignment.TopStart
            ) {
                // Only opens the menu, which closes again through onDismissRequest or after an
                // item is chosen.
                IconButton(onClick = { showMenu = true }) {
                    Icon(
                        ImageVector.vectorResource(id = R.drawable.ic_more_vert_24dp),
                        contentDescription = stringResource(R.string.menu_item_more_options)
                    )
                }

                // Reads the theme surface color here so it can be passed explicitly as the
                // dropdown's container color.
                val menuSurfaceColor = MaterialTheme.colorScheme.surface
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false },
                    modifier = Modifier
                        .heightIn(max = menuMaxHeight)
                        .verticalScrollbar(moreMenuScrollState),
                    scrollState = moreMenuScrollState,
                    containerColor = menuSurfaceColor
                ) {
                    // On each selection, the menu's open flag is cleared first and then the action
                    // is forwarded, so the menu is already set to close when the caller handles
                    // the action.
                    MoreMenuContent { action ->
                        showMenu = false
                        onMoreMenuAction(action)
                    }
                }
            }
        }
    )
}
