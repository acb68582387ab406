/*
 * Renders the subscription card: buildSubscriptionInfoUiModel turns raw usage info (traffic in
 * bytes, expiry in seconds) into a UI model, and SubscriptionInfoCard keeps that model per info
 * value and passes it to the expiry line, the traffic row and the progress bar. paymentReminder
 * checks the same model against the current clock to decide whether to show a payment banner. The
 * banner's button and the support button both go through the caller's onOpenLink. The plan values
 * "unpaid" and "trial" are compared in paymentReminder, ExpiryText and the banner, so changing one
 * spelling means changing all of them.
 */
package com.belvetec.ang.ui.main

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.extension.toTrafficString
import com.belvetec.ang.handler.FreepnetUrls
import com.belvetec.ang.handler.SubscriptionInfoParser
import com.belvetec.ang.util.Utils

/**
 * Threshold in whole days, rounded up: a non-trial plan gets the reminder only when at most this
 * many days are left.
 */
internal const val PAY_REMINDER_DAYS = 3
/**
 * One day is 86,400,000 ms; the Long type keeps the ceiling division in paymentReminder in Long
 * arithmetic.
 */
private const val DAY_MILLIS = 24L * 60L * 60L * 1000L

/**
 * Built once when the file is initialized; the reminder button opens this page through onOpenLink.
 */
private val FREEPNET_PAY_URL = FreepnetUrls.site("/cabinet/pay/")
/**
 * Converts the expiry from seconds to the milliseconds that System.currentTimeMillis uses.
 */
private const val MILLIS_PER_SECOND = 1000L
/**
 * Format handed to Utils.formatTimestamp for the expiry line.
 */
private const val EXPIRY_DATE_PATTERN = "dd.MM.yyyy"
/**
 * Shown instead of a date when the subscription has no expiry.
 */
private const val NO_EXPIRY_SYMBOL = "∞"
private const val CARD_ALPHA = 0.97f

/**
 * Определяет напоминание об оплате: подписка истекла либо до окончания осталось
 * не больше [PAY_REMINDER_DAYS] дней (для пробного тарифа — при любом остатке).
 */
internal fun paymentReminder(model: SubscriptionInfoUiModel, nowMillis: Long): PaymentReminderState? {
    // Without a plan there is no reminder, even if the subscription has already expired.
    val plan = model.plan ?: return null
    // An unpaid plan counts as expired even when it has no expiry date, because this check runs
    // before expireMillis is read.
    if (plan == "unpaid" || model.expired) return PaymentReminderState.Expired
    val expireMs = model.expireMillis ?: return null
    val leftMs = expireMs - nowMillis
    // The model's expired flag was fixed when the model was built, so this fresh comparison
    // catches a subscription that has expired since then.
    if (leftMs <= 0) return PaymentReminderState.Expired
    // Округление остатка вверх до целых суток
    val daysLeft = ((leftMs + DAY_MILLIS - 1) / DAY_MILLIS).toInt()
    return when {
        // A trial always gets a Soon reminder whatever the remaining time; a paid plan with 4 days
        // left gets null and one with 3 days gets Soon(3).
        plan == "trial" || daysLeft <= PAY_REMINDER_DAYS ->
            PaymentReminderState.Soon(daysLeft, trial = plan == "trial")
        else -> null
    }
}

/**
 * Собирает модель карточки подписки: использованный и общий трафик, долю использования
 * и срок действия в миллисекундах.
 */
internal fun buildSubscriptionInfoUiModel(
    info: SubscriptionUsageInfo,
    nowMillis: Long,
): SubscriptionInfoUiModel {
    // A total of zero or less means unlimited: totalBytes is stored as 0 and trafficFraction as
    // null, so no progress bar is drawn.
    val unlimited = info.total <= 0
    // An expire value of 0 or less means no expiry; otherwise the seconds are multiplied by 1000,
    // so 86,400 s becomes 86,400,000 ms.
    val expireMillis = info.expire.takeIf { it > 0 }?.times(MILLIS_PER_SECOND)
    // The expired flag here is a snapshot taken at nowMillis.
    return SubscriptionInfoUiModel(
        title = info.title,
        usedBytes = info.used,
        totalBytes = if (unlimited) 0L else info.total,
        trafficFraction = if (!unlimited) {
            (info.used.toDouble() / info.total.toDouble()).toFloat().coerceIn(0f, 1f)
        } else {
            // Example: 3 GB used of 10 GB gives 0.3; use above the total is clamped to 1 and
            // negative use to 0.
            null
        },
        expireMillis = expireMillis,
        expired = expireMillis != null && expireMillis <= nowMillis,
        supportUrl = info.supportUrl,
        webPageUrl = info.webPageUrl,
        plan = info.plan,
    )
}

@Composable
internal fun SubscriptionInfoCard(
    info: SubscriptionUsageInfo,
    fallbackTitle: String,
    onOpenLink: (String) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The key is info, so the model, and its expired flag, is only rebuilt when a different info
    // arrives, not as time passes.
    val model = remember(info) { buildSubscriptionInfoUiModel(info, System.currentTimeMillis()) }
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = CARD_ALPHA),
        border = BorderStroke(
            width = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
        )
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 2.dp, end = 8.dp, bottom = 10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = 6.dp)
                ) {
                    // The caller's fallback title is used when the subscription has no title.
                    Text(
                        text = model.title ?: fallbackTitle,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    ExpiryText(model = model)
                }
                // The support button appears only when a support URL exists; isTelegramLink picks
                // the icon.
                model.supportUrl?.let { url ->
                    CardIconButton(
                        iconRes = if (SubscriptionInfoParser.isTelegramLink(url)) {
                            R.drawable.ic_telegram_24dp
                        } else {
                            R.drawable.ic_feedback_24dp
                        },
                        contentDescription = stringResource(R.string.sub_info_open_support),
                        onClick = { onOpenLink(url) }
                    )
                }
                // The refresh button is always shown and simply forwards to onRefresh.
                CardIconButton(
                    iconRes = R.drawable.ic_refresh_24dp,
                    contentDescription = stringResource(R.string.title_sub_update),
                    onClick = onRefresh
                )
            }
            // Uses the current clock on each recomposition, not the time the model was built.
            paymentReminder(model, System.currentTimeMillis())?.let { reminder ->
                PaymentReminder(
                    state = reminder,
                    onPay = { onOpenLink(FREEPNET_PAY_URL) }
                )
            }
            // Merges its children into one accessibility node so the traffic figures are read out
            // together.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 8.dp)
                    .semantics(mergeDescendants = true) {}
            ) {
                StatsRow(model = model)
                // The bar is drawn only when the total is finite.
                model.trafficFraction?.let { fraction ->
                    Spacer(modifier = Modifier.height(4.dp))
                    // Its semantics are cleared so screen readers announce only the merged text,
                    // not the bar.
                    LinearProgressIndicator(
                        progress = { fraction },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .clearAndSetSemantics {},
                        color = if (model.trafficLow) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                        trackColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                }
            }
        }
    }
}

@Composable
private fun CardIconButton(
    @DrawableRes iconRes: Int,
    contentDescription: String,
    onClick: () -> Unit
) {
    // A compact 32 dp button holding a 20 dp icon.
    IconButton(onClick = onClick, modifier = Modifier.size(32.dp)) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(20.dp)
        )
    }
}

@Composable
private fun StatsRow(model: SubscriptionInfoUiModel) {
    // totalBytes is 0 only when buildSubscriptionInfoUiModel treated the total as unlimited, and
    // then the localized unlimited label replaces a figure.
    val total = if (model.totalBytes > 0) {
        model.totalBytes.toTrafficString()
    } else {
        stringResource(R.string.sub_info_unlimited)
    }
    // Forces left-to-right direction so the used and total figures keep their order under a
    // right-to-left locale.
    val figuresStyle = MaterialTheme.typography.bodySmall.copy(textDirection = TextDirection.Ltr)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = stringResource(
                R.string.sub_info_traffic,
                model.usedBytes.toTrafficString(),
                total
            ),
            style = figuresStyle,
            color = if (model.trafficLow) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurface
            },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun ExpiryText(model: SubscriptionInfoUiModel) {
    val expireTime = model.expireMillis?.let { Utils.formatTimestamp(it, EXPIRY_DATE_PATTERN) }
    // Branch order matters: a missing expiry shows the infinity symbol even for an unpaid plan,
    // and an unpaid plan that has a date always gets the expired-on wording.
    val text = when {
        expireTime == null -> NO_EXPIRY_SYMBOL
        !model.expired && model.plan != "unpaid" -> {
            // Active trials and active paid plans use different "until" strings with the same
            // date.
            if (model.plan == "trial") {
                stringResource(R.string.sub_info_trial_until, expireTime)
            } else {
                stringResource(R.string.sub_info_paid_until, expireTime)
            }
        }
        else -> stringResource(R.string.sub_info_expired_on, expireTime)
    }
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = if (model.expired || model.plan == "unpaid") {
            MaterialTheme.colorScheme.error
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
private fun PaymentReminder(state: PaymentReminderState, onPay: () -> Unit) {
    // An Expired banner uses the theme's error colors, while Soon uses two fixed colors that are
    // the same in every theme.
    val expired = state is PaymentReminderState.Expired
    val background = if (expired) MaterialTheme.colorScheme.error else Color(0xFFFFB300)
    val foreground = if (expired) MaterialTheme.colorScheme.onError else Color(0xFF3E2700)
    // Makes the button grow from scale 1 to 1.06 and back, 700 ms each way, for as long as the
    // banner stays on screen.
    val infiniteTransition = rememberInfiniteTransition(label = "pay")
    val buttonPulse by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.06f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 700),
            repeatMode = RepeatMode.Reverse
        ),
        label = "payPulse"
    )
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 8.dp, end = 8.dp, bottom = 6.dp),
        shape = RoundedCornerShape(10.dp),
        color = background,
        contentColor = foreground
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                modifier = Modifier.weight(1f),
                text = when (state) {
                    is PaymentReminderState.Expired -> stringResource(R.string.freepnet_pay_expired)
                    is PaymentReminderState.Soon -> {
                        // daysLeft is used twice: once to pick the plural form and once as the
                        // number inside it.
                        val days = pluralStringResource(
                            R.plurals.freepnet_days_left,
                            state.daysLeft,
                            state.daysLeft
                        )
                        // The formatted day count goes into the trial or paid wording, chosen by
                        // the trial flag of Soon.
                        stringResource(
                            if (state.trial) R.string.freepnet_pay_trial_left else R.string.freepnet_pay_left,
                            days
                        )
                    }
                },
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.size(8.dp))
            // The banner's colors are swapped for the button so it stands out against the banner.
            Button(
                onClick = onPay,
                modifier = Modifier.scale(buttonPulse),
                colors = ButtonDefaults.buttonColors(
                    containerColor = foreground,
                    contentColor = background
                )
            ) {
                // The label says pay for an expired subscription and extend for one that is
                // expiring soon.
                Text(
                    if (expired) {
                        stringResource(R.string.freepnet_pay)
                    } else {
                        stringResource(R.string.freepnet_extend)
                    },
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
