/*
 * Hosts the Compose UI inside the theme, handing it the activity's single MainViewModel. Links
 * from both the launching intent and later intents go through handleDeepLink, and stopping the
 * activity asks the view model to lock the owner session.
 */
package it.zalrerio.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import it.zalrerio.android.ui.ZalreRioExperience
import it.zalrerio.android.ui.theme.ZalreRioTheme

class MainActivity : FragmentActivity() {

    /**
     * Created lazily on first access and kept across configuration changes, so rotation does not
     * lose state.
     */
    private val mainViewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true
        windowInsetsController.isAppearanceLightNavigationBars = true

        // Deep link dell'intent di avvio, gestito prima del primo setContent.
        mainViewModel.handleDeepLink(intent?.data)

        setContent {
            ZalreRioTheme {
                ZalreRioExperience(mainViewModel)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one, not the launch intent.
        setIntent(intent)
        mainViewModel.handleDeepLink(intent.data)
    }

    /** Quando l'activity non è più visibile blocca la sessione business
     *  in attesa di una nuova verifica biometrica. */
    override fun onStop() {
        mainViewModel.lockOwnerForBiometrics()
        super.onStop()
    }
}
