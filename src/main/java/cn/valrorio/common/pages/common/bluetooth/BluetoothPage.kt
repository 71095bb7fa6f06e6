/*
 * Renders a Bluetooth device screen driven by the snapshot that bluetoothService exposes as a
 * flow. Each new snapshot recomposes the page. A keyed LaunchedEffect decides after each change
 * whether to start a silent scan or open the adapter, and it holds off while a connection attempt
 * is pending. An empty device list shows a placeholder with a search button. Otherwise each device
 * gets a row whose tap goes through handleDeviceClick, which may ask for confirmation before
 * disconnecting or connecting. Leaving the page notifies the service and hides any loading
 * indicator.
 */
package cn.valrorio.common.pages.common.bluetooth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.BluetoothServiceItem
import cn.valrorio.common.services.bluetoothService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Top-level page; onBack is passed straight to the NavBar back button, and all Bluetooth state
 * comes from bluetoothService rather than from parameters.
 */
@Composable
fun CommonBluetoothPage(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Each new snapshot emission triggers recomposition, and the three LaunchedEffect keys below
    // are read from this value.
    val snapshot by bluetoothService.snapshot.collectAsState()
    val pageBackground = colorResource(R.color.color_F0F0F0)
    val rowBackground = colorResource(R.color.color_FFFFFF)
    val textPrimary = colorResource(R.color.color_000000)
    val textSecondary = colorResource(R.color.color_8B8B8B)
    val divider = colorResource(R.color.color_DCDCDC)

    // Keep scanning (or open the adapter) while no connection attempt is in progress
    LaunchedEffect(
        snapshot.scanning,
        snapshot.connectingDeviceId,
        snapshot.device.deviceId,
    ) {
        // Reads the service's live value instead of the composed snapshot, so a connection attempt
        // that began after this recomposition still stops the effect.
        val latest = bluetoothService.currentSnapshot
        if (latest.connectingDeviceId.isNotBlank()) return@LaunchedEffect

        // When not scanning, the effect waits one second first; if any key changes during the
        // wait, Compose cancels this coroutine and starts a new one, so only a state that holds
        // for a second gets acted on.
        if (!latest.scanning) {
            delay(1000)
        }

        // Checked again after the delay because a connection attempt may have started while
        // waiting.
        val recheck = bluetoothService.currentSnapshot
        if (recheck.connectingDeviceId.isNotBlank()) return@LaunchedEffect

        // Worked case: not scanning, nothing connecting, connected id blank leads to a one second
        // wait and then open; a scanning state, or a non-blank connected id, leads to startScan
        // instead.
        when {
            recheck.scanning -> {
                bluetoothService.startScan(silent = true)
            }

            recheck.device.deviceId.isNotBlank() -> {
                bluetoothService.startScan(silent = true)
            }

            else -> {
                bluetoothService.open(silent = true)
            }
        }
    }

    // Keyed on Unit, so the effect is set up once when the page enters composition, and onDispose
    // runs once when the page leaves.
    DisposableEffect(Unit) {
        onDispose {
            bluetoothService.onPageDisappear()
            Uni.hideLoading()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "蓝牙设备",
            onBackClick = onBack,
        )
        // With no devices, only the placeholder and search button are shown, and the list below is
        // not composed.
        if (snapshot.devices.isEmpty()) {
            EmptyBluetoothContent(
                scanning = snapshot.scanning,
                onSearch = {
                    scope.launch {
                        // Only this manual search passes refreshFirst = true; the automatic effect
                        // above calls startScan without it.
                        bluetoothService.startScan(refreshFirst = true, silent = true)
                    }
                }
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(pageBackground)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // One row per device, in the order the service supplies them.
                snapshot.devices.forEach { device ->
                    BluetoothDeviceRow(
                        device = device,
                        connectedDeviceId = snapshot.device.deviceId,
                        connectingDeviceId = snapshot.connectingDeviceId,
                        rowBackground = rowBackground,
                        textPrimary = textPrimary,
                        textSecondary = textSecondary,
                        divider = divider,
                        onClick = {
                            scope.launch {
                                // snapshot is a delegated State, so these ids are read when the
                                // click runs, not when the row was composed.
                                handleDeviceClick(
                                    device = device,
                                    connectedDeviceId = snapshot.device.deviceId,
                                    connectingDeviceId = snapshot.connectingDeviceId
                                )
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * The search button is grey and not clickable while scanning, and red and clickable otherwise; its
 * label follows the same flag.
 */
@Composable
private fun EmptyBluetoothContent(
    scanning: Boolean,
    onSearch: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "暂未发现蓝牙设备",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(15f).sp
        )
        // Disabling the click while scanning keeps repeated taps from starting overlapping scans.
        Box(
            modifier = Modifier
                .padding(top = 50.dp)
                .width(140.dp)
                .height(42.dp)
                .background(
                    color = Color(if (scanning) 0xFF8B8B8B else 0xFFC40000),
                    shape = RoundedCornerShape(21.dp)
                )
                .clickable(enabled = !scanning, onClick = onSearch),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = if (scanning) "扫描中..." else "去扫描",
                color = Color.White,
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * A 60 dp row with a title and an optional id line on the left and a fixed-width status pill on
 * the right, followed by a hairline divider.
 */
@Composable
private fun BluetoothDeviceRow(
    device: BluetoothServiceItem,
    connectedDeviceId: String,
    connectingDeviceId: String,
    rowBackground: Color,
    textPrimary: Color,
    textSecondary: Color,
    divider: Color,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(rowBackground)
            .clickable(onClick = onClick)
            .padding(start = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = deviceDisplayName(device),
                color = textPrimary,
                fontSize = displayService.getFontSize(15f).sp,
                lineHeight = displayService.getFontSize(17f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The id subtitle appears only when there is also a real name; without a name,
            // deviceDisplayName already shows the id as the title, so it would repeat.
            if (device.name.trim().isNotEmpty() && device.deviceId.trim().isNotEmpty()) {
                Text(
                    text = device.deviceId,
                    modifier = Modifier.padding(top = 3.dp),
                    color = textSecondary,
                    fontSize = displayService.getFontSize(11f).sp,
                    lineHeight = displayService.getFontSize(13f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The pill colour reflects only the connected state, while its text also covers the
        // connecting state.
        Box(
            modifier = Modifier
                .width(90.dp)
                .height(34.dp)
                .padding(end = 15.dp)
                .background(
                    color = connectColor(device.deviceId, connectedDeviceId),
                    shape = RoundedCornerShape(17.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = connectText(device.deviceId, connectedDeviceId, connectingDeviceId),
                color = Color.White,
                fontSize = displayService.getFontSize(13f).sp,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
    // A 0.5 dp divider is drawn after every row, including the last.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(divider)
    )
}

/**
 * Blank ids are ignored. While one device is connecting, taps on other devices are ignored.
 * Tapping the connected device asks before disconnecting and forgetting it. Tapping another device
 * while one is connected asks before switching. With nothing connected, the connection starts at
 * once without a dialog.
 */
private suspend fun handleDeviceClick(
    device: BluetoothServiceItem,
    connectedDeviceId: String,
    connectingDeviceId: String
) {
    if (device.deviceId.isBlank()) return
    if (connectingDeviceId.isNotBlank() && connectingDeviceId != device.deviceId) return

    if (device.deviceId == connectedDeviceId) {
        Uni.showModal(
            title = "提示",
            content = "确定断开连接吗？",
            confirmText = "确定",
            cancelText = "取消",
            showCancel = true,
            success = { result ->
                if (result.confirm) {
                    // The modal's success callback runs outside this suspend function, so the
                    // service call is launched in a new Main-dispatcher scope that is not tied to
                    // the page's lifecycle.
                    CoroutineScope(Dispatchers.Main).launch {
                        bluetoothService.disconnectCurrentAndForget()
                    }
                }
            }
        )
    } else {
        if (connectedDeviceId.isNotBlank()) {
            Uni.showModal(
                title = "提示",
                content = "确定连接此设备吗？",
                confirmText = "确定",
                cancelText = "取消",
                showCancel = true,
                success = { result ->
                    if (result.confirm) {
                        CoroutineScope(Dispatchers.Main).launch {
                            // Disconnect comes first, then a 100 ms pause, and only then the
                            // connect to the tapped device.
                            bluetoothService.disconnectCurrent()
                            delay(100)
                            bluetoothService.connectByDeviceId(device.deviceId)
                        }
                    }
                }
            )
        } else {
            // No dialog on this path; the connection starts directly within the click's coroutine.
            bluetoothService.connectByDeviceId(device.deviceId)
        }
    }
}

/**
 * Uses the trimmed name, then the trimmed id, then a fixed label; for example, name "  " with id
 * "AA" gives "AA".
 */
private fun deviceDisplayName(device: BluetoothServiceItem): String {
    return device.name.trim().ifEmpty {
        device.deviceId.trim().ifEmpty { "未知设备" }
    }
}

/**
 * Connected is checked before connecting, so a device matching both ids shows the connected label.
 */
private fun connectText(
    deviceId: String,
    connectedDeviceId: String,
    connectingDeviceId: String
): String = when {
    deviceId == connectedDeviceId -> "已连接"
    deviceId == connectingDeviceId -> "连接中..."
    else -> "点击连接"
}

/**
 * Red for the connected device and grey for every other one, the same two colours the search
 * button uses.
 */
private fun connectColor(
    deviceId: String,
    connectedDeviceId: String
): Color = Color(
    if (deviceId == connectedDeviceId) 0xFFC40000 else 0xFF8B8B8B
)
