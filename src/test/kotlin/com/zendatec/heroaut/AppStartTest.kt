package com.zendatec.heroaut

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zendatec.heroaut.host.FakeAndroidKeyStore
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun keystore() = FakeAndroidKeyStore.install()

    @Test fun notEnrolledStartsAtEnrolment() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("PRIMA CONFIGURAZIONE", substring = true).assertExists()
        listOf("CODICE CLIENTE", "CODICE AUTISTA", "PIN-CODE", "Traffico dati", "Inviare n°Tel al Server", "🧹", "PROSEGUI")
            .forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test fun enrolledStartsAtPinScreen() {
        SecureStore(ApplicationProvider.getApplicationContext()).saveConfig(1234, 56)
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("INSERISCI IL PIN").assertExists()
        rule.onNodeWithText("RICORDA").assertExists()
        rule.onNodeWithText("PRIMA CONFIGURAZIONE", substring = true).assertDoesNotExist()
    }
}
