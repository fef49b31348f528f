package com.zendatec.heroaut

import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules the jobs rest on: Api answers through the server stand-in, SecureStore, history periods. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : HeroTest() {
    private val api by lazy { Api(ctx).apply { baseUrl = server.url } }

    @Test fun apiMapsOkRevokedAndErrorTexts() = runBlocking {
        assertEquals(ApiResult.Ok(Unit), api.enroll(1234, 56, 123456, "d1", ""))
        assertEquals(ApiResult.Err("PIN errato"), api.enroll(1234, 56, 111111, "d1", ""))
        assertEquals(ApiResult.Err("Codice autista sconosciuto"), api.enroll(1234, 99, 123456, "d1", ""))
        server.revoke("d1")
        assertEquals(ApiResult.Err(Api.REVOKED), api.enroll(1234, 56, 123456, "d1", ""))
        assertEquals(ApiResult.Err(Api.REVOKED), api.authorize(1234, 56, 1, "EroHero_01", "n1"))
        assertEquals(ApiResult.Err("Targa non riconosciuta"), api.veicoloByTarga(1234, 1, "XX000XX"))
        assertEquals(-1L, (api.erogazioneRecover("EroHero_01", "nessuno", 100, 100, "x") as ApiResult.Ok).data.rec)
        api.baseUrl = "https://localhost:1"
        assertTrue((api.sync(1234, 1, 56) as ApiResult.Err).message.startsWith("Connessione fallita"))
    }

    @Test fun apiFillsMissingFieldsPermissively() = runBlocking {
        server.veicolo(3)!!.apply { remove("abi"); remove("rta"); remove("rkm"); remove("pro") }
        val v = (api.sync(1234, 1, 56) as ApiResult.Ok).data.veicoli.single { it.num == 3 }
        assertTrue(v.abilitato && v.reqTarga && v.reqKm); assertEquals(0, v.proMask)
        val byPlate = (api.veicoloByTarga(1234, 1, "zz-999 zz") as ApiResult.Ok).data
        assertEquals("VECCHIO CAMION", byPlate.descrizione)
        assertTrue(byPlate.abilitato)
    }

    @Test fun pinHashIsPerDeviceAndQueueKeepsOrder() {
        assertFalse(store.hasPinHash)
        store.savePinHash(123456)
        assertTrue(store.checkPin(123456)); assertFalse(store.checkPin(123457))
        store.clearEnrollment()
        assertFalse(store.hasPinHash); assertFalse(store.checkPin(123456))
        store.queueAdd("""{"n":1}"""); store.queueAdd("""{"n":2}""")
        assertEquals(listOf("""{"n":1}""", """{"n":2}"""), store.queueAll()); assertEquals(2, store.queueSize)
        store.queueClear()
        assertEquals(0, store.queueSize)
    }

    @Test fun historyPeriodsGroupByDayWeekMonthYear() {
        // Sunday 4 February 2024, noon: its week runs from Monday 29/01 to Sunday 04/02.
        val ts = Calendar.getInstance().apply { set(2024, Calendar.FEBRUARY, 4, 12, 0, 0) }.timeInMillis
        assertEquals(Triple("04/02/24", "04/02/24", "Dom"), erogazioniPageInfo(0, ts))
        assertEquals(Triple("2024-W5", "29/01 - 04/02", ""), erogazioniPageInfo(1, ts))
        assertEquals(Triple("2024-02", "2024 febbraio", ""), erogazioniPageInfo(2, ts))
        assertEquals(Triple("2024", "2024", ""), erogazioniPageInfo(3, ts))
    }

    @Test fun cacheLookupsNormalisePlatesAndUids() {
        store.vehiclesJson = """[{"num":1,"des":"A","tar":"AB123CD","uid":"04:a1:ff"},{"num":2,"des":"B","tar":"","uid":""}]"""
        assertEquals(1, veicoloFromCache(store, "ab-123 cd")?.num)
        assertEquals(null, veicoloFromCache(store, " - "))
        assertEquals(1, veicoloByUidFromCache(store, "04A1FF")?.num)
        assertEquals(null, veicoloByUidFromCache(store, "ZZ"))
        store.vehiclesJson = "non json"
        assertEquals(null, veicoloFromCache(store, "AB123CD"))
    }

    @Test fun recentPlatesAndHistoryAreCapped() {
        listOf("A1", "B2", "A1", "C3", "D4", "E5", "F6", "G7").forEach { store.addTargaHistory(it) }
        assertEquals(listOf("G7", "F6", "E5", "D4", "C3", "A1"), store.lastTarghe)
        repeat(502) { store.erogazioneAppend("""{"rec":$it}""") }
        val arr = org.json.JSONArray(store.erogazioniJson)
        assertEquals(500, arr.length()); assertEquals(501, arr.getJSONObject(0).getInt("rec"))
    }

    @Test fun keyTonesAreTwentyDistinctClipsOfTheirLengths() {
        val clips = (0 until KeyTones.COUNT).map { KeyTones.pcm(it, 22050) }
        assertEquals(20, clips.map { it.toList() }.toSet().size)
        assertEquals(1323, clips[0].size); assertEquals(771, clips[2].size); assertEquals(551, clips[3].size)
        assertEquals(KeyTones.COUNT, KeyTones.NAMES.size)
    }

    @Test fun queueEntriesBecomeHistoryRowsAndBadOnesAreSkipped() {
        store.queueAdd("""{"ts":0,"des":"IVECO","targa":"AB123CD","pro":"GASOLIO","km":7,"litriCent":4550,"ter":1,"pmp":2}""")
        store.queueAdd("rotto")
        val e = parseQueue(store).single()
        assertEquals(Erogazione(0, 0, "", "IVECO", "AB123CD", "", "GASOLIO", 7, 45.5, 1, 2), e)
    }

    @Test fun awaitLineSkipsLogsAndTimesOut() = runBlocking {
        val log = mutableListOf<String>()
        val ch = kotlinx.coroutines.channels.Channel<String>(kotlinx.coroutines.channels.Channel.UNLIMITED)
        listOf("LOG avvio", "VOL 3", "AUTH OK", "LOG x", "NOPEND").forEach { ch.trySend(it) }
        assertEquals("AUTH OK", awaitLine(ch, "AUTH ", 1000) { log += it })
        assertEquals(listOf("avvio", "VOL 3"), log)
        assertEquals("LOG x", awaitLineAny(ch, listOf("LOG ", "NOPEND"), 1000) { log += it })
        assertEquals(null, awaitLine(ch, "RESULT ", 50) { log += it })
        assertEquals(listOf("avvio", "VOL 3", "NOPEND"), log)
    }

    @Test fun productMaskAllowsItsBitsOnly() {
        val mask = androidx.compose.runtime.mutableStateOf(0b1010)
        assertTrue(prodottoCompatibile(mask, Erogatore("E", "G", 1, true, 1)))
        assertFalse(prodottoCompatibile(mask, Erogatore("E", "B", 2, true, 2)))
        assertTrue(prodottoCompatibile(mask, Erogatore("E", "?", 3, true, 0)))
        mask.value = 0
        assertTrue(prodottoCompatibile(mask, Erogatore("E", "B", 2, true, 2)))
    }
}
