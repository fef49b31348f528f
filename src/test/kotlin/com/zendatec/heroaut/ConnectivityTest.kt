/*
 * Checks how the app reacts at start-up to Bluetooth and network state under Robolectric. Each
 * test shapes the shadowed system services before launch, then polls with waitFor until the app
 * requests the scan permission, turns the adapter on, or opens the connectivity panel.
 */
package com.zendatec.heroaut

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.net.ConnectivityManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectivityTest : HeroTest() {
    /**
     * A getter, so each read fetches the adapter from the current application context.
     */
    private val adapter get() = ctx.getSystemService(BluetoothManager::class.java)!!.adapter

    @Test fun withoutBlePermissionsTheyAreRequested() {
        store.saveConfig(1234, 56)
        val a = activity(launch())
        // The request does not arrive right at launch, so the test waits until the shadow has
        // recorded one before reading it.
        waitFor { shadowOf(a).lastRequestedPermission != null }
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in shadowOf(a).lastRequestedPermission.requestedPermissions)
    }

    @Test fun grantedWithBluetoothOffItIsTurnedOn() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(false)
        store.saveConfig(1234, 56)
        launch()
        // Robolectric's adapter accepts enable(), so the system request is not needed.
        waitFor { adapter.isEnabled }
    }

    @Test fun offlineOpensTheNetworkPanel() {
        // An inactive default network is how this test puts the device offline; no config is
        // saved, so the app starts unenrolled.
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        val a = activity(launch())
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(a).nextStartedActivity.action)
    }
}
