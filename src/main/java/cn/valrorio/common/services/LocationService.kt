/*
 * Finds the device's location as a province, city and address record. It tries, in order: a cached
 * record, a native GPS or network fix sent to a backend reverse lookup and then the platform
 * Geocoder, and finally a backend lookup by public IP. The caller's public IP comes from a ping
 * endpoint. Good results are stored as JSON under one storage key. Fixes are shifted from WGS-84
 * to GCJ-02 before any lookup. Permission requests suspend until onRequestPermissionsResult or the
 * dialog's fallback resumes them through permissionContinuation. A background thread can poll
 * forced lookups and pass each result to a callback. init must run first.
 */
package cn.valrorio.common.services

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import cn.valrorio.common.utils.PermissionPurposeDialog
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

val locationService: LocationService = LocationService.getInstance()
/**
 * The top-level property already compiles to a JVM getter named getLocationService, so this
 * function needs another JVM name to avoid a clash.
 */
@JvmName("getLocationServiceCall") fun getLocationService() = locationService

class LocationService private constructor () {
    companion object {
        @Volatile
        private var instance: LocationService? = null
        
        fun getInstance(): LocationService {
            return instance ?: synchronized(this) {
                instance ?: LocationService().also { instance = it }
            }
        }
        
        /**
         * One storage key holds the whole cached record as a JSON string.
         */
        private const val CACHE_KEY = "address-location"
        /**
         * Pause after each poll completes, so the real period is this plus the lookup time.
         */
        private const val LISTEN_INTERVAL_MS = 12_000L
        /**
         * Longest wait for a fresh fix before giving up with null.
         */
        private const val LOCATION_TIMEOUT_MS = 10_000L
        /**
         * The activity must pass this code to onRequestPermissionsResult, or the pending request
         * never resumes.
         */
        private const val REQUEST_LOCATION_PERMISSION = 23061
        private const val DEFAULT_PROVINCE = "北京"
        private const val DEFAULT_CITY = "北京"
        private const val PING_URL = "https://wap.service.example/admin/ping"
    }

    private val logger = Logger("LocationService")

    /**
     * While null, native lookups return null, permission checks return false, and geocoder calls
     * fail inside their try blocks.
     */
    private var appContext: Context? = null

    /**
     * Loop condition for the polling thread; stopLocationListening clears it.
     */
    private var listening = false
    private var listeningThread: Thread? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Without force, a cached record returns at once with no permission prompt or network call.
     * With force, the cache is skipped and a fresh native fix is tried before the last known one.
     */
    suspend fun getCurrentLocation(
        options: GetCurrentLocationOptions = GetCurrentLocationOptions()
    ): LocationInfo {
        if (!options.force) {
            readCacheLocation()?.let { return it }
        }

        getLocationByCoordinate(tag = options.tag, force = options.force)?.let {
            saveCacheLocation(it)
            return it
        }

        // IP lookup never returns null: on any failure it yields the default location, and that
        // default is not cached, so a later call tries again.
        val ipLocation = getLocationByIp()
        if (ipLocation != createDefaultLocation()) saveCacheLocation(ipLocation)
        return ipLocation
    }

    /**
     * No permission, sensors or network: just the cache, or Beijing defaults with zero
     * coordinates.
     */
    fun getCachedLocationOrDefault(): LocationInfo {
        return readCacheLocation() ?: createDefaultLocation()
    }

    /**
     * Returns the raw fix from LocationManager without the GCJ-02 shift, and may use a last known
     * fix. Null when permission is missing or no fix comes within the timeout.
     */
    suspend fun getNativeCoordinate(): NativeCoordinate? {
        val nativeLocation = getNativeLocation() ?: return null
        return NativeCoordinate(
            latitude = nativeLocation.latitude,
            longitude = nativeLocation.longitude,
            altitude = nativeLocation.altitude,
            accuracy = nativeLocation.accuracy.toDouble(),
            speed = nativeLocation.speed.toDouble()
        )
    }

    /**
     * Invalid input is returned unchanged, for example (95.0, 10.0) gives [95.0, 10.0].
     */
    fun convertWgs84ToGcj02(latitude: Double, longitude: Double): List<Double> {
        if (!isValidCoordinate(latitude, longitude)) {
            return listOf(latitude, longitude)
        }
        return wgs84ToGcj02(latitude, longitude)
    }

    /**
     * Backend result first, and it is cached. Then the Geocoder, whose result is not cached.
     * Otherwise the defaults keep the given coordinates. Invalid coordinates give the plain
     * default.
     */
    suspend fun getAddressFromLocation(lat: Double, lng: Double): LocationInfo {
        if (!isValidCoordinate(lat, lng)) return createDefaultLocation()
        val tianditu = buildTianditu(lat, lng)
        getCoordinateLocation(lat, lng, tag = "", tianditu = tianditu)?.let {
            saveCacheLocation(it)
            return it
        }
        getAddressByGeocoder(lat, lng)?.let { return it }
        return createDefaultLocation().copy(latitude = lat, longitude = lng, tianditu = tianditu)
    }

    /**
     * A Geocoder hit is cached. Otherwise the current location, which may prompt for permission or
     * use the network, is returned with the typed text as its address.
     */
    suspend fun getLocationFromAddress(address: String): LocationInfo {
        val text = address.trim()
        if (text.isEmpty()) return createDefaultLocation()
        getLocationNameByGeocoder(text)?.let {
            saveCacheLocation(it)
            return it
        }
        return getCurrentLocation().copy(address = text)
    }

    /**
     * Stops any earlier poller first, so at most one thread polls. runBlocking runs the suspend
     * lookup on that thread, and the callback is invoked there, not on the main thread.
     */
    fun startLocationListening(callback: (LocationInfo) -> Unit) {
        stopLocationListening()
        listening = true
        // Polls a fresh location on a background thread until stopped
        listeningThread = thread(start = true) {
            while (listening) {
                try {
                    runBlocking {
                        val location = getCurrentLocation(GetCurrentLocationOptions(force = true, tag = "listen"))
                        callback(location)
                    }
                    Thread.sleep(LISTEN_INTERVAL_MS)
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag. The interrupt comes from stopLocationListening,
                    // and the loop exits without touching the shared flag.
                    Thread.currentThread().interrupt()
                    break
                } catch (e: Exception) {
                    // An exception thrown before the sleep skips it, so the next poll starts at
                    // once.
                    logger.warn("[LocationService] listening error", e.message)
                }
            }
        }
    }

    /**
     * Interrupting wakes a sleeping poller at once. The thread is not joined, so this returns
     * before the thread has ended.
     */
    fun stopLocationListening() {
        listening = false
        listeningThread?.interrupt()
        listeningThread = null
    }

    /**
     * Holds the resume hook of the single pending permission request. It is cleared before being
     * invoked, so a request is resumed at most once.
     */
    internal var permissionContinuation: ((Boolean) -> Unit)? = null

    /**
     * Returns false for other request codes so the caller can route them elsewhere. Granted if any
     * requested permission was granted, for example coarse yes and fine no, or if permission is
     * already held when grantResults is empty.
     */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        if (requestCode != REQUEST_LOCATION_PERMISSION) return false

        val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED } || hasLocationPermission()
        val continuation = permissionContinuation
        permissionContinuation = null
        continuation?.invoke(granted)
        return true
    }

    private suspend fun getLocationByCoordinate(
        tag: String?,
        force: Boolean = false
    ): LocationInfo? {
        // The tianditu map keeps the raw WGS-84 values, while both address lookups use the shifted
        // GCJ-02 coordinates.
        val nativeLocation = getNativeLocation(force) ?: return null
        val tianditu = buildTianditu(
            latitude = nativeLocation.latitude,
            longitude = nativeLocation.longitude,
            altitude = nativeLocation.altitude,
            accuracy = nativeLocation.accuracy.toDouble(),
            speed = nativeLocation.speed.toDouble()
        )
        
        val (gcj02Latitude, gcj02Longitude) = wgs84ToGcj02(
            nativeLocation.latitude,
            nativeLocation.longitude
        )
        getCoordinateLocation(
            latitude = gcj02Latitude,
            longitude = gcj02Longitude,
            tag = tag,
            tianditu = tianditu
        )?.let { return it }
        return getAddressByGeocoder(gcj02Latitude, gcj02Longitude, tianditu)
    }

    /**
     * Returns null on a failed status, a missing data object or any exception, so the caller can
     * fall through to the Geocoder. The record keeps the coordinates that were sent, not any that
     * the backend returns.
     */
    private suspend fun getCoordinateLocation(
        latitude: Double,
        longitude: Double,
        tag: String?,
        tianditu: Map<String, Any>
    ): LocationInfo? {
        return try {
            val response = httpManager.post<Map<String, Any?>>(
                "other/get/coordinate",
                mapOf(
                    "tag" to tag,
                    "longitude" to longitude,
                    "latitude" to latitude,
                    "tianditu" to tianditu
                )
            )
            if (!isRequestSuccess(response)) return null

            // The http layer hands nested objects on as JSONObject, not as maps.
            val data = (response["data"] as? JSONObject)?.let { json -> json.keys().asSequence().associateWith { json.opt(it) } } ?: return null
            buildLocationInfo(
                latitude = latitude,
                longitude = longitude,
                addressRaw = asText(data["address"]),
                provinceRaw = asText(data["province"]),
                cityRaw = asText(data["city"]),
                districtRaw = asText(data["district"]),
                streetRaw = asText(data["street"]),
                tianditu = tianditu
            )
        } catch (e: Exception) {
            logger.warn("[LocationService] getCoordinateLocation error", e.message)
            null
        }
    }

    /**
     * Never throws. An empty IP, a failed status, missing data or an exception all give the
     * default. Coordinates come from lat and lng as numbers or numeric strings; missing ones
     * become 0.0.
     */
    private suspend fun getLocationByIp(): LocationInfo {
        return try {
            val publicIp = getPublicIpByPing()
            if (publicIp.isEmpty()) return createDefaultLocation()

            val response = httpManager.post<Map<String, Any?>>(
                "other/get/ipLocation",
                mapOf("ip" to publicIp)
            )
            if (!isRequestSuccess(response)) return createDefaultLocation()

            // The http layer hands nested objects on as JSONObject, not as maps.
            val data = (response["data"] as? JSONObject)?.let { json -> json.keys().asSequence().associateWith { json.opt(it) } } ?: return createDefaultLocation()
            return buildLocationInfo(
                latitude = asDouble(data["lat"]),
                longitude = asDouble(data["lng"]),
                addressRaw = "",
                provinceRaw = asText(data["province"]),
                cityRaw = asText(data["city"]),
                districtRaw = "",
                streetRaw = "",
                tianditu = emptyMap()
            )
        } catch (e: Exception) {
            logger.warn("[LocationService] getLocationByIp error", e.message)
            createDefaultLocation()
        }
    }

    // Reads the caller's public IP from the "pong" field of the ping response
    private suspend fun getPublicIpByPing(): String {
        // Any non-200 status, exception, or missing data or pong field gives "", which the caller
        // treats as no IP.
        return withContext(Dispatchers.IO) {
            val connection = URL(PING_URL).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext ""
                val raw = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                JSONObject(raw).optJSONObject("data")?.optString("pong", "") ?: ""
            } catch (e: Exception) {
                logger.warn("[LocationService] getPublicIpByPing error", e.message)
                ""
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Non-forced mode prefers the last known fix and waits for a fresh one only when there is
     * none. Forced mode waits for a fresh one first and falls back to the last known fix after a
     * timeout or failure. May suspend on a permission dialog first.
     */
    private suspend fun getNativeLocation(force: Boolean = false): Location? {
        val context = appContext ?: return null
        if (!ensureLocationPermission()) return null

        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        if (!force) {
            getLastKnownLocation(manager)?.let { return it }
            return requestFreshLocation(manager)
        }

        return requestFreshLocation(manager) ?: getLastKnownLocation(manager)
    }

    @SuppressLint("MissingPermission")
    private fun getLastKnownLocation(manager: LocationManager): Location? {
        return try {
            availableProviders(manager).mapNotNull { provider ->
                manager.getLastKnownLocation(provider)
            }.filter { location ->
                isValidCoordinate(location.latitude, location.longitude)
            }.maxByOrNull { it.time }
        } catch (e: Exception) {
            logger.warn("[LocationService] getLastKnownLocation error", e.message)
            null
        }
    }

    @SuppressLint("MissingPermission")
    private suspend fun requestFreshLocation(manager: LocationManager): Location? {
        val providers = availableProviders(manager)
        if (providers.isEmpty()) return null

        // After 10 s the coroutine is cancelled and null is returned; cancellation unregisters the
        // listener.
        return withTimeoutOrNull(LOCATION_TIMEOUT_MS) {
            suspendCancellableCoroutine<Location?> { continuation ->
                val listener = object : LocationListener {
                    @Deprecated("Deprecated in Android framework")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                    }

                    override fun onLocationChanged(location: Location) {
                        if (!isValidCoordinate(location.latitude, location.longitude)) return
                        manager.removeUpdates(this)
                        if (continuation.isActive) {
                            continuation.resume(location)
                        }
                    }
                }

                // If registration throws, for example on a permission error, any providers already
                // registered are removed and the result is null.
                try {
                    providers.forEach { provider ->
                        manager.requestLocationUpdates(
                            provider,
                            0L,
                            0f,
                            listener,
                            Looper.getMainLooper()
                        )
                    }
                    continuation.invokeOnCancellation {
                        manager.removeUpdates(listener)
                    }
                } catch (e: Exception) {
                    manager.removeUpdates(listener)
                    if (continuation.isActive) {
                        continuation.resume(null)
                    }
                }
            }
        }
    }

    private fun availableProviders(manager: LocationManager): List<String> {
        // GPS is listed first; an exception from isProviderEnabled counts as disabled.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        return providers.filter { provider ->
            try {
                manager.isProviderEnabled(provider)
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Asks only when permission is missing and an activity is in front; with no activity it
     * returns false without prompting.
     */
    private suspend fun ensureLocationPermission(): Boolean {
        if (hasLocationPermission()) return true
        val activity = Uni.getCurrentActivity() ?: return false
        return requestLocationPermission(activity)
    }

    private fun hasLocationPermission(): Boolean {
        val context = appContext ?: return false
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private suspend fun requestLocationPermission(activity: Activity): Boolean {
        // The permission request runs on the main thread, and permission is checked again after
        // switching in case it was granted meanwhile.
        return withContext(Dispatchers.Main) {
            if (hasLocationPermission()) {
                return@withContext true
            }
            suspendCoroutine { continuation ->
                // A pending request is answered as denied before a new one starts
                permissionContinuation?.invoke(false)
                permissionContinuation = { granted ->
                    continuation.resume(granted)
                }
                // The fallback clears the hook before resuming false, so a later
                // onRequestPermissionsResult finds nothing to resume.
                PermissionPurposeDialog.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    REQUEST_LOCATION_PERMISSION,
                    "获取当前位置、完成考勤定位或自动填写所在城市",
                    fallback = {
                        permissionContinuation = null
                        continuation.resume(false)
                    }
                )
            }
        }
    }

    /**
     * Runs the blocking Geocoder on the IO dispatcher. Null when no Geocoder backend exists, no
     * address matches, or any exception occurs.
     */
    private suspend fun getAddressByGeocoder(
        latitude: Double,
        longitude: Double,
        tianditu: Map<String, Any> = buildTianditu(latitude, longitude)
    ): LocationInfo? {
        return withContext(Dispatchers.IO) {
            if (!Geocoder.isPresent()) return@withContext null
            try {
                val geocoder = Geocoder(requireContext(), Locale.CHINA)
                val address = geocoder.getFromLocation(latitude, longitude, 1)?.firstOrNull() ?: return@withContext null
                buildLocationFromAddress(latitude, longitude, address, tianditu)
            } catch (e: Exception) {
                logger.warn("[LocationService] reverse geocoder error", e.message)
                null
            }
        }
    }

    /**
     * Forward lookup of the first match for the text; the tianditu map is built from the
     * coordinates that were found.
     */
    private suspend fun getLocationNameByGeocoder(addressText: String): LocationInfo? {
        return withContext(Dispatchers.IO) {
            if (!Geocoder.isPresent()) return@withContext null
            try {
                val geocoder = Geocoder(requireContext(), Locale.CHINA)
                val address = geocoder.getFromLocationName(addressText, 1)?.firstOrNull() ?: return@withContext null
                buildLocationFromAddress(
                    latitude = address.latitude,
                    longitude = address.longitude,
                    address = address,
                    tianditu = buildTianditu(address.latitude, address.longitude)
                )
            } catch (e: Exception) {
                logger.warn("[LocationService] geocoder address error", e.message)
                null
            }
        }
    }

    private fun buildLocationFromAddress(
        latitude: Double,
        longitude: Double,
        address: Address,
        tianditu: Map<String, Any>
    ): LocationInfo {
        // Any failure or a null line gives an empty address.
        val addressLine = runCatching { address.getAddressLine(0) }.getOrNull().orEmpty()
        return buildLocationInfo(
            latitude = latitude,
            longitude = longitude,
            addressRaw = addressLine,
            provinceRaw = address.adminArea.orEmpty(),
            cityRaw = address.locality.orEmpty().ifBlank { address.subAdminArea.orEmpty() },
            districtRaw = address.subLocality.orEmpty(),
            streetRaw = address.thoroughfare.orEmpty(),
            tianditu = tianditu
        )
    }

    /**
     * Stored values go back through buildLocationInfo, so defaults and normalization apply again;
     * a corrupt entry is logged and treated as no cache.
     */
    private fun readCacheLocation(): LocationInfo? {
        return try {
            val raw = StorageUtil.getInstance().get(CACHE_KEY, "") as? String
            if (raw.isNullOrBlank()) return null
            val json = JSONObject(raw)
            buildLocationInfo(
                latitude = json.optDouble("latitude", 0.0),
                longitude = json.optDouble("longitude", 0.0),
                addressRaw = json.optString("address", ""),
                provinceRaw = json.optString("province", ""),
                cityRaw = json.optString("city", ""),
                districtRaw = json.optString("district", ""),
                streetRaw = json.optString("street", ""),
                tianditu = json.optJSONObject("tianditu")?.toMap() ?: emptyMap()
            )
        } catch (e: Exception) {
            logger.warn("[LocationService] readCacheLocation error", e.message)
            null
        }
    }

    /**
     * Write failures are only logged, so a lookup never fails because caching failed.
     */
    private fun saveCacheLocation(location: LocationInfo) {
        try {
            val json = JSONObject()
                .put("latitude", location.latitude)
                .put("longitude", location.longitude)
                .put("address", location.address)
                .put("province", location.province)
                .put("city", location.city)
                .put("district", location.district)
                .put("street", location.street)
                .put("tianditu", JSONObject(location.tianditu))
            StorageUtil.getInstance().put(CACHE_KEY, json.toString())
        } catch (e: Exception) {
            logger.warn("[LocationService] saveCacheLocation error", e.message)
        }
    }

    /**
     * Normalizes every record. For example province 广东省 and empty city give province 广东 and city
     * 广东; an empty province becomes the default. Infinite or NaN coordinates become 0.0. The
     * tianditu map is copied.
     */
    private fun buildLocationInfo(
        latitude: Double,
        longitude: Double,
        addressRaw: String,
        provinceRaw: String,
        cityRaw: String,
        districtRaw: String,
        streetRaw: String,
        tianditu: Map<String, Any>
    ): LocationInfo {
        val province = normalizeProvince(provinceRaw).ifBlank { DEFAULT_PROVINCE }
        val city = normalizeCity(cityRaw).ifBlank { province.ifBlank { DEFAULT_CITY } }
        return LocationInfo(
            latitude = if (latitude.isFinite()) latitude else 0.0,
            longitude = if (longitude.isFinite()) longitude else 0.0,
            address = addressRaw,
            province = province,
            city = city,
            district = districtRaw,
            street = streetRaw,
            tianditu = tianditu.toMap()
        )
    }

    /**
     * Built fresh each call; getCurrentLocation compares against it by data-class equality.
     */
    private fun createDefaultLocation(): LocationInfo {
        return LocationInfo(
            latitude = 0.0,
            longitude = 0.0,
            address = "",
            province = DEFAULT_PROVINCE,
            city = DEFAULT_CITY,
            district = "",
            street = "",
            tianditu = emptyMap()
        )
    }

    /**
     * Type defaults to wgs84; altitude, accuracy and speed default to 0.0 when only coordinates
     * are known.
     */
    private fun buildTianditu(
        latitude: Double,
        longitude: Double,
        altitude: Double = 0.0,
        accuracy: Double = 0.0,
        speed: Double = 0.0,
        type: String = "wgs84"
    ): Map<String, Any> {
        return mapOf(
            "altitude" to altitude,
            "latitude" to latitude,
            "accuracy" to accuracy,
            "type" to type,
            "speed" to speed,
            "longitude" to longitude
        )
    }

    /**
     * Reads code and falls back to status when code is missing or non-numeric. For example code
     * "ok" with status 200 counts as success, while code 0 with status 200 fails.
     */
    private fun isRequestSuccess(response: Map<*, *>): Boolean {
        return asInt(response["code"], asInt(response["status"])) == 200
    }

    /**
     * Removes only one trailing 省 after trimming.
     */
    private fun normalizeProvince(province: String): String {
        var normalized = province.trim()
        if (normalized.endsWith("省")) {
            normalized = normalized.dropLast(1)
        }
        return normalized
    }

    /**
     * Removes only one trailing 市, so 北京市 becomes 北京.
     */
    private fun normalizeCity(city: String): String {
        var normalized = city.trim()
        if (normalized.endsWith("市")) {
            normalized = normalized.dropLast(1)
        }
        return normalized
    }

    // Shifts WGS-84 coordinates into the GCJ-02 system used by map services in China
    private fun wgs84ToGcj02(latitude: Double, longitude: Double): List<Double> {
        val a = 6378245.0
        val ee = 0.00669342162296594323
        // Both transforms take offsets from longitude 105 and latitude 35.
        var dLat = transformLat(longitude - 105.0, latitude - 35.0)
        var dLng = transformLon(longitude - 105.0, latitude - 35.0)
        val radLat = latitude / 180.0 * PI
        var magic = sin(radLat)
        magic = 1 - ee * magic * magic
        val sqrtMagic = sqrt(magic)
        // The raw offsets are rescaled by latitude-dependent factors and multiplied by 180/PI,
        // then added to the input.
        dLat = dLat * 180.0 / ((a * (1 - ee)) / (magic * sqrtMagic) * PI)
        dLng = dLng * 180.0 / (a / sqrtMagic * cos(radLat) * PI)
        return listOf(latitude + dLat, longitude + dLng)
    }

    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLon(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }

    /**
     * The MAX_VALUE checks reject infinities; NaN fails every comparison, so it is rejected as
     * well.
     */
    private fun isValidCoordinate(latitude: Double, longitude: Double): Boolean {
        return abs(latitude) <= Double.MAX_VALUE && abs(longitude) <= Double.MAX_VALUE &&
            abs(latitude) <= 90.0 && abs(longitude) <= 180.0
    }

    /**
     * Throws IllegalStateException before init. Both callers run it inside try blocks, so the
     * error is logged and they return null.
     */
    private fun requireContext(): Context {
        return appContext ?: error("LocationService not initialized")
    }
    /**
     * Strings are trimmed, numbers and booleans are turned into text, and anything else, including
     * null and JSONObject.NULL, gives "".
     */
    private fun asText(value: Any?): String {
        return when (value) {
            is String -> value.trim()
            is Number, is Boolean -> value.toString()
            else -> ""
        }
    }

    /**
     * Non-numeric strings and other types give 0.0, for example "abc".
     */
    private fun asDouble(value: Any?): Double {
        return when (value) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    /**
     * A string such as "12.5" fails toIntOrNull and gives the default, while the number 12.5
     * truncates to 12.
     */
    private fun asInt(value: Any?, defaultValue: Int = 0): Int {
        return when (value) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: defaultValue
            else -> defaultValue
        }
    }

    /**
     * Skips null and JSONObject.NULL values and converts nested objects recursively; arrays stay
     * as JSONArray.
     */
    private fun JSONObject.toMap(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = opt(key)
            if (value == null || value == JSONObject.NULL) continue
            result[key] = when (value) {
                is JSONObject -> value.toMap()
                else -> value
            }
        }
        return result
    }
}
