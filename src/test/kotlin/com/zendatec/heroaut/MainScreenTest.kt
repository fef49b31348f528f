package com.zendatec.heroaut

import android.app.Application
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Plate, km, NFC tag and the pump prompts on the main screen. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest : HeroTest() {
    private fun confirmPlate() = rule.onAllNodesWithContentDescription("conferma")[0].performClick()
    private fun plateConfirmed() = rule.onAllNodesWithText("Z").fetchSemanticsNodes().isEmpty()

    @Test fun plateTypedConfirmedPrefillsKmAndComesBackFromRecent() {
        toMain()
        keys("ABCDEFGHJ")
        assertEquals("ABCDEFGH", store.lastTarga)
        tap("ABCDEFGH"); keys("X")
        assertEquals("X", store.lastTarga)
        tap("⌫"); keys("AB123CD"); confirmPlate()
        rule.waitUntil(10_000) { plateConfirmed() }
        assertEquals("120501", store.lastKm)
        assertEquals(listOf("AB123CD"), store.lastTarghe)
        rule.onAllNodesWithText("AB123CD")[0].performClick(); keys("E")
        assertTrue(!plateConfirmed())
        rule.onAllNodesWithText("AB123CD")[0].performClick()
        rule.waitUntil(10_000) { plateConfirmed() }
        assertEquals("AB123CD", store.lastTarga)
    }

    @Test fun unknownAndDisabledPlatesShowLargeAndResetWipesData() {
        val sc = toMain()
        keys("XX000XX"); confirmPlate()
        // A message clears itself after 3 s, whatever shows then: the next one comes after it has gone.
        waitText("TARGA\nNON TROVATA"); waitGone("TARGA\nNON TROVATA")
        tap("XX000XX"); keys("ZZ999ZZ"); confirmPlate()
        waitText("VEICOLO\nNON ABILITATO")
        assertTrue(!plateConfirmed())
        tap("ZZ999ZZ"); keys("RESET"); confirmPlate()
        val am = activity(sc).getSystemService(android.app.ActivityManager::class.java)!!
        assertTrue(shadowOf(am).isApplicationUserDataCleared)
    }

    @Test fun kmPadTypesEightDigitsAndAPumpUnconfirmedAsksToConfirm() {
        store.keyTone = -2
        toMain(); ttsEngineReady()
        keys("AB123CD"); confirmPlate()
        rule.waitUntil(10_000) { plateConfirmed() }
        repeat(6) { tap("⌫") }
        keys("123456789")
        assertEquals("12345678", store.lastKm)
        tap("⌫")
        assertEquals("1234567", store.lastKm)
        simOn()
        rule.onNodeWithText("GASOLIO", substring = true).performScrollTo().performClick()
        waitText("CONFERMARE")
        rule.waitUntil(5_000) { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText == "Confermare chilometri" }
        key("OK")
        assertTrue(rule.onAllNodesWithText("⌫").fetchSemanticsNodes().isEmpty())
    }

    @Test fun nfcTagBindsToAPlateWithoutTagThenSelectsItsVehicle() {
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        toMain()
        tag(0x01, 0x02)
        waitText("UID TAG\n0102"); waitGone("UID TAG\n0102")
        keys("AB123CD")
        tag(0x04, 0xDE, 0xAD, 0xBE)
        waitText("AB123CD\nUID 04DEADBE OK")
        assertEquals("04DEADBE", server.veicolo(1)!!.getString("uid"))
        assertTrue(store.vehiclesJson.contains("04DEADBE"))
        tap("AB123CD"); tap("⌫")
        tag(0x04, 0xDE, 0xAD, 0xBE)
        rule.waitUntil(10_000) { plateConfirmed() }
        assertEquals("AB123CD", store.lastTarga)
    }

    private fun tag(vararg b: Int) {
        val nfcA = Bundle().apply { putShort("sak", 0x08); putByteArray("atqa", byteArrayOf(0x04, 0x00)) }
        val t = Tag.createMockTag(ByteArray(b.size) { b[it].toByte() }, intArrayOf(TagTechnology.NFC_A), arrayOf(nfcA), 0L)
        shadowOf(NfcAdapter.getDefaultAdapter(ctx)).dispatchTagDiscovered(t)
    }
}
