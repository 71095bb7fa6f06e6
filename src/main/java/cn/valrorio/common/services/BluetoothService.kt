package cn.valrorio.common.services

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PermissionPurposeDialog
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.util.UUID
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 蓝牙服务：扫描、连接 BLE 设备，读数写入快照并以 bluetoothValue 事件发出。
 */
@SuppressLint("MissingPermission")
class BluetoothService private constructor() {

    companion object {
        private const val REQUEST_BLUETOOTH_PERMISSIONS = 23066
        private const val KEY_LAST_DEVICE_ID = "bluetoothLastDeviceId"
        private const val KEY_LAST_DEVICE_NAME = "bluetoothLastDeviceName"
        private const val SCAN_DURATION_MS = 10_000L
        private const val CONNECT_TIMEOUT_MS = 15_000L
        private val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        @Volatile
        private var instance: BluetoothService? = null

        fun getInstance(): BluetoothService {
            return instance ?: synchronized(this) {
                instance ?: BluetoothService().also { instance = it }
            }
        }
    }

    private val logger = Logger("BluetoothService")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var appContext: Context? = null
    private var scanJob: Job? = null
    private val foundDevices = LinkedHashMap<String, BluetoothServiceItem>()

    internal val _snapshot = MutableStateFlow(BluetoothServiceSnapshot())
    val snapshot: StateFlow<BluetoothServiceSnapshot> = _snapshot.asStateFlow()
    val currentSnapshot: BluetoothServiceSnapshot get() = _snapshot.value

    internal var bluetoothManager: BluetoothManager? = null
    internal var bluetoothAdapter: BluetoothAdapter? = null
    internal var currentGatt: BluetoothGatt? = null
    internal var connectGeneration = 0L
    internal var connectResult: CompletableDeferred<Boolean>? = null
    internal var connectionStateMonitorJob: Job? = null
    internal var permissionContinuation: ((Boolean) -> Unit)? = null
    internal var heartbeatRequestPending = false
    internal var heartbeatRequestTime = 0L
    internal var heartbeatFailureCount = 0
    internal var lastGattActivityTime = 0L

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            val name = result.scanRecord?.deviceName ?: device.name ?: ""
            val devices = synchronized(foundDevices) {
                foundDevices[device.address] = BluetoothServiceItem(device.address, name, result.rssi)
                foundDevices.values.sortedWith(BluetoothServiceThenByComparator(BluetoothServiceNameComparator()))
            }
            updateSnapshot { it.copy(devices = devices) }
        }

        override fun onScanFailed(errorCode: Int) {
            logger.warn("[BluetoothService] scan failed", "errorCode=$errorCode")
            stopScan()
        }
    }

    fun init(context: Context) {
        appContext = context.applicationContext
        bluetoothManager = context.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothAdapter = bluetoothManager?.adapter
    }

    /**
     * Asks for the permissions, checks the adapter is on, then starts a scan.
     */
    suspend fun open(silent: Boolean = false): Boolean {
        if (!ensureAdapterReady()) return false
        updateSnapshot { it.copy(openState = true) }
        return startScan(silent = silent)
    }

    suspend fun close() {
        stopScan()
        disconnectCurrent()
        updateSnapshot { it.copy(openState = false) }
    }

    /**
     * A scan already running is kept; refreshFirst drops the devices found before. A silent scan
     * shows no loading.
     */
    suspend fun startScan(refreshFirst: Boolean = false, silent: Boolean = false): Boolean {
        if (!ensureAdapterReady()) return false
        if (refreshFirst) {
            synchronized(foundDevices) { foundDevices.clear() }
            updateSnapshot { it.copy(devices = emptyList()) }
        }
        if (currentSnapshot.scanning) return true
        val scanner = bluetoothAdapter?.bluetoothLeScanner ?: return false
        updateSnapshot { it.copy(openState = true, scanning = true) }
        if (!silent) {
            Uni.showLoading("搜索中", SCAN_DURATION_MS)
        }
        try {
            scanner.startScan(scanCallback)
        } catch (e: Exception) {
            logger.warn("[BluetoothService] startScan error", e.message)
            updateSnapshot { it.copy(scanning = false) }
            return false
        }
        scanJob?.cancel()
        scanJob = scope.launch {
            delay(SCAN_DURATION_MS)
            stopScan()
        }
        return true
    }

    fun stopScan() {
        scanJob?.cancel()
        scanJob = null
        if (!currentSnapshot.scanning) return
        try {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: Exception) {
            logger.warn("[BluetoothService] stopScan error", e.message)
        }
        updateSnapshot { it.copy(scanning = false) }
    }

    fun onPageDisappear() {
        stopScan()
    }

    /**
     * Suspends until the GATT callback reports the outcome, or the timeout passes.
     */
    suspend fun connectByDeviceId(deviceId: String): Boolean {
        val context = appContext ?: return false
        if (deviceId.isBlank() || !ensureAdapterReady()) return false
        stopScan()
        val device: BluetoothDevice = try {
            bluetoothAdapter?.getRemoteDevice(deviceId)
        } catch (e: Exception) {
            null
        } ?: return false
        val item = synchronized(foundDevices) { foundDevices[deviceId] }
            ?: BluetoothServiceItem(deviceId, device.name ?: "")

        connectionStateMonitorJob?.cancel()
        connectionStateMonitorJob = null
        closeGatt()
        val generation = ++connectGeneration
        val result = CompletableDeferred<Boolean>()
        connectResult = result
        updateSnapshot { it.copy(connectingDeviceId = deviceId) }
        Uni.showLoading("连接中")
        currentGatt = device.connectGatt(context, false, BluetoothServiceGattCallback(generation, this, item), BluetoothDevice.TRANSPORT_LE)

        val connected = withTimeoutOrNull(CONNECT_TIMEOUT_MS) { awaitConnectResult(result) }
        if (generation == connectGeneration) {
            if (connectResult === result) connectResult = null
            updateSnapshot { it.copy(connectingDeviceId = "") }
            if (connected == null) {
                clearUnavailableDevice(deviceId, generation)
                Uni.hideLoading()
                Uni.showToast("连接失败")
            }
        }
        return connected == true
    }

    /**
     * The generation moves on first, so callbacks of the closed connection are ignored and no
     * disconnect toast is shown.
     */
    suspend fun disconnectCurrent() {
        connectGeneration++
        connectionStateMonitorJob?.cancel()
        connectionStateMonitorJob = null
        if (connectResult != null) Uni.hideLoading()
        connectResult?.complete(false)
        connectResult = null
        closeGatt()
        updateSnapshot {
            it.copy(device = BluetoothServiceDevice(), connected = false, connectingDeviceId = "")
        }
    }

    suspend fun disconnectCurrentAndForget() {
        disconnectCurrent()
        StorageUtil.getInstance().put(KEY_LAST_DEVICE_ID, "")
        StorageUtil.getInstance().put(KEY_LAST_DEVICE_NAME, "")
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        if (requestCode != REQUEST_BLUETOOTH_PERMISSIONS) {
            return false
        }
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        val continuation = permissionContinuation
        permissionContinuation = null
        continuation?.invoke(granted)
        return true
    }

    internal fun updateSnapshot(transform: (BluetoothServiceSnapshot) -> BluetoothServiceSnapshot) {
        _snapshot.update(transform)
    }

    internal fun markGattActivity(generation: Long) {
        if (generation == connectGeneration) {
            lastGattActivityTime = SystemClock.elapsedRealtime()
        }
    }

    internal fun persistLastConnectedDevice(deviceId: String, name: String) {
        StorageUtil.getInstance().put(KEY_LAST_DEVICE_ID, deviceId)
        StorageUtil.getInstance().put(KEY_LAST_DEVICE_NAME, name)
    }

    internal fun startConnectionStateMonitor(item: BluetoothServiceItem, generation: Long) {
        connectionStateMonitorJob?.cancel()
        heartbeatRequestPending = false
        heartbeatFailureCount = 0
        connectionStateMonitorJob = scope.launch { monitorConnectionState(item, generation) }
    }

    /**
     * Drops the device from the snapshot when it is the current or connecting one, and closes
     * the GATT of that connection.
     */
    internal fun clearUnavailableDevice(deviceId: String, generation: Long) {
        if (generation != connectGeneration) return
        connectionStateMonitorJob?.cancel()
        connectionStateMonitorJob = null
        heartbeatRequestPending = false
        heartbeatFailureCount = 0
        closeGatt()
        updateSnapshot { old ->
            val isCurrent = old.device.deviceId == deviceId
            old.copy(
                device = if (isCurrent) BluetoothServiceDevice() else old.device,
                connected = if (isCurrent) false else old.connected,
                connectingDeviceId = if (old.connectingDeviceId == deviceId) "" else old.connectingDeviceId
            )
        }
    }

    /**
     * Subscribes to the first characteristic that notifies or indicates.
     */
    internal fun setupCharacteristicPipeline(gatt: BluetoothGatt) {
        if (gatt != currentGatt) return
        val mask = BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE
        val characteristic = gatt.services.flatMap { it.characteristics }
            .firstOrNull { (it.properties and mask) != 0 } ?: return
        gatt.setCharacteristicNotification(characteristic, true)
        characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG)?.let { descriptor ->
            val value = if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            } else {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(descriptor, value)
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = value
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(descriptor)
            }
        }
        updateSnapshot {
            it.copy(device = it.device.copy(serviceId = characteristic.service.uuid.toString(), characteristicId = characteristic.uuid.toString()))
        }
    }

    /**
     * The device sends its reading as text; the first number in it is taken.
     */
    internal fun onCharacteristicValue(characteristic: BluetoothGattCharacteristic, value: ByteArray?) {
        val text = value?.toString(Charsets.UTF_8)?.trim().orEmpty()
        val number = Regex("-?\\d+(\\.\\d+)?").find(text)?.value?.toDoubleOrNull() ?: return
        val device = currentSnapshot.device
        updateSnapshot {
            it.copy(latestValue = number, latestValueDeviceId = device.deviceId, latestValueName = device.name)
        }
        EventUtil.fire("bluetoothValue", mapOf("value" to number, "deviceId" to device.deviceId, "name" to device.name))
    }

    private fun closeGatt() {
        val gatt = currentGatt ?: return
        currentGatt = null
        try {
            gatt.disconnect()
            gatt.close()
        } catch (e: Exception) {
            logger.warn("[BluetoothService] close gatt error", e.message)
        }
    }

    private suspend fun ensureAdapterReady(): Boolean {
        if (!requestPermissions()) {
            Uni.showToast("未获得蓝牙权限")
            return false
        }
        if (bluetoothAdapter?.isEnabled != true) {
            updateSnapshot { it.copy(openState = false, scanning = false) }
            Uni.showToast("请打开手机蓝牙")
            return false
        }
        return true
    }

    private fun requiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    private fun hasPermissions(): Boolean {
        val context = appContext ?: return false
        return requiredPermissions().all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    private suspend fun requestPermissions(): Boolean {
        if (hasPermissions()) return true
        val activity = Uni.getCurrentActivity() ?: return false
        return withContext(Dispatchers.Main) {
            suspendCoroutine { continuation ->
                // A request still waiting is answered as denied before the new one starts.
                permissionContinuation?.invoke(false)
                permissionContinuation = BluetoothPermissionResumer(continuation)
                PermissionPurposeDialog.requestPermissions(
                    activity,
                    requiredPermissions(),
                    REQUEST_BLUETOOTH_PERMISSIONS,
                    "搜索并连接蓝牙检测设备",
                    fallback = BluetoothPermissionCancelHandler(this@BluetoothService, continuation)
                )
            }
        }
    }
}
