package com.zendatec.heroaut

import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zendatec.heroaut.host.FakeAndroidKeyStore
import com.zendatec.heroaut.host.HeroHost
import com.zendatec.heroaut.server.HeroServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** Base of the screen tests: a fresh server stand-in per test and the app pointed at it. */
@Config(qualifiers = "w360dp-h800dp")
abstract class HeroTest {
    @OptIn(ExperimentalTestApi::class)
    val rule = createEmptyComposeRule(HeroHost.mainEffects())
    // Drains the main looper again once the compose rule has torn down: a runnable that Robolectric drops
    // between tests would leave Compose's static main dispatcher waiting for it, and the next test never idles.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun after() = shadowOf(Looper.getMainLooper()).idle()
    }).around(rule)
    lateinit var server: HeroServer
    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    val store by lazy { SecureStore(ctx) }

    @Before fun startServer() { FakeAndroidKeyStore.install(); server = HeroServer() }
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    // App work still running on other threads when a test ends (a server answer, a BLE open) would post to the main
    // looper or write the store during the next test of the class. So the activities close, the app's work on other
    // threads ends, then the main looper is drained.
    @After fun stopServer() {
        launched.forEach { it.close() }
        waitFor { !appWorkRunning() }
        shadowOf(Looper.getMainLooper()).idle(); server.stop()
    }

    /** App code (not the host, server or pod stand-ins) on a thread other than the test's. */
    private fun appWorkRunning() = Thread.getAllStackTraces().any { (t, st) ->
        t != Thread.currentThread() && st.any { it.className.startsWith("com.zendatec.heroaut.") &&
            it.className.substringAfter("heroaut.").substringBefore('.') !in setOf("host", "server", "pod") }
    }

    fun activity(sc: ActivityScenario<MainActivity>): MainActivity { var a: MainActivity? = null; sc.onActivity { a = it }; return a!! }

    fun launch(url: String = server.url) = HeroHost.launch(url).also { launched += it }

    fun waitText(text: String, substring: Boolean = false, ms: Long = 10_000) =
        rule.waitUntil(ms) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitGone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    fun tap(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).performClick()

    /** Types into the n-th text field of the screen. */
    fun type(n: Int, s: String) = rule.onAllNodes(hasSetTextAction())[n].performTextInput(s)

    /** Waits on work of other threads (BLE, pod): runs the main looper and moves the clock while it waits. */
    fun waitFor(steps: Int = 1500, cond: () -> Boolean) = check(HeroHost.settle(rule, steps, cond)) { "condition not met" }

    /** Presses one pad key (see HeroHost.padKey). */
    fun key(k: String) = HeroHost.padKey(rule, k)

    /** Presses the keys of a pad one by one. */
    fun keys(s: String) = s.forEach { key(it.toString()) }

    /** Unlocks to the main screen and waits for its first load (sync, queue upload, history seed) to end. */
    fun toMain(): ActivityScenario<MainActivity> {
        store.saveConfig(1234, 56)
        return launch().also { keys("123456"); key("OK"); waitText("TARGA"); waitFor { store.storicoSeeded } }
    }

    /** The host's speech engine answers: Robolectric leaves onInit to the test. */
    fun ttsEngineReady() = rule.runOnIdle {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /** Logo double tap: sim mode makes the pumps available without a pod. */
    fun simOn() {
        rule.onNodeWithContentDescription("HERO").performTouchInput { doubleClick() }
        waitText("SIM ON")
    }

    fun enroll(cliente: String = "1234", autista: String = "56", pin: String = "123456", consents: Boolean = true) {
        type(0, cliente); type(1, autista); type(2, pin)
        if (consents) { tap("Traffico dati"); tap("Inviare n°Tel al Server") }
        tap("PROSEGUI")
    }
}
