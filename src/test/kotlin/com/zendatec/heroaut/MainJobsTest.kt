package com.zendatec.heroaut

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** History, log, key tones and voices, LCD theme and widget. */
@RunWith(RobolectricTestRunner::class)
class MainJobsTest : HeroTest() {
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    @Test fun historyGroupsByPeriodShowsQueuedAndIsSeededOnce() {
        store.queueAdd(JSONObject().put("ts", System.currentTimeMillis()).put("des", "IVECO DAILY").put("targa", "AB123CD")
            .put("pro", "GASOLIO").put("km", 1).put("litriCent", 1234).put("ter", 1).put("pmp", 1).toString())
        toMain()
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        waitText("ANNO"); tap("ANNO")
        assertEquals(3, store.periodo)
        rule.onNodeWithText("IN CODA").assertExists()
        rule.onNodeWithText("001001").assertDoesNotExist()
        tap("2025")
        rule.onNodeWithText("001001").assertExists()
        assertEquals(1, JSONArray(store.erogazioniJson).length())
        assertTrue(store.storicoSeeded)
    }

    @Test fun logOpensOverAnyScreenClearsToItsHeaderAndBackCloses() {
        val sc = launch()
        rule.onNodeWithContentDescription("HERO").performTouchInput { down(center); moveBy(Offset(0f, 400f)); up() }
        waitText("CLR")
        rule.onNodeWithText("HERO AUT", substring = true).assertExists()
        type(0, "1234")
        tap("CLR")
        assertEquals(1, rule.onAllNodesWithText("HERO AUT", substring = true).fetchSemanticsNodes().size)
        sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("CLR").assertDoesNotExist()
    }

    @Test fun keyToneSelectorCyclesTonesAndVoicesAndTheReminderSpeaks() {
        toMain(); ttsEngineReady()
        tap("OFF"); assertEquals(0, store.keyTone); rule.onNodeWithText("Beep").assertExists()
        repeat(19) { tap(KeyTones.NAMES[it]) }
        assertEquals(19, store.keyTone)
        tap("Fruscio"); assertEquals(-2, store.keyTone)
        rule.waitUntil(5_000) { spoken() == "Voce 1" }
        repeat(5) { tap("VOCE ${it + 1}") }
        assertEquals(-7, store.keyTone)
        // Plate and km confirmed, no pump pressed: the reminder comes after ATTESA_SOLLECITO_ERO_MS.
        keys("AB123CD"); rule.onAllNodesWithContentDescription("conferma")[0].performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Z").fetchSemanticsNodes().isEmpty() }
        key("OK")
        rule.mainClock.advanceTimeBy(11_000)
        rule.waitUntil(5_000) { spoken() == "Selezionare erogatore" }
    }

    @Test fun lcdTapCyclesSixThemesLongPressInvertsBothKept() {
        val sc = toMain()
        repeat(6) { rule.onNodeWithText("0.00").performClick() }
        assertEquals(1, store.lcdTheme)
        rule.onNodeWithText("0.00").performClick()
        rule.onNodeWithText("0.00").performTouchInput { longClick() }
        assertEquals(2, store.lcdTheme); assertTrue(store.lcdInverse)
        sc.recreate()
        assertEquals(2, store.lcdTheme); assertTrue(store.lcdInverse)
    }

    @Test fun widgetOpensTheAppAndIsOfferedOnceAfterUnlock() {
        val mgr = shadowOf(AppWidgetManager.getInstance(ctx))
        val id = mgr.createWidget(HeroWidget::class.java, R.layout.hero_widget)
        mgr.getViewFor(id).findViewById<android.view.View>(R.id.hero_widget_img)!!.performClick()
        assertEquals(ComponentName(ctx, MainActivity::class.java), shadowOf(ctx as android.app.Application).nextStartedActivity.component)
        mgr.setRequestPinAppWidgetSupported(true)
        assertFalse(store.widgetProposto)
        toMain()
        assertTrue(store.widgetProposto)
    }
}
