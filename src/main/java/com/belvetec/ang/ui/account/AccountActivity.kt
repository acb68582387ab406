package com.belvetec.ang.ui.account

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.handler.FreepnetAccountManager
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.main.MainActivity
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.launch

/**
 * Личный кабинет Freepnet. Принимает редирект авторизации freepnet://auth
 * и передаёт его во VM; сессия — у [FreepnetAccountManager].
 */
class AccountActivity : BaseComponentActivity() {

    /**
     * The view model is scoped to the activity and survives configuration changes, so a redirect
     * it has already received is kept across recreation.
     */
    private val viewModel: AccountViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observeViewModel()
        // Intent обрабатываем только на первом старте: при рекреации он уже
        // обработан (см. setIntent в handleAuthIntent).
        if (savedInstanceState == null) {
            handleAuthIntent(intent)
        }
    }

    /**
     * When the running activity is reused for a new intent, the redirect arrives here instead of
     * in onCreate, and it is handled on every delivery.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAuthIntent(intent)
    }

    /** freepnet://auth?code=…&state=… (или error=…) → коллбек во VM. */
    private fun handleAuthIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.toString().substringBefore('?') != AUTH_REDIRECT_URI) return
        // A parameter missing from the URI is passed as null.
        viewModel.onAuthRedirect(
            code = uri.getQueryParameter("code"),
            state = uri.getQueryParameter("state"),
            error = uri.getQueryParameter("error"),
        )
        // Снимаем интент с activity, чтобы рекреация не передала code повторно.
        setIntent(Intent(this, AccountActivity::class.java))
    }

    /** События из VM собираются, пока activity в состоянии STARTED. */
    private fun observeViewModel() {
        lifecycleScope.launch {
            // Collection is cancelled when the activity stops and restarts on the next start, so
            // no event is handled while the activity is stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.viewModelEvent.collect { event ->
                    when (event) {
                        is AccountEvent.OpenUrl -> Utils.openUri(this@AccountActivity, event.url)
                        is AccountEvent.Share -> startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, event.text),
                                getString(R.string.freepnet_invite_friend),
                            ),
                        )
                        // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity in
                        // the task and removes the activities above it, and finish() then closes
                        // this screen too.
                        AccountEvent.OpenMain -> {
                            startActivity(
                                Intent(this@AccountActivity, MainActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            )
                            finish()
                        }
                    }
                }
            }
        }
    }

    @Composable
    override fun ScreenContent() {
        // finishAffinity closes every activity with this task's affinity, so without a session,
        // back leaves the app instead of revealing screens underneath.
        AccountScreen(
            viewModel = viewModel,
            onBackClick = {
                // С сессией — в главный экран, без неё — закрываем задачу.
                if (FreepnetAccountManager.isLoggedIn()) viewModel.openMain()
                else finishAffinity()
            },
        )
    }

    companion object {
        private const val AUTH_REDIRECT_URI = "freepnet://auth"
    }
}
