/*
 * Drives a map page hosted in a WebView and bridges its messages to Kotlin callbacks. loadMapPage
 * loads the HTML, then onPageFinished marks the page ready, sizes it and injects the bootstrap
 * script. The page's "runtimeReady" message then triggers a one-time init script, followed by any
 * queued events and scripts. Events from addEvent and updateConfig wait in eventQueue, become call
 * scripts in pendingScripts, and run only once the runtime is ready and not disposed. dispose
 * resets every flag and the loaded key, so a later loadMapPage starts from scratch.
 */
package cn.valrorio.common.components

import android.webkit.WebView
import cn.valrorio.common.utils.logger
import kotlin.math.roundToInt
import org.json.JSONObject

internal class TiandiMapRuntime(
    private val mapId: String,
    private val onLoading: () -> Unit,
    private val onReady: () -> Unit,
    private val onLoaded: (TiandiMapConfig) -> Unit,
    private val onStartDrag: (Double, Double) -> Unit,
    private val onEndDrag: (Double, Double) -> Unit,
    private val onZoomEnd: (Double, Double, Int) -> Unit,
    private val onListen: (TiandiMapListenEvent) -> Unit,
) {
    private var webView: WebView? = null
    /**
     * Set by onPageFinished, while runtimeReady is set only by the page's own runtimeReady
     * message, so anything gated on runtimeReady waits for the bootstrap to report in.
     */
    private var webReady = false
    private var runtimeReady = false
    /**
     * Keeps init from being sent twice for the same page load and map key.
     */
    private var hasInitSent = false
    private var destroyed = false
    private var config: TiandiMapConfig? = null
    /**
     * Trimmed key of the loaded page; loadMapPage skips a reload when it matches, and dispose
     * clears it so the same key can load again.
     */
    private var loadedMapKey = ""
    private val pendingScripts = mutableListOf<String>()
    private val eventQueue = mutableListOf<JSONObject>()
    /**
     * CSS-pixel viewport, zero until updateViewportSize gets a valid size.
     */
    private var viewportWidthCss = 0
    private var viewportHeightCss = 0

    fun attachWebView(nextWebView: WebView) {
        webView = nextWebView
    }

    fun updateViewportSize(widthPx: Int, heightPx: Int, density: Float) {
        if (widthPx <= 0 || heightPx <= 0 || density <= 0f) return
        // Converts physical to CSS pixels, e.g. 1080 px at density 2.75 gives 392.7, rounded to
        // 393, and never below 1.
        val nextWidthCss = (widthPx / density).roundToInt().coerceAtLeast(1)
        val nextHeightCss = (heightPx / density).roundToInt().coerceAtLeast(1)
        // Skips rerunning the resize script when the rounded size has not changed.
        if (viewportWidthCss == nextWidthCss && viewportHeightCss == nextHeightCss) return
        viewportWidthCss = nextWidthCss
        viewportHeightCss = nextHeightCss
        applyViewportSize()
    }

    fun loadMapPage(mapKey: String, backgroundColor: Int) {
        val normalizedMapKey = mapKey.trim()
        // A blank key or the key already loaded does nothing, so onLoading fires only for a real
        // load.
        if (normalizedMapKey.isEmpty() || loadedMapKey == normalizedMapKey) return
        onLoading()
        loadedMapKey = normalizedMapKey
        // Reset because the new page has neither finished loading nor booted its runtime yet.
        webReady = false
        runtimeReady = false
        hasInitSent = false
        destroyed = false
        webView?.loadDataWithBaseURL(
            "https://app.example/",
            buildTiandiHtml(normalizedMapKey, backgroundColor),
            "text/html",
            "UTF-8",
            "https://app.example/",
        )
    }

    fun updateConfig(nextConfig: TiandiMapConfig) {
        // A new key forces init to be resent, while with the same key an already initialized map
        // only gets a setCenter event.
        val mapKeyChanged = config?.mapKey != nextConfig.mapKey
        config = nextConfig
        if (mapKeyChanged) {
            hasInitSent = false
        }
        if (nextConfig.mapKey.isBlank()) return
        if (runtimeReady && !hasInitSent) {
            sendInitConfig()
            return
        }
        if (runtimeReady) {
            addEvent(
                "setCenter",
                toJson(
                    TiandiMapCenterOption(
                        lon = nextConfig.lonlat[0],
                        lat = nextConfig.lonlat[1],
                        zoom = nextConfig.zoom,
                    ),
                ),
            )
        }
    }

    fun onPageFinished() {
        webReady = true
        // A finished load means a fresh page, so its runtime must report ready again before init
        // is sent.
        runtimeReady = false
        hasInitSent = false
        destroyed = false
        applyViewportSize()
        // Runs directly because runtimeReady is false here and the pending queue would not flush.
        runDirectScript(TiandiBootstrapScript)
    }

    fun handleWebMessage(payload: String) {
        val host = webView ?: return
        // Handling is posted to the view's thread; payloads arriving while no view is attached are
        // dropped.
        host.post {
            handleWebMessageOnMain(payload)
        }
    }

    fun handleLoadError(message: String) {
        logger.error("[TiandiMap] web resource error", message)
    }

    private fun handleWebMessageOnMain(payload: String) {
        val message = parseBridgeMessage(payload)
        when (message.type) {
            "runtimeReady" -> {
                runtimeReady = true
                // Init is placed at the head of pendingScripts and flushed before queued events
                // are turned into call scripts.
                sendInitConfig()
                flushEventQueue()
                flushScriptQueue()
            }

            "onMapLoad" -> {
                onLoaded(parseMapConfig(message.data))
            }

            "onMapReady" -> {
                onReady()
            }

            "onMapStartDrag" -> {
                // Missing coordinates fall back to the same fixed defaults used by parseMapConfig.
                onStartDrag(
                    message.data.optDouble("lon", 111.668097),
                    message.data.optDouble("lat", 40.825417),
                )
            }

            "onMapEndDrag" -> {
                onEndDrag(
                    message.data.optDouble("lon", 111.668097),
                    message.data.optDouble("lat", 40.825417),
                )
            }

            "onMapZoomEnd" -> {
                onZoomEnd(
                    message.data.optDouble("lon", 111.668097),
                    message.data.optDouble("lat", 40.825417),
                    message.data.optInt("zoom", 16),
                )
            }

            "onMapListen" -> {
                onListen(
                    TiandiMapListenEvent(
                        type = message.data.optString("type"),
                        target = message.data.optJSONObject("target")?.toMap().orEmpty(),
                    ),
                )
            }

            "error" -> {
                // Joins only the non-blank parts, e.g. message "timeout" with an empty detail logs
                // just "timeout".
                val errorMessage = listOf(
                    message.data.optString("message"),
                    message.data.optString("detail"),
                ).filter { it.isNotBlank() }.joinToString(": ")
                logger.error("[TiandiMap] web runtime error", errorMessage)
            }
        }
    }

    private fun applyViewportSize() {
        // Needs both a loaded page and a known size; onPageFinished and updateViewportSize each
        // call it, so whichever comes second applies the size.
        if (!webReady || viewportWidthCss <= 0 || viewportHeightCss <= 0) return
        val width = viewportWidthCss
        val height = viewportHeightCss
        runDirectScript(
            """
            (function () {
              var width = $width;
              var height = $height;
              window.__hmTiandiViewportWidth = width;
              window.__hmTiandiViewportHeight = height;
              if (document.documentElement) {
                document.documentElement.style.width = width + 'px';
                document.documentElement.style.height = height + 'px';
              }
              if (document.body) {
                document.body.style.width = width + 'px';
                document.body.style.height = height + 'px';
              }
              var mapNode = document.getElementById(${JSONObject.quote(mapId)});
              if (mapNode) {
                mapNode.style.width = width + 'px';
                mapNode.style.height = height + 'px';
              }
              if (window.__hmTiandiMap) {
                window.__hmTiandiMap._resize();
              }
            })();
        """.trimIndent(),
        )
    }

    /**
     * Names get an underscore prefix and null data becomes JSON null; queued events stay put until
     * runtimeReady.
     */
    fun addEvent(name: String, data: Any?) {
        eventQueue += JSONObject()
            .put("id", generateTiandiMapId())
            .put("name", "_$name")
            .put("data", data ?: JSONObject.NULL)
        flushEventQueue()
    }

    fun dispose() {
        // Must run before destroyed is set, since runDirectScript refuses afterwards.
        if (runtimeReady) {
            runDirectScript("window.__hmTiandiMap && window.__hmTiandiMap._dispose();")
        }
        destroyed = true
        pendingScripts.clear()
        eventQueue.clear()
        webReady = false
        runtimeReady = false
        hasInitSent = false
        loadedMapKey = ""
        webView?.stopLoading()
        webView = null
    }

    private fun sendInitConfig() {
        if (!runtimeReady || hasInitSent) return
        val currentConfig = config ?: return
        if (currentConfig.mapKey.isBlank()) return
        hasInitSent = true
        // Index 0 puts init ahead of any scripts already waiting.
        pendingScripts.add(0, "window.__hmTiandiMap && window.__hmTiandiMap.init(${toJson(currentConfig)});")
        flushScriptQueue()
    }

    private fun flushEventQueue() {
        if (!runtimeReady) return
        // Drains events in arrival order into call scripts, then runs them all.
        while (eventQueue.isNotEmpty()) {
            val event = eventQueue.removeAt(0)
            pendingScripts += "window.__hmTiandiMap && window.__hmTiandiMap.call($event);"
        }
        flushScriptQueue()
    }

    private fun runDirectScript(script: String) {
        // Runs only while the page is loaded and not disposed; the script is posted to the view
        // attached now and run on it later.
        if (!webReady || destroyed) return
        val host = webView ?: return
        host.post {
            host.evaluateJavascript(script, null)
        }
    }

    private fun flushScriptQueue() {
        if (!runtimeReady || destroyed || pendingScripts.isEmpty()) return
        // Copies and clears first, so the queue is already empty when the scripts are posted.
        val scripts = pendingScripts.toList()
        pendingScripts.clear()
        scripts.forEach(::runDirectScript)
    }

    private fun parseBridgeMessage(payload: String): TiandiBridgeMessage {
        // Blank or malformed payloads get an empty type, which matches no branch and is ignored.
        if (payload.isBlank()) return TiandiBridgeMessage(type = "", data = JSONObject())
        return try {
            val root = JSONObject(payload)
            TiandiBridgeMessage(
                type = root.optString("type"),
                data = root.optJSONObject("data") ?: JSONObject(),
            )
        } catch (_: Exception) {
            TiandiBridgeMessage(type = "", data = JSONObject())
        }
    }

    /**
     * Absent fields fall back to the current config, then to fixed defaults; lonlat never falls
     * back to the current config.
     */
    private fun parseMapConfig(raw: JSONObject): TiandiMapConfig {
        val current = config
        val lonlatArray = raw.optJSONArray("lonlat")
        return TiandiMapConfig(
            mapId = raw.optString("mapId", mapId),
            mapKey = raw.optString("mapKey", current?.mapKey ?: ""),
            lonlat = listOf(
                lonlatArray?.optDouble(0, 111.668097) ?: 111.668097,
                lonlatArray?.optDouble(1, 40.825417) ?: 40.825417,
            ),
            zoom = raw.optInt("zoom", current?.zoom ?: 16),
            copyrightBottom = raw.optInt("copyrightBottom", current?.copyrightBottom ?: 8),
        )
    }
}
