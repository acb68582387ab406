package com.belvetec.ang.ui.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp

/** Space as tall as the navigation bar, closing a scrolling column. */
@Composable
fun NavigationBarsSpacer() {
    Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
}

@Composable
fun AppDivider() {
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

/** A thin scrollbar on the right edge while the content of [state] is scrollable. */
fun Modifier.verticalScrollbar(state: ScrollState): Modifier = composed {
    val color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
    drawWithContent {
        drawContent()
        val total = size.height + state.maxValue
        if (state.maxValue > 0 && total > 0) {
            val barHeight = size.height * size.height / total
            val top = state.value * size.height / total
            val width = 4.dp.toPx()
            drawRect(color, Offset(size.width - width, top), Size(width, barHeight))
        }
    }
}
