/*
 * Plays short app sounds through one shared Android MediaPlayer for message, push, preview and
 * detection sounds, a second MediaPlayer for clicks, and a SoundPool for low-latency clicks. A
 * process-wide singleton is set up by init, which stores the application context and then calls
 * initialize to subscribe to the "message.playSound" event and preload the click sample. destroy
 * undoes that subscription and frees every player. A shared `playing` flag makes a new MediaPlayer
 * request give up while another one is still being set up. Remote sources are downloaded into the
 * cache directory before playback, and sound codes are cleaned by normalizeSoundCode before use.
 */
package cn.valrorio.common.services

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import cn.valrorio.common.R
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudioService private constructor() {

  companion object {
    @Volatile
    private var instance: AudioService? = null

    /**
     * Uses double-checked locking: the volatile read skips the lock once the instance exists, and
     * the second check inside the lock stops two threads from each creating one.
     */
    fun getInstance(): AudioService {
      return instance ?: synchronized(this) {
        instance ?: AudioService().also { instance = it }
      }
    }
  }

  private val logger = Logger("AudioService")
  /**
   * Because of the SupervisorJob, one failed playback coroutine does not cancel the scope or the
   * other coroutines launched in it.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /**
   * playDefaultMessageSound tries these sources in order: first the bundled raw resource, then the
   * remote file.
   */
  private val messageSoundUris = listOf(
    "android.resource://cn.valrorio.valrorio/${R.raw.didi}",
    "https://download.media-host.example/audio/message.mp3"
  )

  /**
   * playAudioPreview only uses these names. The match is case-sensitive, so "Car" is not in the
   * set and falls back to "electricity".
   */
  private val previewSoundTypes = setOf(
    "electricity",
    "car",
    "ddz",
    "marry",
    "wzry"
  )

  private var appContext: Context? = null
  private var player: MediaPlayer? = null
  private var clickPlayer: MediaPlayer? = null
  private var shortClickSoundPool: SoundPool? = null
  /**
   * This stays 0 until SoundPool.load returns an id, and every short-click path treats a value of
   * 0 or less as "not loaded".
   */
  private var shortClickSoundId = 0
  private var shortClickPreparing = false
  private val shortClickMaxStreams = 32
  private var initialized = false
  @Volatile
  private var playing = false
  private var messageSoundSubscriptionId = ""
  private val soundCodeResId = mapOf(
    "didi" to R.raw.didi,
    "click" to R.raw.click
  )

  /**
   * Runs on the EventUtil caller's thread. It parses the event payload there, then moves playback
   * into the IO scope so the caller is not held up by preparing a MediaPlayer.
   */
  private val messageSoundListener: (Any?) -> Unit = { data ->
    val payload = normalizeMessageSoundPayload(data)
    logger.info("receive sound event type=${payload.type}")
    scope.launch {
      playMessageSound(payload.type)
    }
  }

  fun init(context: Context) {
    appContext = context.applicationContext
    initialize()
  }

  /**
   * When called without init first, appContext stays null. The subscription still works, but raw
   * sounds and the short-click preload return false.
   */
  fun initialize() {
    if (initialized) {
      return
    }
    initialized = true
    // The returned id is kept because EventUtil.off in destroy needs it to remove this exact
    // listener.
    messageSoundSubscriptionId = EventUtil.on("message.playSound", messageSoundListener)
    ensureShortClickPrepared()
    logger.info("initialize success")
  }

  /**
   * Clears `initialized` first, so a later init or initialize call can subscribe again and create
   * new players.
   */
  fun destroy() {
    if (!initialized) {
      return
    }
    initialized = false
    EventUtil.off("message.playSound", messageSoundSubscriptionId)
    messageSoundSubscriptionId = ""
    releaseShortClickSoundPool()
    releaseClickPlayer()
    releasePlayer()
    logger.info("destroy success")
  }

  /**
   * Plays the raw resource named by the type when one exists, and otherwise plays the default
   * sources. For example, "didi.mp3" normalizes to "didi" and maps to R.raw.didi. An unknown or
   * invalid type falls through to playDefaultMessageSound.
   */
  suspend fun playMessageSound(messageType: String) {
    val code = normalizeSoundCode(messageType)
    val resId = resolveRawSoundResId(code)
    if (resId > 0 && playMessageRawSound(code)) {
      logger.info("play message custom raw sound success code=$code")
      return
    }
    playDefaultMessageSound()
  }

  /**
   * Unlike playMessageSound, this has no fallback: if the raw resource is missing or the player is
   * busy, no sound plays.
   */
  suspend fun playPushSound(soundType: String) {
    val code = normalizeSoundCode(soundType)
    if (code.isEmpty()) {
      logger.warn("play push sound skipped because soundType invalid: $soundType")
      return
    }
    if (playMessageRawSound(code)) {
      logger.info("play push raw sound success code=$code")
    }
  }

  private suspend fun playDefaultMessageSound() {
    for (uri in messageSoundUris) {
      logger.info("try play uri=$uri")
      val success = playSound(uri)
      if (success) {
        logger.info("play success uri=$uri")
        return
      }
    }
    logger.warn("all sound uri play failed")
  }

  /**
   * For example, "car.mp3" normalizes to "car", which is in the set and picks the car folder.
   * "bike" is not, so it falls back to "electricity".
   */
  suspend fun playAudioPreview(audioType: String): Boolean {
    if (!userService.user.openAudio) {
      return false
    }
    val normalizedType = normalizeSoundCode(audioType)
    val fileName = if (normalizedType in previewSoundTypes) {
      normalizedType
    } else {
      "electricity"
    }
    val url = "https://download.media-host.example/audio/$fileName/create-car.mp3"
    return playSound(url)
  }

  suspend fun playDetectionTip(): Boolean {
    return playSound("https://download.media-host.example/audio/skeleton/tip.mp3?t=4")
  }

  suspend fun playDetectionClick(): Boolean {
    return playSound("https://download.media-host.example/audio/skeleton/click.mp3?t=4")
  }

  /**
   * Returns true once start() succeeds. It returns false for a blank source, when another setup
   * holds the flag, or when any step throws.
   */
  suspend fun playSound(uri: String): Boolean {
    val source = uri.trim()
    if (source.isEmpty() || !tryStartPlaying()) {
      return false
    }
    return try {
      val mediaPlayer = ensurePlayer() ?: return false
      resetPlayer(mediaPlayer)
      // An http(s) source becomes a cached local file path when the download works, and otherwise
      // stays the URL, which setDataSource(String) accepts directly.
      val playableSource = resolvePlayableSource(source)
      if (playableSource.startsWith("android.resource://")) {
        val context = appContext ?: return false
        mediaPlayer.setDataSource(context, Uri.parse(playableSource))
      } else {
        mediaPlayer.setDataSource(playableSource)
      }
      delay(120)
      mediaPlayer.prepare()
      mediaPlayer.start()
      true
    } catch (error: Exception) {
      logger.warn("playSound failed", error.message)
      false
    } finally {
      // start() returns while the sound is still playing, so the flag only covers the setup steps
      // and is cleared as soon as playback begins.
      playing = false
    }
  }

  /**
   * Checking and setting the flag under the instance lock means that, of two concurrent
   * tryStartPlaying calls, only one can get true.
   */
  private fun tryStartPlaying(): Boolean = synchronized(this) {
    if (playing) {
      false
    } else {
      playing = true
      true
    }
  }

  private suspend fun playMessageRawSound(soundCode: String): Boolean {
    if (playing) {
      return false
    }
    val resId = resolveRawSoundResId(soundCode)
    if (resId <= 0) {
      return false
    }
    val context = appContext ?: return false
    if (!tryStartPlaying()) {
      return false
    }
    return try {
      val mediaPlayer = ensurePlayer() ?: return false
      resetPlayer(mediaPlayer)
      // The descriptor is closed after setDataSource has read its offset and length, because `use`
      // ends there.
      context.resources.openRawResourceFd(resId).use { descriptor ->
        mediaPlayer.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
      }
      delay(30)
      mediaPlayer.prepare()
      mediaPlayer.start()
      true
    } catch (error: Exception) {
      logger.warn("playMessageRawSound failed code=$soundCode", error.message)
      false
    } finally {
      playing = false
    }
  }

  /**
   * Looks up the fixed map first, then falls back to a raw resource with the same name in the app
   * package. getIdentifier returns 0 when there is none, so callers treat 0 or less as missing.
   */
  private fun resolveRawSoundResId(soundCode: String): Int {
    val code = normalizeSoundCode(soundCode)
    if (code.isEmpty()) {
      return 0
    }
    val fixed = soundCodeResId[code]
    if (fixed != null) {
      return fixed
    }
    val context = appContext ?: return 0
    return context.resources.getIdentifier(code, "raw", context.packageName)
  }

  /**
   * Uses its own clickPlayer, so a click does not reset a message sound that is already playing.
   * It still shares the `playing` flag with the other MediaPlayer paths.
   */
  suspend fun playClick(): Boolean {
    if (playing) {
      return false
    }
    val context = appContext ?: return false
    playing = true
    return try {
      val mediaPlayer = ensureClickPlayer() ?: return false
      resetPlayer(mediaPlayer)
      context.resources.openRawResourceFd(R.raw.click).use { descriptor ->
        mediaPlayer.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
      }
      delay(30)
      mediaPlayer.prepare()
      mediaPlayer.start()
      true
    } catch (error: Exception) {
      logger.warn("playClick failed", error.message)
      false
    } finally {
      playing = false
    }
  }

  /**
   * Does not suspend. On a cold start it loads the sample on the caller's thread and skips this
   * one click instead of trying again.
   */
  fun playShortClickFast() {
    if (playShortClickImmediate()) {
      return
    }
    ensureShortClickPrepared()
  }

  /**
   * Tries again once after preparing on IO. SoundPool.load finishes decoding in the background, so
   * this second play can still return 0 and make the result false.
   */
  suspend fun playShortClick(): Boolean {
    if (playShortClickImmediate()) {
      return true
    }
    return withContext(Dispatchers.IO) {
      ensureShortClickPrepared()
      playShortClickImmediate()
    }
  }

  /**
   * Stops and resets both MediaPlayers but leaves the SoundPool alone, so short clicks already
   * playing are not cut off.
   */
  suspend fun stopSound() {
    playing = false
    resetPlayer(player)
    resetPlayer(clickPlayer)
  }

  // Position and length of the sound playing, in seconds (0 when the player has none).
  fun getCurrent(): Double = runCatching { (player?.currentPosition ?: 0) / 1000.0 }.getOrDefault(0.0)

  fun duration(): Double = runCatching { (player?.duration ?: 0) / 1000.0 }.getOrDefault(0.0)

  /**
   * Creates the player lazily and keeps it for later calls. It returns null when the constructor
   * throws, so callers give up and return false.
   */
  private fun ensurePlayer(): MediaPlayer? {
    player?.let { return it }
    return try {
      MediaPlayer().also {
        player = it
      }
    } catch (error: Exception) {
      logger.warn("create media player failed", error.message)
      null
    }
  }

  private fun ensureClickPlayer(): MediaPlayer? {
    clickPlayer?.let { return it }
    return try {
      MediaPlayer().also {
        clickPlayer = it
      }
    } catch (error: Exception) {
      logger.warn("create click media player failed", error.message)
      null
    }
  }

  /**
   * stop() throws IllegalStateException in states such as Idle, so each step is guarded on its
   * own. reset() still returns the player to Idle, where setDataSource can be called.
   */
  private fun resetPlayer(mediaPlayer: MediaPlayer?) {
    if (mediaPlayer == null) {
      return
    }
    try {
      mediaPlayer.stop()
    } catch (_: Exception) {
    }
    try {
      mediaPlayer.reset()
    } catch (_: Exception) {
    }
  }

  private fun releasePlayer() {
    try {
      player?.release()
    } catch (_: Exception) {
    }
    player = null
  }

  private fun releaseClickPlayer() {
    try {
      clickPlayer?.release()
    } catch (_: Exception) {
    }
    clickPlayer = null
  }

  /**
   * SoundPool.play returns 0 when it fails, for example while the sample is still loading, so a
   * non-zero stream id means success. The arguments give both sides full volume, priority 1, no
   * loop and normal speed.
   */
  private fun playShortClickImmediate(): Boolean {
    val soundPool = shortClickSoundPool ?: return false
    val soundId = shortClickSoundId
    if (soundId <= 0) {
      return false
    }
    return try {
      soundPool.play(soundId, 1f, 1f, 1, 0, 1f) != 0
    } catch (error: Exception) {
      logger.warn("play short click immediate failed", error.message)
      false
    }
  }

  /**
   * The preparing flag blocks a second prepare from starting during one already running and makes
   * it return false.
   */
  private fun ensureShortClickPrepared(): Boolean {
    if (shortClickSoundPool != null && shortClickSoundId > 0) {
      return true
    }
    if (shortClickPreparing) {
      return false
    }
    shortClickPreparing = true
    try {
      return prepareShortClickResource()
    } finally {
      shortClickPreparing = false
    }
  }

  /**
   * The pool is created before the sound id is checked, so a pool that already holds a loaded id
   * returns true without loading again.
   */
  private fun prepareShortClickResource(): Boolean {
    val context = appContext ?: return false
    val pool = ensureShortClickSoundPool() ?: return false
    if (shortClickSoundId > 0) {
      return true
    }
    return try {
      context.resources.openRawResourceFd(R.raw.click).use { descriptor ->
        shortClickSoundId = pool.load(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length, 1)
      }
      shortClickSoundId > 0
    } catch (error: Exception) {
      logger.warn("load short click sound failed", error.message)
      shortClickSoundId = 0
      false
    }
  }

  private fun ensureShortClickSoundPool(): SoundPool? {
    shortClickSoundPool?.let { return it }
    return try {
      val audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      // Up to 32 streams lets quick taps overlap instead of cutting each other off.
      SoundPool.Builder()
        .setMaxStreams(shortClickMaxStreams)
        .setAudioAttributes(audioAttributes)
        .build()
        .also { shortClickSoundPool = it }
    } catch (error: Exception) {
      logger.warn("create short click sound pool failed", error.message)
      null
    }
  }

  /**
   * Clears the fields before releasing, so even if unload or release throws, later calls build a
   * fresh pool and load the sample again.
   */
  private fun releaseShortClickSoundPool() {
    shortClickPreparing = false
    val pool = shortClickSoundPool
    val soundId = shortClickSoundId
    shortClickSoundPool = null
    shortClickSoundId = 0
    if (pool == null) {
      return
    }
    if (soundId > 0) {
      try {
        pool.unload(soundId)
      } catch (_: Exception) {
      }
    }
    try {
      pool.release()
    } catch (_: Exception) {
    }
  }

  private suspend fun resolvePlayableSource(source: String): String {
    if (source.startsWith("http://") || source.startsWith("https://")) {
      return downloadToAudioCache(source)
    }
    return source
  }

  // Caches remote audio in the cache dir under a hash-based name; falls back to the original source on failure.
  private suspend fun downloadToAudioCache(source: String): String = withContext(Dispatchers.IO) {
    val context = appContext ?: return@withContext source
    // toUInt keeps the name free of a minus sign; for example, a hash of -1 becomes
    // "audio_4294967295.mp3". Query strings change the hash, so "tip.mp3?t=4" gets its own cache
    // file.
    val fileName = "audio_${source.hashCode().toUInt()}.mp3"
    val file = File(context.cacheDir, fileName)
    // Any non-empty file is reused without checking the server again. A failed download deletes
    // the partial file, so the next call tries again.
    if (file.exists() && file.length() > 0) {
      return@withContext file.absolutePath
    }
    var connection: HttpURLConnection? = null
    try {
      connection = (URL(source).openConnection() as HttpURLConnection).apply {
        // Both values are in milliseconds: 8000 for connecting and 12000 for reading.
        connectTimeout = 8000
        readTimeout = 12000
      }
      connection.inputStream.use { input ->
        FileOutputStream(file).use { output ->
          input.copyTo(output)
        }
      }
      file.absolutePath
    } catch (error: Exception) {
      logger.warn("download audio failed", error.message)
      file.delete()
      source
    } finally {
      connection?.disconnect()
    }
  }

  /**
   * Anything that is not a map gives token 0 and an empty type. playMessageSound then normalizes
   * that empty type to "" and goes straight to the default sounds.
   */
  private fun normalizeMessageSoundPayload(data: Any?): AudioMessageSoundPayload {
    val source = data as? Map<*, *>
    return AudioMessageSoundPayload(
      token = toLong(source?.get("token")),
      type = toText(source?.get("type")).trim()
    )
  }

  /**
   * Only strings, numbers and booleans become text; for example, true becomes "true", and a list
   * or map becomes "".
   */
  private fun toText(value: Any?): String {
    return when (value) {
      null -> ""
      is String -> value
      is Number -> value.toString()
      is Boolean -> value.toString()
      else -> ""
    }
  }

  /**
   * For example, 3.9 becomes 3, "12" becomes 12, and "abc" or null becomes 0.
   */
  private fun toLong(value: Any?): Long {
    return when (value) {
      is Number -> value.toLong()
      is String -> value.toLongOrNull() ?: 0L
      else -> 0L
    }
  }

  /**
   * Trims the text, drops a ".mp3" suffix whatever its case, and allows only ASCII letters,
   * digits, "_" and "-". For example, " Ding.MP3 " becomes "Ding", while "a b" or ".mp3" gives "".
   */
  private fun normalizeSoundCode(text: String): String {
    var value = text.trim()
    if (value.isEmpty()) {
      return ""
    }
    if (value.lowercase(Locale.US).endsWith(".mp3")) {
      value = value.dropLast(4)
    }
    if (value.isEmpty()) {
      return ""
    }
    val valid = value.all { ch ->
      ch in '0'..'9' || ch in 'A'..'Z' || ch in 'a'..'z' || ch == '_' || ch == '-'
    }
    return if (valid) value else ""
  }
}
