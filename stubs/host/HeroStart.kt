// The start of the app on its host here, Robolectric (no phone): starts the HERO server stand-in, launches
// MainActivity pointed at it with the keystore stand-in, plays the person's steps (-Dhero.steps), prints the
// texts on screen and leaves a screenshot in target/hero-start.png.
// Run by the README's start command (mvn -q test -Dtest=HeroStart); not part of the test suite.
// It also starts one pod stand-in (EroHero_01, pump 1, with the seed's key), so that a person can draw fuel.
// Steps, separated by ';': type:N:TEXT (n-th field), tap:TEXT, keys:CHARS (pad keys), wait:TEXT, idle:MS, restart.
package com.zendatec.heroaut.host

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zendatec.heroaut.pod.HeroPod
import com.zendatec.heroaut.MainActivity
import com.zendatec.heroaut.server.HeroServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class HeroStart {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(HeroHost.mainEffects())

    @Test fun start() {
        val server = HeroServer()
        println("HERO server stand-in on ${server.url}")
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter.also { shadowOf(it).setEnabled(true) }
        val pod = HeroPod(adapter, "EroHero_01", server.erogatore("EroHero_01")!!.getString("key"))
        println("pod stand-in ${pod.serial} (pump 1)")
        val sc = HeroHost.launch(server.url)
        System.getProperty("hero.steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
            println("> $step")
            val (verb, arg) = step.substringBefore(':') to step.substringAfter(':', "")
            when (verb) {
                "type" -> rule.onAllNodes(hasSetTextAction())[arg.substringBefore(':').toInt()].performTextInput(arg.substringAfter(':'))
                "tap" -> {
                    settle(500) { rule.onAllNodes(hasText(arg) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
                    rule.onNodeWithText(arg).also { try { it.performScrollTo() } catch (_: AssertionError) {} }.performClick()
                }
                "keys" -> arg.forEach { HeroHost.padKey(rule, it.toString()) }
                "wait" -> settle(3000) { rule.onAllNodesWithText(arg, substring = true).fetchSemanticsNodes().isNotEmpty() }
                "idle" -> settle(arg.toInt() / 32) { false }
                "restart" -> sc.recreate()
                else -> println("unknown step: $step")
            }
        }
        println(screenTexts().joinToString("\n", "== HERO AUT: texts on screen ==\n"))
        sc.onActivity { act -> shot(act, File("target/hero-start.png")) }
        pod.stop(); server.stop()
    }

    private fun settle(steps: Int, done: () -> Boolean) { HeroHost.settle(rule, steps, done) }

    private fun screenTexts(): List<String> {
        rule.waitForIdle()
        return rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { n ->
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).map { it.text }
        }.filter { it.isNotBlank() }
    }

    private fun shot(act: MainActivity, out: File) {
        val window = act.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${bitmap.width}x${bitmap.height} -> ${out.absolutePath}")
    }
}
