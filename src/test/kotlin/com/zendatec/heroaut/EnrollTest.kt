/*
 * Exercises the enrolment form. A full enrolment must save the config, PIN hash, LastConfig, sync
 * time and vehicles and register the device on the server. Missing consent or a wrong PIN must
 * store nothing, and the broom empties the form. LastConfig prefills a fresh install, and with
 * phone consent and permission the SIM number reaches the server.
 */
package com.zendatec.heroaut

import android.Manifest
import android.app.Application
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EnrollTest : HeroTest() {
    @Test fun enrolsSavesAndSyncsThenShowsMainScreen() {
        launch()
        enroll()
        // C1234, the customer code as the main screen shows it, marks the end of enrolment and the
        // switch to the main screen.
        waitText("C1234")
        assertTrue(store.enrolled)
        assertEquals(1234, store.impCode); assertEquals(56, store.autNum)
        assertTrue(store.checkPin(123456))
        assertEquals(1234 to 56, LastConfig.load(ctx))
        assertTrue(store.lastSyncMs > 0)
        assertTrue(store.vehiclesJson.contains("AB123CD"))
        assertTrue(store.deviceId in server.devices)
    }

    @Test fun missingConsentWrongPinAndBroomSaveNothing() {
        launch()
        // Fields 0, 1 and 2 are customer, driver and PIN; 000000 is not the PIN the server
        // accepts, unlike the default 123456 used by enroll.
        type(0, "1234"); type(1, "56"); type(2, "000000")
        // Only one consent is given, so PROSEGUI must stop at the both-consents message before any
        // server call.
        tap("Traffico dati"); tap("PROSEGUI")
        waitText("Servono tutte e due le autorizzazioni in fondo")
        tap("Inviare n°Tel al Server"); tap("PROSEGUI")
        waitText("PIN errato")
        assertFalse(store.enrolled); assertFalse(store.hasPinHash)
        // The broom clears both the typed codes and the error message.
        tap("🧹")
        rule.onNodeWithText("1234").assertDoesNotExist()
        rule.onNodeWithText("PIN errato").assertDoesNotExist()
    }

    @Test fun freshInstallPrefillsFromDownloadsFile() {
        LastConfig.save(ctx, 4321, 77)
        launch()
        waitText("4321")
        rule.onNodeWithText("77").assertExists()
    }

    @Test fun phoneConsentSendsTheSimNumber() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS)
        // The number is saved locally under tel and sent with the device registration.
        shadowOf(ctx.getSystemService(TelephonyManager::class.java)).setLine1Number("+393331234567")
        launch()
        enroll()
        waitText("C1234")
        assertEquals("+393331234567", ctx.getSharedPreferences("hero_aut_prefs", 0).getString("tel", ""))
        assertEquals("+393331234567", server.devices[store.deviceId]?.getString("tel"))
    }
}
