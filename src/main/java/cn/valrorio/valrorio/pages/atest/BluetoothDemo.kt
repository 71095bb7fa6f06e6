/*
 * A Compose screen that shows the state of a shared Bluetooth service and lets the user scan,
 * disconnect, and connect to a listed device. The page collects the service's snapshot flow as
 * Compose state, so each new snapshot recomposes the status text, the scan button label and the
 * device rows. Each button click launches a coroutine on the page's scope that calls into the
 * service. The page learns the outcome of these calls only by reading later snapshots. When the
 * page leaves composition, it tells the service through onPageDisappear.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.valrorio.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.BluetoothServiceItem
import cn.valrorio.common.services.bluetoothService
import cn.valrorio.common.services.displayService
import kotlinx.coroutines.launch

@Composable
fun BluetoothDemoPage(onBack: () -> Unit) {
    // This scope is bound to the page's composition, so coroutines started by the click handlers
    // are cancelled when the page leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // collectAsState exposes the flow's latest value as State. Any composable body that reads
    // uiState.value is recomposed on each new emission.
    val uiState = bluetoothService.snapshot.collectAsState()
    val backgroundColor = colorResource(R.color.color_F0F0F0)
    val cardBackgroundColor = colorResource(R.color.color_FFFFFF)
    val borderColor = colorResource(R.color.color_DCDCDC)
    val primaryTextColor = colorResource(R.color.color_333333)
    val secondaryTextColor = Color(0xFF666666)

    // Keyed on Unit, so the effect is set up once when the page enters composition. The dispose
    // callback runs once when the page leaves it.
    DisposableEffect(Unit) {
        onDispose { bluetoothService.onPageDisappear() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor)
    ) {
        NavBar(title = "系统蓝牙", onBackClick = onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            BluetoothDemoCard(
                backgroundColor = cardBackgroundColor,
                borderColor = borderColor
            ) {
                Text(
                    text = "BluetoothService",
                    color = primaryTextColor,
                    fontSize = displayService.getFontSize(15f).sp,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                // The snapshot is read once here so that every field in the status text comes from
                // the same emission.
                val snapshot = uiState.value
                Text(
                    text = buildStatusText(
                        scanning = snapshot.scanning,
                        deviceName = snapshot.device.name,
                        connectingDeviceId = snapshot.connectingDeviceId,
                        latestValue = snapshot.latestValue
                    ),
                    color = secondaryTextColor,
                    fontSize = displayService.getFontSize(13f).sp,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    BluetoothDemoButton(
                        title = if (uiState.value.scanning) "停止扫描" else "扫描蓝牙",
                        modifier = Modifier.weight(1f)
                    ) {
                        coroutineScope.launch {
                            // The condition reads uiState.value when the coroutine runs, not when
                            // the label was composed. The click therefore toggles against the
                            // latest scanning flag.
                            if (uiState.value.scanning) {
                                bluetoothService.stopScan()
                            } else {
                                bluetoothService.startScan(true)
                            }
                        }
                    }
                    BluetoothDemoButton(
                        title = "断开",
                        modifier = Modifier.weight(1f)
                    ) {
                        coroutineScope.launch {
                            bluetoothService.close()
                        }
                    }
                }
            }

            BluetoothDemoCard(
                backgroundColor = cardBackgroundColor,
                borderColor = borderColor
            ) {
                Text(
                    text = "设备列表",
                    color = primaryTextColor,
                    fontSize = displayService.getFontSize(15f).sp,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                // An empty list shows a placeholder line instead of leaving the card with only its
                // title.
                if (uiState.value.devices.isEmpty()) {
                    Text(
                        text = "暂无设备",
                        color = secondaryTextColor,
                        fontSize = displayService.getFontSize(13f).sp
                    )
                } else {
                    // Each row gets both the connecting and connected ids so it can pick its own
                    // label and enabled state. The connect lambda captures its own device, so a
                    // click targets only that row's deviceId.
                    uiState.value.devices.forEach { device ->
                        BluetoothDeviceRow(
                            item = device,
                            primaryTextColor = primaryTextColor,
                            secondaryTextColor = secondaryTextColor,
                            connectingDeviceId = uiState.value.connectingDeviceId,
                            connectedDeviceId = uiState.value.device.deviceId
                        ) {
                            coroutineScope.launch {
                                bluetoothService.connectByDeviceId(device.deviceId)
                            }
                        }
                    }
                }
            }
            // This fixed trailing spacer adds scroll room below the last card.
            Spacer(modifier = Modifier.height(200.dp))
        }
    }
}

/**
 * Always emits a scanning line and a connected-device line, then appends each optional line on its
 * own newline. For example, scanning=true, name "Scale", connectingDeviceId "AB", and latestValue
 * 3.5 give four lines: "扫描中", "Scale", "AB", and "3.5" after their labels.
 */
private fun buildStatusText(
    scanning: Boolean,
    deviceName: String,
    connectingDeviceId: String,
    latestValue: Double?
): String {
    return buildString {
        append("扫描状态：")
        append(if (scanning) "扫描中" else "未扫描")
        append("\n")
        append("连接设备：")
        // A blank name, whether empty or whitespace only, is shown as not connected instead of an
        // empty label.
        append(deviceName.ifBlank { "未连接" })
        // A blank connecting id omits this line. Otherwise the raw id is shown as is.
        if (connectingDeviceId.isNotBlank()) {
            append("\n")
            append("连接中：")
            append(connectingDeviceId)
        }
        // A null value drops the line entirely. A Double is appended in its default text form, so
        // 2.0 prints as "2.0".
        if (latestValue != null) {
            append("\n")
            append("最新数值：")
            append(latestValue)
        }
    }
}

@Composable
private fun BluetoothDemoCard(
    backgroundColor: Color,
    borderColor: Color,
    content: @Composable () -> Unit
) {
    // Modifier order sets the layout. The outer padding spaces the card from the screen sides and
    // from the card above; it has no bottom padding, so the gap between stacked cards comes from
    // the next card's top padding. The shadow, background and border then draw on the inset area,
    // and the final padding keeps content 15dp inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 15.dp, end = 15.dp)
            .shadow(10.dp, RoundedCornerShape(12.dp))
            .background(backgroundColor, RoundedCornerShape(12.dp))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .padding(15.dp)
    ) {
        content()
    }
}

@Composable
private fun BluetoothDemoButton(
    title: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // The caller's modifier comes first. In the top row the caller passes weight(1f), so the two
    // buttons split the row evenly, and fillMaxWidth fills each weighted slot. Height is fixed at
    // 44dp.
    Button(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp),
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF1677FF),
            disabledContainerColor = Color(0xFF9CBDEB)
        )
    ) {
        // The Box centres the label inside the button's content area at the fixed height.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = displayService.getFontSize(15f).sp
            )
        }
    }
}

@Composable
private fun BluetoothDeviceRow(
    item: BluetoothServiceItem,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    connectingDeviceId: String,
    connectedDeviceId: String,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
    ) {
        Text(
            text = item.name,
            color = primaryTextColor,
            fontSize = displayService.getFontSize(14f).sp
        )
        // Two spaces separate the id from the signal strength on this secondary line.
        Text(
            text = "${item.deviceId}  RSSI ${item.rssi}",
            color = secondaryTextColor,
            fontSize = displayService.getFontSize(12f).sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)
        )
        // The when branches are checked in order, so an id matching both the connected and
        // connecting ids shows "已连接". In either case the button is disabled, so clicks reach
        // onClick only for a device that is neither connected nor connecting.
        BluetoothDemoButton(
            title = when {
                item.deviceId == connectedDeviceId -> "已连接"
                item.deviceId == connectingDeviceId -> "连接中"
                else -> "连接"
            },
            enabled = item.deviceId != connectedDeviceId && item.deviceId != connectingDeviceId,
            onClick = onClick
        )
    }
}
