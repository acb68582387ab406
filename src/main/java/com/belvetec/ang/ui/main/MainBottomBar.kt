/*
 * Draws the main screen's bottom bar: a round start/stop button with an idle halo and a tap pulse
 * behind it, and a status line below it. Both taps leave only as MainAction values passed to
 * onAction. The only state held here is animation state: Animatables that the click handler drives
 * in coroutines, and an infinite transition for the halo. The isRunning and isDarkTheme inputs
 * pick the button color, the icon, its spoken label and whether the halo shows.
 */
package com.belvetec.ang.ui.main

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.AppDivider
import com.belvetec.ang.ui.compose.colorFabActive
import com.belvetec.ang.ui.compose.colorFabInactiveDark
import com.belvetec.ang.ui.compose.colorFabInactiveLight
import kotlinx.coroutines.launch

/**
 * Bottom bar containing the connect/disconnect FAB and the tappable status text.
 *
 * Pure UI — no service or state observation; all user actions flow out via [onAction].
 */
private val BUTTON_SIZE = 88.dp

// Outer container. The button is centered in it, and the area extends beyond
// the button to fit the expanding halo ring and pulse.
private val AREA_SIZE = 136.dp

/**
 * Called with the current status text and running flag; a tap on the button always sends
 * ToggleService, whatever the state, and a tap on the text sends TestCurrentServer.
 */
@Composable
fun MainBottomBar(
    displayText: String,
    isRunning: Boolean,
    isDarkTheme: Boolean,
    onAction: (MainAction) -> Unit,
) {
    // The scope belongs to this composition, so the animations launched from the click handler are
    // cancelled when the bar leaves the screen.
    val scope = rememberCoroutineScope()

    // Press-scale: button compresses briefly on tap then springs back.
    val pressScale = remember { Animatable(1f) }
    // Pulse ring: 0f = collapsed at button edge, 1f = fully expanded + transparent.
    val pulse = remember { Animatable(0f) }
    // Icon spin: rotates 360° when starting.
    val iconRotation = remember { Animatable(0f) }

    // Reset the icon rotation whenever the running state changes, unless a start spin is still
    // playing: it ends at 360°, which looks the same as 0°.
    LaunchedEffect(isRunning) { if (!iconRotation.isRunning) iconRotation.snapTo(0f) }

    // FAB container color reacts to state.
    val targetColor = when {
        // isRunning is checked first, so the active color wins in both themes; the theme only
        // chooses between the two inactive colors.
        isRunning -> colorFabActive
        isDarkTheme -> colorFabInactiveDark
        else -> colorFabInactiveLight
    }
    // The button and both rings share this animated color, so they all fade together over 400 ms
    // when the state flips.
    val containerColor by animateColorAsState(targetColor, animationSpec = tween(400), label = "connectColor")

    // Idle halo, only rendered while running: a slow infinite ring expanding outward.
    val idleInfinite = rememberInfiniteTransition(label = "halo")
    // haloProgress climbs linearly from 0 to 1 every 1800 ms and jumps back to 0; only the
    // isRunning branch below reads it.
    val haloProgress by idleInfinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "haloProgress",
    )

    // The background comes before the insets padding, so the surface color also fills the strip
    // behind the system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .windowInsetsPadding(WindowInsets.navigationBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppDivider()

        // Area containing the centered FAB, with the halo and pulse rings behind it.
        Box(
            modifier = Modifier.size(AREA_SIZE),
            contentAlignment = Alignment.Center,
        ) {
            // Idle halo: only visible while running.
            if (isRunning) {
                Box(
                    modifier = Modifier
                        .size(BUTTON_SIZE)
                        .graphicsLayer {
                            // At progress 0.5 the ring is at scale 1.225 and alpha 0.175; at 1 it
                            // reaches 88 dp × 1.45 ≈ 128 dp, inside the 136 dp area, at alpha 0.
                            val s = 1f + haloProgress * 0.45f
                            scaleX = s; scaleY = s
                            alpha = (1f - haloProgress) * 0.35f
                        }
                        .clip(CircleShape)
                        .background(containerColor),
                )
            }

            // One-shot click pulse on tap.
            if (pulse.value > 0f) {
                Box(
                    modifier = Modifier
                        .size(BUTTON_SIZE)
                        .graphicsLayer {
                            // The pulse peaks at scale 1.5 (132 dp, still inside AREA_SIZE) and
                            // fades from alpha about 0.5 to 0 as the value runs to 1.
                            val s = 1f + pulse.value * 0.5f
                            scaleX = s; scaleY = s
                            alpha = (1f - pulse.value) * 0.5f
                        }
                        .clip(CircleShape)
                        .background(containerColor),
                )
            }
            Surface(
                onClick = {
                    // Play / Stop
                    scope.launch {
                        // The squeeze is instant, and the spring back with damping 0.5 overshoots
                        // past 1 before it settles.
                        pressScale.snapTo(0.82f)
                        pressScale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 200f))
                    }
                    scope.launch {
                        // The ring is only composed while pulse.value > 0, so the pulse starts at
                        // 0.01 rather than 0. A second tap mid-pulse restarts it from there and
                        // cancels the earlier coroutine before its final snapTo runs.
                        pulse.snapTo(0.01f)
                        pulse.animateTo(1f, tween(durationMillis = 700))
                        // Returning to 0 removes the pulse ring from composition until the next
                        // tap.
                        pulse.snapTo(0f)
                    }
                    if (!isRunning) {
                        // Spin the icon only when starting.
                        scope.launch {
                            // Starting from 0 makes a repeated start tap spin a full turn even if
                            // an earlier spin was still playing. The spin ends at 360°, which
                            // looks the same as 0°.
                            iconRotation.snapTo(0f)
                            iconRotation.animateTo(360f, tween(durationMillis = 900))
                        }
                    }
                    onAction(MainAction.ToggleService)
                },
                modifier = Modifier
                    .size(BUTTON_SIZE)
                    .graphicsLayer {
                        // Scaling inside graphicsLayer leaves the layout size at 88 dp, so the
                        // squeeze never moves the rings or the text.
                        scaleX = pressScale.value
                        scaleY = pressScale.value
                    },
                shape = CircleShape,
                color = containerColor,
                shadowElevation = 6.dp,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // The icon and its spoken label both follow isRunning: stop while running,
                    // play/start otherwise.
                    val iconRes = if (isRunning) R.drawable.ic_stop_24dp else R.drawable.ic_play_24dp
                    val desc = stringResource(if (isRunning) R.string.acc_stop else R.string.acc_start)
                    Icon(
                        painter = painterResource(id = iconRes),
                        contentDescription = desc,
                        modifier = Modifier
                            .size(40.dp)
                            .graphicsLayer { rotationZ = iconRotation.value },
                        tint = Color.White,
                    )
                }
            }
        }

        // clickable comes before padding, so the padded margin around the text is part of the tap
        // target, and the semantics set the same text as its description.
        Text(
            text = displayText,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onAction(MainAction.TestCurrentServer) }
                .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
                .semantics(mergeDescendants = false) { contentDescription = displayText },
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}
