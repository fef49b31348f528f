package com.zendatec.heroaut

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Attiva la connettività: con Bluetooth chiede i permessi BLE e poi accende l'adattatore,
 * altrimenti guida soltanto alla rete se offline.
 */
@Composable
private fun ActivateConnectivity(conBluetooth: Boolean = true) {
    val ctx = LocalContext.current
    // The result is ignored; this launcher only shows the enable request.
    val btEnable = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    // Runs activate only when every requested permission is granted; a single denial leaves
    // Bluetooth off and skips the network prompt too.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res.values.all { it }) activate(ctx, btEnable)
    }
    // Keyed on conBluetooth, so changing the flag runs the check again.
    LaunchedEffect(conBluetooth) {
        if (!conBluetooth) { apriRete(ctx); return@LaunchedEffect }
        val ok = blePerms().all { androidx.core.content.ContextCompat.checkSelfPermission(ctx, it) == android.content.pm.PackageManager.PERMISSION_GRANTED }
        if (ok) activate(ctx, btEnable) else perm.launch(blePerms())
    }
}

// Permessi BLE: da Android 12 SCAN/CONNECT, prima la posizione precisa.
private fun blePerms(): Array<String> =
    if (android.os.Build.VERSION.SDK_INT >= 31) arrayOf(
        android.Manifest.permission.BLUETOOTH_SCAN,
        android.Manifest.permission.BLUETOOTH_CONNECT,
    ) else arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)

// Se offline apre il pannello "connettività internet" (Android 10+) o le impostazioni wireless.
private fun apriRete(ctx: Context) {
    // If no settings screen can handle the intent, the exception is swallowed and nothing opens.
    if (!isOnline(ctx)) try {
        ctx.startActivity(Intent(
            if (android.os.Build.VERSION.SDK_INT >= 29) Settings.Panel.ACTION_INTERNET_CONNECTIVITY
            else Settings.ACTION_WIRELESS_SETTINGS,
        ))
    } catch (_: Exception) {}
}

/**
 * Callers reach this only after the BLE permissions are confirmed, either in the effect or in the
 * permission callback.
 */
@SuppressLint("MissingPermission")
private fun activate(ctx: Context, btEnable: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>) {
    (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.let { bt ->
        if (!bt.isEnabled) {
            // enable() can return false or throw; either way the system enable request is launched
            // instead, so one path always tries to turn the adapter on.
            val sys = try { bt.enable() } catch (_: Exception) { false }
            if (!sys) try { btEnable.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) } catch (_: Exception) {}
        }
    }
    // Dopo il Bluetooth guida anche alla rete, se offline.
    apriRete(ctx)
}

// Spunta di conferma: verde se selezionata, attenuata e non cliccabile se disabilitata.
@Composable
private fun ConfirmCheck(checked: Boolean, enabled: Boolean = true, onToggle: () -> Unit) {
    Icon(
        Icons.Filled.CheckCircle, contentDescription = "conferma",
        tint = if (checked) TracColors.ok else TracColors.txtDim,
        modifier = Modifier.size(48.dp).alpha(if (enabled) 1f else 0.4f)
            .clickable(enabled = enabled) { onToggle() },
    )
}
