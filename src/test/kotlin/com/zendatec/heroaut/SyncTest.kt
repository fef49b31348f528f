package com.zendatec.heroaut

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest : HeroTest() {
    @Before fun enrolled() = store.saveConfig(1234, 56)

    private fun unlockToMain() { keys("123456"); tap("OK"); waitText("TARGA") }

    /** Sim mode makes the pumps available without a pod, so only blocking can disable them. */
    private fun gasolio(): androidx.compose.ui.test.SemanticsNodeInteraction {
        simOn()
        waitText("GASOLIO")
        return rule.onNode(hasText("GASOLIO"))
    }

    @Test fun syncStoresFlagsKeysAndUploadsTheQueue() {
        val nonce = "ab12"
        val sig = HeroToken.signResult("k-ero-01-segreta", nonce, "EroHero_01", 2500, 2500)
        store.queueAdd(JSONObject().put("imp", 1234).put("ter", 1).put("erogatore", "EroHero_01").put("aut", 56).put("vei", 1)
            .put("targa", "AB123CD").put("km", 120600).put("litriCent", 2500).put("impulsi", 2500).put("nonce", nonce)
            .put("sig", sig).put("ts", System.currentTimeMillis()).put("des", "IVECO DAILY").put("pro", "GASOLIO").put("pmp", 1).toString())
        launch()
        unlockToMain()
        rule.waitUntil(10_000) { store.queueSize == 0 }
        assertEquals("k-ero-01-segreta", JSONObject(store.eroKeysJson).getString("EroHero_01"))
        assertTrue(store.erogatoriJson.contains("EroHero_02"))
        assertTrue(store.autistaAb && store.autistaTar && store.autistaRkm && !store.modalitaTrac)
        val rec = (0 until server.records.length()).map { server.records.getJSONObject(it) }.single { it.getString("nonce") == nonce }
        assertTrue(store.erogazioniJson.contains("\"rec\":${rec.getLong("rec")}"))
    }

    @Test fun pumpsBlockedByAutistaTracAndOfflineLimit() {
        val sc = launch()
        server.autista(56)!!.put("ab", false)
        unlockToMain(); gasolio().assertIsNotEnabled()

        server.autista(56)!!.put("ab", true); server.data.put("trac", true)
        sc.recreate(); unlockToMain(); gasolio().assertIsNotEnabled()

        server.data.put("trac", false)
        sc.recreate(); unlockToMain(); gasolio().assertIsEnabled()

        // Set after the restart, so that no sync of the screen before it can overwrite it.
        server.stop(); sc.recreate()
        store.lastSyncMs = System.currentTimeMillis() - 25 * 3600_000L
        unlockToMain(); gasolio().assertIsNotEnabled()
    }
}
