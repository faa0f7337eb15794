package it.zalrerio.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import it.zalrerio.stub.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/**
 * Base of the UI tests: one stub server per test JVM (its base URL set before the app reads
 * BuildConfig), reset before each test; the app is launched as a user launches it.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    companion object {
        val server: StubServer by lazy {
            StubServer.start().also { System.setProperty("zalrerio.api.base_url", it.baseUrl) }
        }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var scenario: ActivityScenario<MainActivity>

    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun resetServer() {
        server.reset()
    }

    @After
    fun closeApp() {
        // ActivityScenario finds its activity by the launch intent, which onNewIntent replaces.
        if (::scenario.isInitialized) scenario.apply { runCatching { onActivity { it.intent = launched } } }.close()
        // The factory keeps the first test's Application otherwise.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply {
            isAccessible = true
            set(null, null)
        }
    }

    /** Saved state as a returning user has it. */
    fun preferences() = context.getSharedPreferences("zalrerio", Context.MODE_PRIVATE)

    private lateinit var launched: Intent

    fun launch(link: String? = null) {
        launched = Intent(context, MainActivity::class.java)
        if (link != null) launched.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        scenario = ActivityScenario.launch(launched)
    }

    /** The system's delivery of a link to the running activity (singleTask). */
    fun newIntent(link: String) = scenario.onActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link), context, MainActivity::class.java)
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
    }

    fun viewModel(): MainViewModel {
        lateinit var model: MainViewModel
        scenario.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
        return model
    }

    /** Idles the main looper until the condition holds: view-model results land through it. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            ShadowLooper.idleMainLooper()
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(10)
        }
        compose.waitForIdle()
    }

    fun waitForText(text: String, substring: Boolean = false) = waitFor {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun tap(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        compose.onAllNodesWithText(text, substring)[0].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** A returning user who saw the onboarding and chose a mode. */
    fun returning(mode: String) = preferences().edit().putBoolean("onboarding_seen", true).putString("preferred_mode", mode).commit()
}
