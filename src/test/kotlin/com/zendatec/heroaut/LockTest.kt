/*
 * Checks the PIN screen for an already enrolled device: online unlock, wrong PIN and offline
 * rules, revocation back to enrolment, and RICORDA letting the next start skip the PIN. Each test
 * starts from saveConfig(1234, 56), and unlock types the digits and then taps OK.
 */
package com.zendatec.heroaut

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LockTest : HeroTest() {
    @Before fun enrolled() = store.saveConfig(1234, 56)

    private fun unlock(pin: String) { keys(pin); tap("OK") }

    @Test fun rightPinOnlineUnlocksToMainScreen() {
        launch()
        unlock("123456")
        waitText("TARGA")
        assertTrue(store.checkPin(123456))
    }

    @Test fun wrongPinAndOfflineRules() {
        val sc = launch()
        unlock("999999")
        waitText("PIN errato")
        // A wrong PIN also clears the six masked digits.
        rule.onNodeWithText("*  *  *  *  *  *").assertDoesNotExist()
        // An unreachable URL makes every following call fail, so the next checks run offline.
        sc.onActivity { it.api.baseUrl = "https://localhost:1" }
        unlock("123456")
        // Without a stored PIN hash, even the right PIN cannot unlock offline.
        waitText("Offline: primo accesso richiede rete")
        // Once a hash is stored, offline unlock checks against it: a wrong PIN gets the offline
        // message and the right one opens the main screen.
        store.savePinHash(123456)
        unlock("999999")
        waitText("PIN errato (offline)")
        unlock("123456")
        waitText("TARGA")
    }

    @Test fun revokedDeviceReturnsToEnrolment() {
        server.revoke(store.deviceId)
        launch()
        unlock("123456")
        waitText("PRIMA CONFIGURAZIONE", substring = true)
        assertFalse(store.enrolled)
    }

    @Test fun ricordaUnlocksTheNextStartByItself() {
        val sc = launch()
        tap("RICORDA")
        unlock("123456")
        waitText("TARGA")
        assertTrue(store.ricordaPin); assertEquals(123456, store.pinRicordato)
        // After recreation the main screen must come up again without the PIN prompt.
        sc.recreate()
        waitText("TARGA")
        rule.onNodeWithText("INSERISCI IL PIN").assertDoesNotExist()
    }
}
