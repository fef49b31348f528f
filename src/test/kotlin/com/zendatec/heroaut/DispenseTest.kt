/*
 * Drives dispensing through the UI against a HeroPod advertised as EroHero_01 and the test server,
 * then checks each side: server records, stored history, the offline queue and the commands the
 * pod received. Before each test both Bluetooth permissions are granted, the adapter is enabled
 * and the pod started; after each one it is stopped. fill and press are the shared path: plate,
 * confirm, km if asked, then the first enabled GASOLIO pump. The last test checks BleEroClient
 * line splitting, presence scanning and HeroToken signatures without the UI.
 */
package com.zendatec.heroaut

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zendatec.heroaut.pod.HeroPod
import org.json.JSONArray
import org.junit.After
import androidx.compose.ui.test.assertIsNotEnabled
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DispenseTest : HeroTest() {
    lateinit var pod: HeroPod

    @Before fun pod() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = ctx.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        pod = HeroPod(adapter, "EroHero_01", "k-ero-01-segreta")
    }

    @After fun podOff() = pod.stop()

    /** Plate and km confirmed, then pump 1 pressed once the pod is seen. */
    private fun fill(plate: String = "AB123CD", main: Boolean = true) {
        // When the test is already on the main screen, the stored last plate, if any, is tapped
        // first through its first matching node.
        if (main) toMain() else if (store.lastTarga.isNotEmpty()) rule.onAllNodesWithText(store.lastTarga)[0].performClick()
        keys(plate); rule.onAllNodesWithContentDescription("conferma")[0].performClick()
        // Waits up to 10 s until no node shows Z, that is until the lettered plate pad has left
        // the screen.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Z").fetchSemanticsNodes().isEmpty() }
        // A pad with a backspace key still shown is the km entry, which OK accepts; without it
        // this step is skipped.
        if (rule.onAllNodesWithText("⌫").fetchSemanticsNodes().isNotEmpty()) key("OK")
        press()
    }

    private fun press() {
        // Requiring click action and enabled state means a disabled pump never matches; scrolling
        // first reaches a pump below the fold.
        val pump = hasText("GASOLIO") and hasClickAction() and isEnabled()
        waitFor { rule.onAllNodes(pump).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(pump).performScrollTo().performClick()
    }

    private fun shown(text: String) = waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun recs() = (0 until server.records.length()).map { server.records.getJSONObject(it) }

    @Test fun dispensingOnlineSavesTheRecordWithTheServersNumber() {
        fill()
        // Each completed fill adds one server record: the count goes from 1 to 2 here, and to 3
        // after a second dispense.
        waitFor { recs().size == 2 }
        val rec = recs().last()
        assertEquals(1250L, rec.getLong("litriCent")); assertEquals(1, rec.getInt("vei"))
        waitFor { JSONArray(store.erogazioniJson).optJSONObject(0)?.optLong("rec") == rec.getLong("rec") }
        rule.onNodeWithText("12.50").assertExists()
        // GETPEND is the first command the pod receives, ahead of the fill itself.
        assertEquals(listOf("GETPEND"), pod.received.take(1))
    }

    @Test fun podKeepingTheDefaultMtuGetsWholeCommandsAndARefusedNotifyIsNoConnection() {
        pod.mtu = 23
        fill()
        waitFor { recs().size == 2 }
        // With notifications refused, the next press must fail as no connection and add no record,
        // so the count stays 2.
        pod.notifies = false
        press()
        shown("ESP32 non trovato")
        assertEquals(2, recs().size)
    }

    @Test fun offlineAuthorisesLocallyAndQueuesTheResult() {
        toMain()
        // The server stops only after toMain, whose first load needs it; the fill then runs with
        // no server.
        server.stop()
        fill(main = false)
        waitFor { store.queueSize == 1 }
        shown("Offline: erogazione in coda (1 da inviare).")
        val q = org.json.JSONObject(store.queueAll().single())
        // The queued signature must equal one computed with the pod key over the nonce, the pod
        // name and 1250 twice, the pod's default amount.
        assertEquals(HeroToken.signResult("k-ero-01-segreta", q.getString("nonce"), "EroHero_01", 1250, 1250), q.getString("sig"))
    }

    @Test fun stopEndsTheFillAndCancelIsSavedToo() {
        // A very large amount keeps the fill running long enough for STOP to interrupt it.
        pod.fillCent = 1_000_000
        fill()
        waitFor { rule.onAllNodesWithText("STOP").fetchSemanticsNodes().isNotEmpty() }
        tap("STOP")
        waitFor { recs().size == 2 }
        assertTrue(recs().last().getLong("litriCent") < 1_000_000); assertTrue("STOP" in pod.received)
        // A pod that does not start still produces a record, with 0 cents.
        pod.starts = false
        press()
        waitFor { recs().size == 3 }
        assertEquals(0L, recs().last().getLong("litriCent"))
    }

    @Test fun refusalsEndWithTheirMessageAndNoRecord() {
        pod.key = "chiave-sbagliata"
        fill()
        shown("ESP rifiuta: AUTH KO")
        pod.key = "k-ero-01-segreta"
        // The right key is restored first so that the following refusal comes from the revoked
        // device, not from the pod.
        server.revoke(store.deviceId)
        press()
        shown("DISPOSITIVO CONGEDATO DAL GESTORE")
        fill("EF456GH", main = false)
        shown("Carburante non previsto per il veicolo")
        rule.onNode(hasText("BENZINA")).assertIsNotEnabled()
        // Three refusals in a row leave only the record present before any fill.
        assertEquals(1, recs().size)
    }

    @Test fun pendingRecordIsRecoveredAckedAndJoinsTheHistory() {
        toMain()
        // Authorises nonce pend1 through a separate Api so the server knows it before the pod
        // reports it as pending.
        runBlocking { Api(ctx).apply { baseUrl = server.url; deviceId = store.deviceId }.authorize(1234, 56, 1, "EroHero_01", "pend1") }
        pod.pending = Triple(800L, 800L, "pend1")
        fill(main = false)
        waitFor { recs().size == 3 }
        assertEquals(800L, recs().single { it.getString("nonce") == "pend1" }.getLong("litriCent"))
        // Recovery clears the pod's pending result and acknowledges it by nonce; its 800 cents
        // appear in the history as 8 litres.
        assertEquals(null, pod.pending); assertTrue("ACKPEND pend1" in pod.received)
        waitFor { store.erogazioniJson.contains("\"litri\":8") }
    }

    @Test fun simModeDispensesWithoutThePod() {
        toMain()
        simOn()
        fill(main = false)
        waitFor { recs().size == 2 }
        // In sim mode the pod receives no command, yet the server still gets the record.
        assertTrue(pod.received.isEmpty())
    }

    @Test fun lineSplittingPresenceAndTokens() {
        val lines = mutableListOf<String>()
        val ble = BleEroClient(ctx).apply { onLine = { lines += it } }
        // Splits on CRLF and LF, skips the empty line, joins VO with L 2 across calls, and keeps
        // RES unterminated, so only two lines come out.
        ble.handleIncoming("VOL 1\r\n\nVO"); ble.handleIncoming("L 2\nRES")
        assertEquals(listOf("VOL 1", "VOL 2"), lines)
        assertTrue(ble.startPresenceScan())
        waitFor { "EroHero_01" in ble.present() }
        assertTrue(ble.busy().isEmpty())
        ble.stopPresenceScan()
        assertTrue(ble.present().isEmpty())
        val a = HeroToken.signAuth("k", "n", "E", "1", 5); val r = HeroToken.signResult("k", "n", "E", 1, 5)
        // Signatures are 64 lowercase hex characters; auth and result signatures differ for the
        // same inputs, as do auth signatures made with different keys.
        assertTrue(a.matches(Regex("[0-9a-f]{64}"))); assertTrue(a != r)
        assertTrue(a != HeroToken.signAuth("k2", "n", "E", "1", 5))
    }
}
