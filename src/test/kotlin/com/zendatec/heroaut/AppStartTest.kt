/*
 * Checks which screen the app opens on: with nothing saved it lands on the enrolment form with all
 * its fields, consents and buttons, and after saveConfig it lands on the PIN screen instead.
 */
package com.zendatec.heroaut

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : HeroTest() {
    @Test fun notEnrolledStartsAtEnrolment() {
        launch()
        waitText("PRIMA CONFIGURAZIONE", substring = true)
        listOf("CODICE CLIENTE", "CODICE AUTISTA", "PIN-CODE", "Traffico dati", "Inviare n°Tel al Server", "🧹", "PROSEGUI")
            .forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test fun enrolledStartsAtPinScreen() {
        store.saveConfig(1234, 56)
        launch()
        waitText("INSERISCI IL PIN")
        rule.onNodeWithText("RICORDA").assertExists()
        // Uses a substring match, as the first test does, so no heading that merely contains the
        // phrase may remain.
        rule.onNodeWithText("PRIMA CONFIGURAZIONE", substring = true).assertDoesNotExist()
    }
}
