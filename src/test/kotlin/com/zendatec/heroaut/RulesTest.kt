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
}
