/*
 * Manages vendor push for the app. At init it picks the first VendorPushProvider whose isSupported
 * accepts the device and hands it a callback, which routes token and message events into
 * handleVendorToken and handleVendorMessage. Tokens are trimmed, persisted through StorageUtil and
 * bound to the logged-in user by a POST to push/v3/bind; a repeat of the last successful user,
 * token and vendor triple is skipped. Each incoming message yields an optional delayed sound
 * event, whose type is searched for in the JSON payload, then a local notification on the IM
 * channel and an updated stored badge count. init must run first, because most calls return early
 * while appContext is null.
 */
package cn.valrorio.common.services

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import cn.valrorio.common.R
import cn.valrorio.common.utils.DeviceBrandUtil
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PermissionPurposeDialog
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import java.util.Locale
import java.util.UUID

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so callers reach the single instance through getInstance or the
 * top-level pushService value.
 */
class PushService private constructor() {

    companion object {
        /**
         * Request code that onRequestPermissionsResult matches; results carrying any other code
         * are left to other handlers.
         */
        private const val REQUEST_POST_NOTIFICATIONS = 23065
        private const val CHANNEL_ID_SERVICE = "valrorio_service"
        private const val CHANNEL_ID_IM = "valrorio_im"
        /**
         * A custom-sound channel id is this prefix, the sound code and the suffix, so the code
         * "cksq" yields valrorio_im_sound_cksq_v2.
         */
        private const val CHANNEL_ID_IM_SOUND_PREFIX = "valrorio_im_sound_"
        private const val CHANNEL_ID_IM_SOUND_SUFFIX = "_v2"
        private const val KEY_PUSH_TOKEN = "pushToken"
        private const val KEY_DEVICE_UUID = "device_uuid"
        private const val KEY_MSG_VOICE = "msgVoice"
        /**
         * Storage key for the badge count; reads and writes both clamp negative values to 0.
         */
        private const val KEY_PUSH_BADGE_COUNT = "pushBadgeCount"
        private const val DEFAULT_VERSION = "1.0.0"
        private const val PLATFORM = "android"

        /**
         * Volatile so that a thread passing the unsynchronized null check in getInstance sees a
         * fully constructed instance.
         */
        @Volatile
        private var instance: PushService? = null

        /**
         * Double-checked locking: the outer check skips the lock once the instance exists, and the
         * inner check stops two racing threads from each building one.
         */
        fun getInstance(): PushService {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = PushService()
                    }
                }
            }
            return instance!!
        }

        /**
         * Each code is looked up as a raw resource in createNotificationChannels; a code with no
         * matching resource gets no channel.
         */
        private val CUSTOM_SOUND_CODES = arrayOf(
            "bfpkhtx", "cksq", "cltx", "clzbtx", "ggkh",
            "gjtx", "htbjq", "htdsp", "htjj", "htqswc",
            "htrz", "httg", "mckh", "qjbjj", "qjdsp",
            "qjytg", "rksq", "sqbxjj", "sqbxtg", "sqbxtx",
            "srtx", "xdjkh"
        )
    }

    private val logger = Logger("PushService")
    /**
     * SupervisorJob keeps one failing launched coroutine from cancelling its siblings; launched
     * work runs on the IO dispatcher unless it switches context.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var appContext: Context? = null
    /**
     * Order matters because resolveProvider takes the first provider whose isSupported returns
     * true and otherwise falls back to the last entry.
     */
    private val providers: List<VendorPushProvider> = listOf(
        HuaweiPushProvider(),
        HonorPushProvider(),
        XiaomiPushProvider(),
        OppoPushProvider(),
        VivoPushProvider(),
        MeizuPushProvider(),
        UnknownPushProvider()
    )

    /**
     * An empty value means no token is known yet; getToken and bindDeviceByCurrentState do nothing
     * in that state.
     */
    private var pushToken: String = ""
    private var pushVendor: PushVendor = PushVendor.UNKNOWN
    /**
     * Resumes the single outstanding permission request; onRequestPermissionsResult or the dialog
     * fallback clears it before resuming.
     */
    private var permissionContinuation: ((Boolean) -> Unit)? = null
    /**
     * Together with the two fields below, this records the triple the server last accepted with
     * code 200. The initial 0 can never match, because a userId of 0 or less returns before the
     * comparison.
     */
    private var lastBoundUserId: Long = 0L
    private var lastBoundToken: String = ""
    private var lastBoundVendor: PushVendor = PushVendor.UNKNOWN
    /**
     * Set under the lock and reset in finally, so a second bind that starts while one request is
     * in flight returns without posting.
     */
    @Volatile
    private var bindInProgress: Boolean = false
    /**
     * Makes initializeNoticeAfterLogin act once per instance. The flag is set before the context
     * null check, so a call with no context still uses up the single run.
     */
    private var noticeInitTriggered = false

    /**
     * appContext must be assigned first because the channel, token and provider steps read it.
     * pushVendor from resolveVendor is overwritten straight away by initializePush with the chosen
     * provider's vendor.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        pushSocketService.init(context.applicationContext)
        createNotificationChannels(context.applicationContext)
        // A stored value that is not a String falls back to an empty token.
        pushToken = StorageUtil.getInstance().getSync(KEY_PUSH_TOKEN, "") as? String ?: ""
        pushVendor = resolveVendor()
        initializePush()
        pushSocketService.ensureStarted()
    }

    /**
     * Reports success whenever provider.initialize does not throw. The token in the result is the
     * one cached now, since a fresh vendor token arrives later through the callback.
     */
    fun initializePush(): PushInitResult {
        val context = appContext
            ?: return PushInitResult(false, PushVendor.UNKNOWN, message = "PushService not initialized")
        val provider = resolveProvider(context)
        pushVendor = provider.vendor
        StorageUtil.getInstance().put("platform", PLATFORM)
        StorageUtil.getInstance().put("vendor", DeviceBrandUtil.manufacturer())
        StorageUtil.getInstance().put("brand", DeviceBrandUtil.deviceBrand())
        StorageUtil.getInstance().put("pushVendor", provider.vendor.value)

        return try {
            provider.initialize(context, buildVendorCallback())
            PushInitResult(true, provider.vendor, pushToken)
        } catch (e: Exception) {
            logger.error("[PushService] initializePush error", e.message)
            PushInitResult(false, provider.vendor, pushToken, e.message ?: "")
        }
    }

    /**
     * Replays the cached token through handleVendorToken, which re-persists it and relaunches
     * binding, device reporting and the socket start; nothing happens when no token is cached.
     */
    suspend fun getToken() {
        val current = pushToken.trim()
        if (current.isNotEmpty()) {
            handleVendorToken(pushVendor, current)
        }
    }

    /**
     * Only logs whether a receiver was supplied; the argument is not stored.
     */
    fun registerImMessageReceiver(receiver: Any? = null) {
        logger.info("[PushService] registerImMessageReceiver receiver=${receiver != null}")
    }

    /**
     * The default context is read at call time, so a call made before init passes null and returns
     * after setting the flag.
     */
    fun initializeNoticeAfterLogin(context: Context? = appContext) {
        if (noticeInitTriggered) {
            return
        }
        noticeInitTriggered = true
        val target = context ?: return
        createNotificationChannels(target.applicationContext)
        // The badge is reset to 0 only after the permission request has resolved, whether or not
        // it was granted.
        scope.launch {
            requestNotificationPermission()
            syncBadgeCount(0)
        }
    }

    /**
     * Picks the most specific settings screen the API level allows: the IM channel page on O and
     * later when asked, the app notification page on O and later, otherwise the app details page.
     */
    fun openNotificationSettings(openMessageChannel: Boolean = false) {
        val context = appContext ?: return
        val activity = Uni.getCurrentActivity()
        val intent = when {
            openMessageChannel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID_IM)

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

            else ->
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", context.packageName, null))
        }
        // NEW_TASK is required when the intent is started from the application context rather than
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If the chosen screen cannot be opened, the app details page is tried instead; an
        // exception from that fallback is not caught.
        try {
            (activity ?: context).startActivity(intent)
        } catch (_: Exception) {
            val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(fallback)
        }
    }

    /**
     * Both the runtime permission and the user's app-level notification switch must be on.
     */
    fun isNotificationEnabled(): Boolean {
        val context = appContext ?: return false
        return hasNotificationPermission() &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    suspend fun bindDeviceWithCurrentToken() {
        bindDeviceByCurrentState()
    }

    /**
     * Runs its checks in order and returns the result of the first that fails. On SUCCESS it
     * raises the stored badge by one.
     */
    suspend fun showLocalTestNotification(
        title: String = "\u8f66\u5546\u8bb0",
        content: String = "\u8fd9\u662f\u4e00\u6761\u672c\u5730\u63a8\u9001\u6d4b\u8bd5"
    ): PushLocalNotificationResult {
        val context = appContext ?: return PushLocalNotificationResult.NOT_INITIALIZED
        createNotificationChannels(context)

        if (!requestNotificationPermission()) {
            return PushLocalNotificationResult.PERMISSION_DENIED
        }

        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return PushLocalNotificationResult.NOTIFICATION_DISABLED
        }

        // A channel that is missing or unreadable counts as enabled; only a channel the user set
        // to IMPORTANCE_NONE stops the test.
        if (!isChannelEnabled(context, CHANNEL_ID_IM)) {
            return PushLocalNotificationResult.CHANNEL_DISABLED
        }

        val data = JSONObject()
            .put("type", "local_test")
            .put("time", System.currentTimeMillis())
            .toString()
        val sent = publishLocalNotification(title = title, content = content, data = data)
        if (!sent) {
            return PushLocalNotificationResult.SEND_FAILED
        }

        // For example, a stored badge of 4 becomes 5.
        val nextCount = resolveCurrentBadgeCount() + 1
        syncBadgeCount(nextCount)
        return PushLocalNotificationResult.SUCCESS
    }

    /**
     * Negative input clamps to zero, so -3 is stored as 0.
     */
    suspend fun syncBadgeCount(inputCount: Int) {
        val normalized = if (inputCount < 0) 0 else inputCount
        StorageUtil.getInstance().put(KEY_PUSH_BADGE_COUNT, normalized)
    }

    /**
     * A blank token is ignored. Otherwise the in-memory state and storage are updated
     * synchronously before the binding work is launched.
     */
    fun handleVendorToken(vendor: PushVendor, token: String) {
        val normalized = token.trim()
        if (normalized.isEmpty()) {
            return
        }

        logger.info("[PushService] vendor token ready", "vendor=${vendor.value} tokenLen=${normalized.length}")
        pushVendor = vendor
        pushToken = normalized
        StorageUtil.getInstance().put(KEY_PUSH_TOKEN, normalized)
        StorageUtil.getInstance().put("platform", PLATFORM)
        StorageUtil.getInstance().put("vendor", DeviceBrandUtil.manufacturer())
        StorageUtil.getInstance().put("brand", DeviceBrandUtil.deviceBrand())
        StorageUtil.getInstance().put("pushVendor", vendor.value)

        // Binding runs first and catches its own errors, so the device report and the socket start
        // still run after a failed bind.
        scope.launch {
            bindDeviceByCurrentState()
            // \u89e6\u53d1\u8bbe\u5907\u4fe1\u606f\u4e0a\u62a5
            deviceService.reportDeviceInfo("push_token_ready")
            pushSocketService.ensureStarted()
        }
    }

    /**
     * playMessageSoundIfEnabled suspends for 2 seconds when voice is enabled, so the notification
     * and badge update follow that delay; with voice disabled they run at once.
     */
    fun handleVendorMessage(vendor: PushVendor, title: String, content: String, rawPayload: String) {
        scope.launch {
            // The fallback sound type is "push_" plus the vendor value, used when the payload has
            // no valid sound code.
            val soundType = resolvePushSoundType(rawPayload, "push_${vendor.value}")
            logger.warn(
                "[PushService] handle message sound",
                "vendor=${vendor.value} soundType=${soundType} data=${rawPayload}"
            )
            playMessageSoundIfEnabled(soundType)
            publishLocalNotification(title = title, content = content, data = rawPayload)
            syncBadgeFromPayload(rawPayload)
        }
    }

    /**
     * Returns true only when it consumed the request code. The permission counts as granted if any
     * result grants it or if a fresh check passes, which also covers an empty result array. The
     * continuation is cleared before it is invoked, so the resumed caller can start a new request.
     */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        if (requestCode != REQUEST_POST_NOTIFICATIONS) {
            return false
        }

        val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED } || hasNotificationPermission()
        val continuation = permissionContinuation
        permissionContinuation = null
        continuation?.invoke(granted)
        return true
    }

    /**
     * Adapts provider events onto this instance; errors are only logged.
     */
    private fun buildVendorCallback(): VendorPushCallback {
        return object : VendorPushCallback {
            override fun onToken(vendor: PushVendor, token: String) {
                handleVendorToken(vendor, token)
            }

            override fun onMessage(vendor: PushVendor, title: String, content: String, data: String) {
                handleVendorMessage(vendor, title, content, data)
            }

            override fun onError(vendor: PushVendor, message: String) {
                logger.warn("[PushService] ${vendor.value} push error", message)
            }
        }
    }

    /**
     * With no supported provider, the last list entry is used.
     */
    private fun resolveProvider(context: Context): VendorPushProvider {
        return providers.firstOrNull { it.isSupported(context) } ?: providers.last()
    }

    /**
     * Matches substrings in "manufacturer brand" lowercased, in order, and the first match wins.
     * HUAWEI is tested before HONOR, so text containing both maps to HUAWEI, and "xiaomi redmi"
     * maps to XIAOMI.
     */
    private fun resolveVendor(): PushVendor {
        val manufacturer = (Build.MANUFACTURER ?: "").lowercase(Locale.US)
        val brand = (Build.BRAND ?: "").lowercase(Locale.US)
        val vendorText = "$manufacturer $brand"

        return when {
            vendorText.contains("huawei") -> PushVendor.HUAWEI
            vendorText.contains("honor") -> PushVendor.HONOR
            vendorText.contains("xiaomi") || vendorText.contains("redmi") || vendorText.contains("poco") || vendorText.contains("blackshark") -> PushVendor.XIAOMI
            vendorText.contains("oppo") || vendorText.contains("realme") || vendorText.contains("oneplus") -> PushVendor.OPPO
            vendorText.contains("vivo") || vendorText.contains("iqoo") -> PushVendor.VIVO
            vendorText.contains("meizu") -> PushVendor.MEIZU
            else -> PushVendor.UNKNOWN
        }
    }

    /**
     * Generated once and then persisted. The form is "android_", the current millis in base 36,
     * "_", and the first 8 hex characters of a random UUID with its dashes removed.
     */
    private fun resolveDeviceUuid(): String {
        val cached = (StorageUtil.getInstance().getSync(KEY_DEVICE_UUID, "") as? String ?: "").trim()
        if (cached.isNotEmpty()) {
            return cached
        }

        val generated = buildString {
            append("android_")
            append(System.currentTimeMillis().toString(36))
            append("_")
            append(UUID.randomUUID().toString().replace("-", "").take(8))
        }
        StorageUtil.getInstance().put(KEY_DEVICE_UUID, generated)
        return generated
    }

    /**
     * TIRAMISU and later need the PackageInfoFlags overload. A missing or blank versionName, a
     * missing context or a failed lookup all give DEFAULT_VERSION.
     */
    private fun resolveAppVersion(): String {
        val context = appContext ?: return DEFAULT_VERSION
        return try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            packageInfo.versionName?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_VERSION
        } catch (e: Exception) {
            logger.warn("[PushService] resolveAppVersion failed", e.message)
            DEFAULT_VERSION
        }
    }

    /**
     * Cheap exits come first: a bind in flight, no token, no logged-in user, or a triple the
     * server already accepted. Only then is the in-flight flag claimed.
     */
    private suspend fun bindDeviceByCurrentState() {
        if (bindInProgress) {
            return
        }

        val token = pushToken.trim()
        if (token.isEmpty()) {
            return
        }

        val userId = authService.getUserId()
        if (userId <= 0L) {
            return
        }

        if (
            lastBoundUserId == userId &&
            lastBoundToken == token &&
            lastBoundVendor == pushVendor
        ) {
            return
        }

        // Re-checks inside the lock, because another coroutine may have claimed the flag after the
        // unsynchronized check.
        synchronized(this) {
            if (bindInProgress) {
                return
            }
            bindInProgress = true
        }
        try {
            val payload = mapOf(
                "userId" to userId,
                "token" to token,
                "platform" to PLATFORM,
                "vendor" to pushVendor.value,
                "deviceId" to resolveDeviceUuid(),
                "appVersion" to resolveAppVersion()
            )
            val response = httpManager.post<Map<String, Any?>>("push/v3/bind", payload)
            // Uses "code" when it is numeric and falls back to "status" when code is absent or
            // non-numeric, so {"status":"200"} yields 200.
            val code = asInt(response["code"], asInt(response["status"]))
            // Only an accepted bind records the triple, so a failed or erroring bind is retried on
            // the next call.
            if (code == 200) {
                lastBoundUserId = userId
                lastBoundToken = token
                lastBoundVendor = pushVendor
            } else {
                logger.warn("[PushService] bind device failed", response["msg"])
            }
        } catch (e: Exception) {
            logger.error("[PushService] bind device error", e.message)
        } finally {
            bindInProgress = false
        }
    }

    /**
     * Channels exist only on Android O and later. Calling createNotificationChannel again with an
     * existing id does not reset the importance or sound the system already holds for that
     * channel.
     */
    private fun createNotificationChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return

        val serviceChannel = NotificationChannel(
            CHANNEL_ID_SERVICE,
            "\u7cfb\u7edf\u901a\u77e5",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        notificationManager.createNotificationChannel(serviceChannel)

        val imChannel = NotificationChannel(
            CHANNEL_ID_IM,
            "\u6d88\u606f\u901a\u77e5",
            NotificationManager.IMPORTANCE_HIGH
        )
        notificationManager.createNotificationChannel(imChannel)

        val soundAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Builds one high-importance channel per sound code that has a raw resource, with
        // vibration enabled and the resource set as the channel sound.
        CUSTOM_SOUND_CODES.forEach { code ->
            val resId = context.resources.getIdentifier(code, "raw", context.packageName)
            if (resId <= 0) {
                return@forEach
            }

            val channelId = customSoundChannelId(code)
            val soundUri = Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.packageName)
                .appendPath(resId.toString())
                .build()
            val channel = NotificationChannel(
                channelId,
                "\u6d88\u606f\u901a\u77e5-$code",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.setSound(soundUri, soundAttrs)
            channel.enableVibration(true)
            notificationManager.createNotificationChannel(channel)
            // Reads the channel back so the log shows the sound the system actually stored.
            val created = notificationManager.getNotificationChannel(channelId)
            logger.warn(
                "[PushService] custom sound channel ready",
                "sound=$code channelId=$channelId resId=$resId uri=$soundUri createdSound=${created?.sound}"
            )
        }
    }

    private fun customSoundChannelId(soundCode: String): String {
        return "$CHANNEL_ID_IM_SOUND_PREFIX$soundCode$CHANNEL_ID_IM_SOUND_SUFFIX"
    }

    /**
     * Returns true at once if the permission is held or the API level is below 13, and false
     * without a current activity. Otherwise it suspends on Main until onRequestPermissionsResult
     * or the dialog fallback resumes it.
     */
    private suspend fun requestNotificationPermission(
        activity: Activity? = Uni.getCurrentActivity()
    ): Boolean {
        if (hasNotificationPermission()) {
            return true
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true
        }

        val currentActivity = activity ?: return false
        return withContext(Dispatchers.Main) {
            suspendCoroutine { continuation ->
                val pending = permissionContinuation
                if (pending != null) {
                    // An older pending request is resolved as denied before it is replaced, so its
                    // coroutine does not stay suspended.
                    pending.invoke(false)
                }
                permissionContinuation = { granted -> continuation.resume(granted) }
                PermissionPurposeDialog.requestPermissions(
                    currentActivity,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQUEST_POST_NOTIFICATIONS,
                    "\u63a5\u6536\u8d26\u672c\u53d8\u52a8\u3001\u5ba1\u6279\u7ed3\u679c\u3001\u8f66\u8f86\u63d0\u9192\u548c\u804a\u5929\u6d88\u606f",
                    fallback = {
                        permissionContinuation = null
                        continuation.resume(false)
                    }
                )
            }
        }
    }

    /**
     * Below API 13 there is no runtime notification permission, so this returns true whenever the
     * service is initialized.
     */
    private fun hasNotificationPermission(): Boolean {
        val context = appContext ?: return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true
        }
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Below O, or when the manager or channel cannot be obtained, the channel is treated as
     * enabled.
     */
    private fun isChannelEnabled(context: Context, channelId: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return true
        val channel = notificationManager.getNotificationChannel(channelId) ?: return true
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Returns false without posting when uninitialized or lacking permission, and also when notify
     * throws.
     */
    private suspend fun publishLocalNotification(title: String, content: String, data: String): Boolean {
        val context = appContext ?: return false
        if (!hasNotificationPermission()) {
            return false
        }

        // The title falls back to the content and then to a fixed default; the content falls back
        // to the title. A title of "" with content "Hi" yields "Hi" for both.
        val finalTitle = title.trim().ifEmpty { content.trim().ifEmpty { "\u8f66\u5546\u8bb0" } }
        val finalContent = content.trim().ifEmpty { title.trim() }
        // The id is derived from the payload, so an identical payload replaces its earlier
        // notification. It also serves as the PendingIntent request code, giving each notification
        // its own PendingIntent.
        val notificationId = resolveLocalNotificationId(data.ifEmpty { finalTitle + finalContent })
        // With no launch activity, an empty Intent is used as the tap target.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent()
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Always posted on the IM channel, whatever sound type the payload named.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID_IM)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(finalTitle)
            .setContentText(finalContent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        return try {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
            true
        } catch (e: SecurityException) {
            logger.warn("[PushService] publish notification denied", e.message)
            false
        } catch (e: Exception) {
            logger.warn("[PushService] publish notification failed", e.message)
            false
        }
    }

    /**
     * Precedence is top-level badgeSetNum, then badge.setNum, then the stored count plus one. For
     * example, {"badge":{"setNum":3}} stores 3, while non-JSON text adds one to the stored count.
     */
    private suspend fun syncBadgeFromPayload(data: String) {
        val payload = parseJsonRecord(data)
        if (payload == null) {
            syncBadgeCount(resolveCurrentBadgeCount() + 1)
            return
        }

        val directBadge = payload.optInt("badgeSetNum", -1)
        if (directBadge >= 0) {
            syncBadgeCount(directBadge)
            return
        }

        val badgeObj = payload.optJSONObject("badge")
        val setNum = badgeObj?.optInt("setNum", -1) ?: -1
        if (setNum >= 0) {
            syncBadgeCount(setNum)
            return
        }

        syncBadgeCount(resolveCurrentBadgeCount() + 1)
    }

    /**
     * A stored value that is not an Int reads as 0.
     */
    private fun resolveCurrentBadgeCount(): Int {
        val raw = StorageUtil.getInstance().getSync(KEY_PUSH_BADGE_COUNT, 0)
        val number = raw as? Int ?: 0
        return if (number < 0) 0 else number
    }

    /**
     * Fires the message.playSound event only when voice is enabled, after a 2-second delay; the
     * event's token is the current time in millis.
     */
    private suspend fun playMessageSoundIfEnabled(source: String) {
        val enabled = isMessageVoiceEnabled()
        if (!enabled) {
            logger.warn("[PushService] message sound disabled", "source=$source")
            return
        }
        logger.warn("[PushService] fire message sound", "source=$source")
        delay(2000)
        EventUtil.fire(
            "message.playSound",
            mapOf(
                "token" to System.currentTimeMillis(),
                "type" to source
            )
        )
    }

    /**
     * A payload that is not a JSON object, or that has no valid sound code, gives defaultValue.
     */
    private fun resolvePushSoundType(data: String, defaultValue: String): String {
        val root = parseJsonRecord(data) ?: return defaultValue
        val soundType = findSoundTypeInRecord(root, 0)
        return soundType.ifBlank { defaultValue }
    }

    /**
     * Checks the direct keys first and then the nested keys, each in array order. Depth grows by 2
     * per object level, because both helpers add one: records are searched at depths 0, 2, 4 and
     * 6, which is the root plus three nested levels.
     */
    private fun findSoundTypeInRecord(record: JSONObject, depth: Int): String {
        if (depth > 6) {
            return ""
        }

        val directKeys = arrayOf("sound", "soundCode", "soundType")
        for (key in directKeys) {
            val value = normalizeSoundText(record.optString(key))
            if (value.isNotEmpty()) {
                return value
            }
        }

        val nestedKeys = arrayOf("extraData", "payload", "data", "extra", "notification", "content")
        for (key in nestedKeys) {
            val value = record.opt(key)
            val nested = findSoundTypeInValue(value, depth + 1)
            if (nested.isNotEmpty()) {
                return nested
            }
        }

        return ""
    }

    /**
     * Objects recurse, arrays return their first non-empty match, numbers and booleans are
     * validated as text, and other types give "".
     */
    private fun findSoundTypeInValue(value: Any?, depth: Int): String {
        if (depth > 6 || value == null || value == JSONObject.NULL) {
            return ""
        }

        if (value is JSONObject) {
            return findSoundTypeInRecord(value, depth + 1)
        }

        if (value is JSONArray) {
            for (index in 0 until value.length()) {
                val nested = findSoundTypeInValue(value.opt(index), depth + 1)
                if (nested.isNotEmpty()) {
                    return nested
                }
            }
            return ""
        }

        if (value is String) {
            val text = value.trim()
            if (text.isEmpty()) {
                return ""
            }

            val normalized = normalizeSoundText(text)
            // A plain valid token is returned directly. Text that starts with { or [ is tried as a
            // JSON object instead; parseJsonRecord accepts only braces, so text starting with [
            // gives "".
            if (normalized.isNotEmpty() && !text.startsWith("{") && !text.startsWith("[")) {
                return normalized
            }

            val nestedRecord = parseJsonRecord(text)
            return if (nestedRecord != null) {
                findSoundTypeInRecord(nestedRecord, depth + 1)
            } else {
                ""
            }
        }

        if (value is Number || value is Boolean) {
            return normalizeSoundText(value.toString())
        }

        return ""
    }

    /**
     * Trims the text, rejects "null", strips a case-insensitive .mp3 suffix, and keeps the value
     * only if every character is an ASCII letter, digit, underscore or dash. "CKSQ.MP3" becomes
     * "CKSQ", and "a b" becomes "".
     */
    private fun normalizeSoundText(text: String): String {
        var value = text.trim()
        if (value.isEmpty() || value == "null") {
            return ""
        }

        if (value.lowercase(Locale.US).endsWith(".mp3")) {
            value = value.substring(0, value.length - 4)
        }
        if (value.isEmpty()) {
            return ""
        }

        val valid = value.all { ch ->
            (ch in '0'..'9') ||
                (ch in 'A'..'Z') ||
                (ch in 'a'..'z') ||
                ch == '_' ||
                ch == '-'
        }
        return if (valid) value else ""
    }

    /**
     * The global msgVoice value defaults to true. When the stored user id is positive, the
     * per-user key msgVoice-<id> overrides it, with the global value as that key's default.
     */
    private fun isMessageVoiceEnabled(): Boolean {
        val storage = StorageUtil.getInstance()
        val globalFallback = readMessageVoiceEnabled(
            storage.getSync(KEY_MSG_VOICE, true),
            true
        )
        val storageUserId = storage.getUserIdSync()
        val scopedValue = if (storageUserId > 0) {
            storage.getSync(messageVoiceStorageKey(storageUserId), globalFallback)
        } else {
            globalFallback
        }
        return readMessageVoiceEnabled(scopedValue, globalFallback)
    }

    private fun messageVoiceStorageKey(userId: Long): String {
        return if (userId > 0) "$KEY_MSG_VOICE-$userId" else KEY_MSG_VOICE
    }

    /**
     * Accepts booleans, numbers with nonzero meaning true, and a fixed set of words. "Off" gives
     * false, 2 gives true, and "maybe" gives defaultValue.
     */
    private fun readMessageVoiceEnabled(raw: Any?, defaultValue: Boolean): Boolean {
        return when (raw) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> {
                when (raw.trim().lowercase(Locale.US)) {
                    "1", "true", "yes", "on", "open" -> true
                    "0", "false", "no", "off", "close", "" -> false
                    else -> defaultValue
                }
            }
            else -> defaultValue
        }
    }

    /**
     * Only trimmed text wrapped in braces is parsed; malformed JSON returns null instead of
     * throwing.
     */
    private fun parseJsonRecord(text: String): JSONObject? {
        val value = text.trim()
        if (!value.startsWith("{") || !value.endsWith("}")) {
            return null
        }

        return try {
            JSONObject(value)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Produces a polynomial hash of the seed, with multiplier 33 and each character's code added.
     * The 2147483000 modulus keeps it within Int: "ab" gives 97, then 97*33+98 = 3299. A blank
     * seed or a hash of 0 uses the current time modulo the same bound.
     */
    private fun resolveLocalNotificationId(seed: String): Int {
        if (seed.isBlank()) {
            return (System.currentTimeMillis() % 2147483000L).toInt()
        }

        var hash = 0L
        for (ch in seed) {
            hash = (hash * 33 + ch.code) % 2147483000L
        }
        return if (hash > 0) hash.toInt() else ((System.currentTimeMillis() % 2147483000L).toInt())
    }

    /**
     * Numbers are truncated, and strings are trimmed and then parsed. " 42 " gives 42, 3.9 gives
     * 3, and "x" or null give defaultValue.
     */
    private fun asInt(value: Any?, defaultValue: Int = 0): Int {
        return when (value) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull() ?: defaultValue
            else -> defaultValue
        }
    }
}

/**
 * Resolved when the file's top-level values are first initialized, so every caller shares the one
 * instance.
 */
val pushService: PushService = PushService.getInstance()
/**
 * The JvmName gives this accessor a distinct JVM method name, getPushServiceCall, instead of the
 * default name.
 */
@JvmName("getPushServiceCall") fun getPushService() = pushService
