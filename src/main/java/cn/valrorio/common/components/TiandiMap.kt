/*
 * Embeds an interactive web map in Compose: a WebView loads a generated HTML page that pulls in
 * the map API script for the given key, and the bootstrap script string defines a command object
 * on the page's window that drives the map. Controller calls become a named event plus a JSON
 * payload handed to a TiandiMapRuntime. Messages posted back through the JavaScript bridge reach
 * runtime.handleWebMessage, and the runtime fans them out to the loading flag and the caller's
 * drag, zoom, load and listen callbacks. The map id and runtime are remembered once per
 * composition, so the same page and map survive recomposition while callbacks are read through
 * updated state. A spinner, center pin and locate button are drawn in Compose on top of the
 * WebView, which is faded in once the runtime reports it is ready.
 */
package cn.valrorio.common.components

import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.DrawableRes
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.common.R
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Fallback coordinates used whenever a longitude or latitude is missing or not finite. The
 * bootstrap script repeats the same literals as its own fallbacks, so a change here must be
 * mirrored there.
 */
private const val DefaultLat = 40.825417

private const val DefaultLon = 111.668097

/**
 * Also replaces any zoom of zero or below, through normalizeTiandiZoom, and matches the script's
 * own fallback zoom.
 */
private const val DefaultZoom = 16

/**
 * buildTiandiHtml appends the trimmed, URL-encoded key directly after this string, so it must keep
 * ending with the key parameter.
 */
private const val TiandiApiUrl = "https://api.tianditu.gov.cn/api?v=4.0&tk="

/**
 * Only its scheme and host are read, by isTiandiPageOrigin, to decide which page origin is granted
 * geolocation.
 */
private const val TiandiBaseUrl = "https://mapsite.example/"

/**
 * lonlat is ordered longitude first, then latitude; missing or non-finite entries and zoom values
 * of zero or below are replaced by the defaults before reaching the page. navHeight is added to
 * pixel values, so it is expected in pixels, and a negative value counts as zero. Every callback
 * parameter may change between compositions without rebuilding the runtime.
 */
@Composable
fun TiandiMap(
    controller: TiandiMapController = remember { TiandiMapController() },
    mapKey: String = "",
    lonlat: List<Double> = listOf(DefaultLon, DefaultLat),
    zoom: Int = DefaultZoom,
    showCenterIcon: Boolean = false,
    @DrawableRes centerIcon: Int? = null,
    showLocationIcon: Boolean = false,
    navHeight: Int = 0,
    modifier: Modifier = Modifier,
    onLocation: () -> Unit = {},
    onLoaded: (TiandiMapConfig) -> Unit = {},
    onStartDrag: (Double, Double) -> Unit = { _, _ -> },
    onEndDrag: (Double, Double) -> Unit = { _, _ -> },
    onZoomEnd: (Double, Double, Int) -> Unit = { _, _, _ -> },
    onListen: (TiandiMapListenEvent) -> Unit = {}
) {
    // The runtime below is built only once, so it reads each callback through these holders;
    // without them it would keep calling the lambdas from the first composition.
    val onLocationState = rememberUpdatedState(onLocation)
    val onLoadedState = rememberUpdatedState(onLoaded)
    val onStartDragState = rememberUpdatedState(onStartDrag)
    val onEndDragState = rememberUpdatedState(onEndDrag)
    val onZoomEndState = rememberUpdatedState(onZoomEnd)
    val onListenState = rememberUpdatedState(onListen)
    val density = LocalDensity.current
    // Bottom lift of the locate button in pixels: keyboard safe area plus navHeight plus 40dp. For
    // example, at density 3 with a zero safe area and navHeight 0 it is 0 + 0 + 120 = 120 px.
    val bottomOffset = with(density) {
        customKeyboardSafeAreaBottom().toPx().roundToInt() + navHeight.coerceAtLeast(0) + 40.dp.toPx().roundToInt()
    }
    // Converts bottomOffset back to dp, subtracts 20 and keeps at least 8. With bottomOffset 120
    // px at density 3 this gives 40 - 20 = 20. Without the locate button it is fixed at 8, which
    // is also the script's own fallback for a missing or negative value.
    val copyrightBottom = if (showLocationIcon) ((bottomOffset / density.density).roundToInt() - 20).coerceAtLeast(8) else 8
    // Generated once and used both as the id of the page's map container and in every config sent
    // to the page.
    val mapId = remember { generateTiandiMapId() }
    val backgroundColor = colorResource(R.color.color_F0F0F0)
    // Starts true and is driven only by the runtime's onLoading and onReady callbacks; it controls
    // the spinner, the overlays and the fade target below.
    var isLoading by remember { mutableStateOf(true) }
    // The map fades between fully hidden and fully shown over 180 ms. The WebView stays composed
    // while hidden, so loading continues underneath the spinner.
    val contentAlpha by animateFloatAsState(
        targetValue = if (isLoading) 0f else 1f,
        animationSpec = tween(durationMillis = 180),
        label = "TiandiMapAlpha"
    )
    // Remembered without keys, so one runtime lives for as long as this composable does. Its
    // callbacks either flip isLoading or forward to the current caller lambdas through the state
    // holders above.
    val runtime = remember {
        TiandiMapRuntime(
            mapId = mapId,
            onLoading = { isLoading = true },
            onReady = { isLoading = false },
            onLoaded = { onLoadedState.value(it) },
            onStartDrag = { lon, lat -> onStartDragState.value(lon, lat) },
            onEndDrag = { lon, lat -> onEndDragState.value(lon, lat) },
            onZoomEnd = { lon, lat, zoomValue -> onZoomEndState.value(lon, lat, zoomValue) },
            onListen = { onListenState.value(it) }
        )
    }
    // The controller fields are reassigned on every composition, but each lambda is remembered on
    // the runtime, so its identity stays stable. On the page, _setOption applies type first, then
    // the center (carrying the option's zoom) or, when there is no center, the zoom alone, and
    // then markers and overs.
    controller.setOption = remember(runtime) { { option: TiandiMapSetOption -> runtime.addEvent("setOption", option.toJson()) } }
    // A null zoom is left out of the JSON, and the script's _setCenter then keeps the map's
    // current zoom. A missing or non-finite lon or lat falls back to the default coordinates
    // there.
    controller.setCenter = remember(runtime) { { lon: Double, lat: Double, zoomValue: Int? -> runtime.addEvent("setCenter", TiandiMapCenterOption(lon, lat, zoomValue).toJson()) } }
    // In the script, a type of 1 selects the satellite layer and any other value selects the
    // normal layer. Each is skipped if the API does not define that constant.
    controller.setType = remember(runtime) { { type: Int -> runtime.addEvent("setType", JSONObject().put("type", type)) } }
    // On the page, _setMarkers first removes every marker from the previous call and then adds the
    // new list, so passing an empty list clears all markers.
    controller.setMarkers = remember(runtime) { { markers: List<TiandiMapMarkerOption> -> runtime.addEvent("setMarkers", JSONArray().apply { markers.forEach { put(it.toJson()) } }) } }
    // Appends overlays without removing any. Each entry is routed by its type field, an unknown
    // type posts an error and is skipped, and each created overlay is kept under a fresh random
    // key so it can be cleared later.
    controller.addOvers = remember(runtime) { { overs: List<TiandiMapOverOption> -> runtime.addEvent("addOvers", JSONArray().apply { overs.forEach { put(it.toJson()) } }) } }
    // On the page, every existing overlay whose type matches a type in the new list is cleared
    // before the list is added. An entry with an empty type passes an empty string, which
    // _clearOvers treats as clearing every overlay.
    controller.setOvers = remember(runtime) { { overs: List<TiandiMapOverOption> -> runtime.addEvent("setOvers", JSONArray().apply { overs.forEach { put(it.toJson()) } }) } }
    // Removes every stored overlay whose options hold prop strictly equal (===) to value after the
    // JSON round trip, so a numeric 1 does not match the string "1". An empty prop does nothing.
    controller.removeOvers = remember(runtime) { { prop: String, value: Any -> runtime.addEvent("removeOvers", JSONObject().put("prop", prop).put("value", value)) } }
    // The payload is a bare string, not a JSON object. An empty string clears every stored
    // overlay, and any other value clears only the overlays of that type.
    controller.clearOvers = remember(runtime) { { type: String -> runtime.addEvent("clearOvers", type) } }
    // A non-finite zoom is replaced by 16 in the script's _setZoom.
    controller.setZoom = remember(runtime) { { zoomValue: Int -> runtime.addEvent("setZoom", JSONObject().put("zoom", zoomValue)) } }
    // Only the keys present in the JSON are toggled, and null fields are never written, so they
    // leave that interaction unchanged.
    controller.setEnable = remember(runtime) { { option: TiandiMapEnableOption -> runtime.addEvent("setEnable", option.toJson()) } }
    controller.resize = remember(runtime) { { runtime.addEvent("resize", null) } }
    controller.dispose = remember(runtime) { { runtime.dispose() } }
    // Reruns when any key changes and pushes a freshly normalized config. lonlat is compared by
    // value, so the default listOf, rebuilt on each composition, does not restart the effect.
    LaunchedEffect(mapKey, lonlat, zoom, copyrightBottom) {
        runtime.updateConfig(
            TiandiMapConfig(
                mapId = mapId,
                mapKey = mapKey,
                lonlat = lonlat.normalizeTiandiLonLat(),
                zoom = zoom.normalizeTiandiZoom(),
                copyrightBottom = copyrightBottom
            )
        )
    }
    // Keyed on Unit, so it is set up once and its cleanup, built by TiandiMapDisposableEffect from
    // the runtime and controller, runs only when this composable leaves the composition.
    DisposableEffect(Unit) { TiandiMapDisposableEffect(runtime, controller) }

    // Every size change is passed to the runtime in raw pixels together with the density, so the
    // runtime can work in either unit.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { size ->
                runtime.updateViewportSize(size.width, size.height, density.density)
            }
            .background(backgroundColor),
        contentAlignment = Alignment.Center
    ) {
        // factory runs once per view, attaching the WebView to the runtime before it is configured
        // and before the first page load. update runs after factory and again on later
        // recompositions, so attachWebView and loadMapPage must tolerate being called repeatedly
        // with an unchanged key and color.
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    runtime.attachWebView(this)
                    // Configuration must come before the page load, because a JavaScript interface
                    // added to a WebView becomes visible to pages only on the next load.
                    configureTiandiWebView(
                        backgroundColor = backgroundColor.toArgb(),
                        bridge = TiandiMapBridge(runtime::handleWebMessage),
                        onPageFinished = runtime::onPageFinished,
                        onLoadError = runtime::handleLoadError
                    )
                    runtime.loadMapPage(mapKey, backgroundColor.toArgb())
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds()
                .alpha(contentAlpha),
            update = { webView ->
                runtime.attachWebView(webView)
                runtime.loadMapPage(mapKey, backgroundColor.toArgb())
            }
        )
        // Shown only while loading. The map itself sits beneath it at alpha 0 rather than being
        // removed.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = Color(0xFFC40000),
                strokeWidth = 2.5.dp
            )
        }
        // Shown only once the map is ready, using the caller's drawable when one is given, and
        // lifted 8dp above the exact center.
        if (!isLoading && showCenterIcon) {
            Image(
                painter = painterResource(id = centerIcon ?: R.drawable.ly_map_center),
                contentDescription = null,
                modifier = Modifier
                    .size(32.dp)
                    .offset(y = (-8).dp)
            )
        }
        if (!isLoading && showLocationIcon) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset {
                        // The offset lambda runs in the layout phase, so bottomOffset is used
                        // directly as pixels without another density conversion.
                        IntOffset(
                            x = -20.dp.roundToPx(),
                            y = -bottomOffset
                        )
                    }
                    .width(36.dp)
                    .height(36.dp)
                    .shadow(4.dp, RoundedCornerShape(6.dp))
                    .background(Color.White, RoundedCornerShape(6.dp))
                    .clickable { onLocationState.value() },
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ly_map_location),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp)
                )
            }
        }
    }
}

internal const val TiandiBootstrapScript = """(function () {
  function post(type, data) {
    try {
      if (window.hmTiandiBridge && typeof window.hmTiandiBridge.postMessage === 'function') {
        window.hmTiandiBridge.postMessage(JSON.stringify({ type: type, data: data || {} }));
      }
    } catch (e) {}
  }

  if (window.__hmTiandiMapBootstrapped) {
    post('runtimeReady', {});
    return;
  }
  window.__hmTiandiMapBootstrapped = true;

  var state = {
    config: {},
    map: null,
    markerList: [],
    overs: {},
    eventMap: {},
    mapReadyPosted: false,
    mapReadyTimer: null,
    dragCheckTimer: null,
    copyrightTimer: null
  };

  function ensureRootStyle() {
    if (document && document.head) {
      if (!document.querySelector('meta[name="viewport"]')) {
        var meta = document.createElement('meta');
        meta.name = 'viewport';
        meta.content = 'width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=0';
        document.head.appendChild(meta);
      }
    }
    var viewportWidth = Number(window.__hmTiandiViewportWidth) || window.innerWidth || 0;
    var viewportHeight = Number(window.__hmTiandiViewportHeight) || window.innerHeight || 0;
    if (document && document.documentElement) {
      document.documentElement.style.width = viewportWidth > 0 ? viewportWidth + 'px' : '100vw';
      document.documentElement.style.height = viewportHeight > 0 ? viewportHeight + 'px' : '100vh';
      document.documentElement.style.margin = '0';
      document.documentElement.style.padding = '0';
      document.documentElement.style.overflow = 'hidden';
    }
    if (document && document.body) {
      document.body.style.width = viewportWidth > 0 ? viewportWidth + 'px' : '100vw';
      document.body.style.height = viewportHeight > 0 ? viewportHeight + 'px' : '100vh';
      document.body.style.margin = '0';
      document.body.style.padding = '0';
      document.body.style.overflow = 'hidden';
      document.body.style.background = window.__hmTiandiBackground || '#f0f0f0';
    }
  }

  function ensureContainer(mapId) {
    if (!document || !document.body || !mapId) {
      return null;
    }
    var node = document.getElementById(mapId);
    if (!node) {
      node = document.createElement('div');
      node.id = mapId;
      document.body.appendChild(node);
    }
    node.style.position = 'absolute';
    node.style.left = '0';
    node.style.top = '0';
    node.style.right = '0';
    node.style.bottom = '0';
    var viewportWidth = Number(window.__hmTiandiViewportWidth) || window.innerWidth || 0;
    var viewportHeight = Number(window.__hmTiandiViewportHeight) || window.innerHeight || 0;
    node.style.width = viewportWidth > 0 ? viewportWidth + 'px' : '100vw';
    node.style.height = viewportHeight > 0 ? viewportHeight + 'px' : '100vh';
    return node;
  }

  function toNumber(value, fallback) {
    var num = Number(value);
    if (Number.isFinite(num)) {
      return num;
    }
    return fallback;
  }

  function generateKey() {
    var result = '';
    var chars = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789';
    for (var i = 0; i < 30; i++) {
      result += chars.charAt(Math.floor(Math.random() * chars.length));
    }
    return String(Date.now()) + result;
  }

  function ensureScript(mapKey, done) {
    if (!mapKey) {
      post('error', { message: 'map_key_missing' });
      return;
    }
    if (window.T && typeof window.T.Map === 'function') {
      done();
      return;
    }
    post('error', { message: 'tiandi_api_not_ready' });
  }

  function mapCenter() {
    if (!state.map || typeof state.map.getCenter !== 'function') {
      return { lon: 0, lat: 0 };
    }
    var center = state.map.getCenter();
    if (!center) {
      return { lon: 0, lat: 0 };
    }
    return {
      lon: toNumber(center.getLng && center.getLng(), 0),
      lat: toNumber(center.getLat && center.getLat(), 0)
    };
  }

  function unbindEvents() {
    if (state.dragCheckTimer !== null) {
      clearInterval(state.dragCheckTimer);
      state.dragCheckTimer = null;
    }
    if (state.copyrightTimer !== null) {
      clearInterval(state.copyrightTimer);
      state.copyrightTimer = null;
    }
    if (!state.map) {
      state.eventMap = {};
      return;
    }
    var keys = Object.keys(state.eventMap || {});
    for (var i = 0; i < keys.length; i++) {
      var key = keys[i];
      var handler = state.eventMap[key];
      if (handler) {
        try {
          state.map.removeEventListener(key, handler);
        } catch (e) {}
      }
    }
    state.eventMap = {};
  }

  function bindEvents() {
    if (!state.map || typeof state.map.addEventListener !== 'function') {
      return;
    }

    unbindEvents();

    state.eventMap.dragstart = function () {
      post('onMapStartDrag', mapCenter());
    };
    state.map.addEventListener('dragstart', state.eventMap.dragstart);

    state.eventMap.moveend = function () {
      if (state.dragCheckTimer !== null) {
        clearInterval(state.dragCheckTimer);
        state.dragCheckTimer = null;
      }
      var lastCenter = mapCenter();
      state.dragCheckTimer = setInterval(function () {
        var currentCenter = mapCenter();
        if (currentCenter.lon === lastCenter.lon && currentCenter.lat === lastCenter.lat) {
          clearInterval(state.dragCheckTimer);
          state.dragCheckTimer = null;
          post('onMapEndDrag', currentCenter);
        } else {
          lastCenter = currentCenter;
        }
      }, 100);
    };
    state.map.addEventListener('moveend', state.eventMap.moveend);

    state.eventMap.zoomend = function () {
      var center = mapCenter();
      var zoom = 0;
      try {
        zoom = toNumber(state.map.getZoom(), 0);
      } catch (e) {}
      post('onMapZoomEnd', {
        lon: center.lon,
        lat: center.lat,
        zoom: zoom
      });
    };
    state.map.addEventListener('zoomend', state.eventMap.zoomend);
  }

  function resolveCopyrightBottom() {
    var value = toNumber(state.config && state.config.copyrightBottom, 8);
    if (!Number.isFinite(value) || value < 0) {
      return 8;
    }
    return value;
  }

  function moveCopyrightNode() {
    if (!document) {
      return false;
    }
    var nodes = document.getElementsByClassName('tdt-control-copyright');
    if (!nodes || nodes.length <= 0) {
      return false;
    }
    var hit = false;
    var bottom = resolveCopyrightBottom();
    for (var i = 0; i < nodes.length; i++) {
      var node = nodes[i];
      if (!node) {
        continue;
      }
      var text = '';
      try {
        text = (node.textContent || '').replace(/\s+/g, '');
      } catch (e) {}
      if (text.indexOf('GS(') === -1 && text.indexOf('天地图') === -1) {
        continue;
      }
      hit = true;
      var host = node;
      var parent = node.parentElement;
      if (parent && parent.className && String(parent.className).indexOf('tdt-control-copyright') !== -1) {
        host = parent;
      }
      host.style.position = 'absolute';
      host.style.left = 'auto';
      host.style.right = '20px';
      host.style.bottom = bottom + 'px';
      host.style.zIndex = '402';
      host.style.pointerEvents = 'none';
      host.style.background = 'transparent';
      node.style.whiteSpace = 'nowrap';
      node.style.pointerEvents = 'none';
      node.style.background = 'transparent';
    }
    return hit;
  }

  function scheduleMoveCopyright() {
    if (state.copyrightTimer !== null) {
      clearInterval(state.copyrightTimer);
      state.copyrightTimer = null;
    }
    var count = 0;
    state.copyrightTimer = setInterval(function () {
      count += 1;
      moveCopyrightNode();
      if (count >= 20) {
        clearInterval(state.copyrightTimer);
        state.copyrightTimer = null;
      }
    }, 150);
  }

  function watchMapReady() {
    if (state.mapReadyPosted || state.mapReadyTimer !== null) {
      return;
    }
    var attempts = 0;
    state.mapReadyTimer = setInterval(function () {
      attempts += 1;
      var tiles = document.querySelectorAll('.tdt-tile-pane img');
      for (var i = 0; i < tiles.length; i++) {
        if (tiles[i].complete && tiles[i].naturalWidth > 0) {
          state.mapReadyPosted = true;
          clearInterval(state.mapReadyTimer);
          state.mapReadyTimer = null;
          post('onMapReady', {});
          return;
        }
      }
      if (attempts >= 100) {
        clearInterval(state.mapReadyTimer);
        state.mapReadyTimer = null;
      }
    }, 50);
  }

  function createMap() {
    try {
      if (!state.config || !state.config.mapId) {
        return;
      }
      ensureRootStyle();
      ensureContainer(state.config.mapId);
      if (state.map) {
        runtime._setCenter({
          lon: state.config.lonlat && state.config.lonlat[0],
          lat: state.config.lonlat && state.config.lonlat[1],
          zoom: state.config.zoom
        });
        scheduleMoveCopyright();
        return;
      }

      state.map = new T.Map(state.config.mapId);
      state.map.addEventListener('load', function () {
        scheduleMoveCopyright();
        watchMapReady();
        post('onMapLoad', state.config);
      });

      setTimeout(function () {
        if (!state.map) {
          return;
        }
        state.map.checkResize();
        var lon = toNumber(state.config.lonlat && state.config.lonlat[0], 111.668097);
        var lat = toNumber(state.config.lonlat && state.config.lonlat[1], 40.825417);
        var zoom = toNumber(state.config.zoom, 16);
        state.map.centerAndZoom(new T.LngLat(lon, lat), zoom);
        watchMapReady();
        scheduleMoveCopyright();
      }, 100);

      bindEvents();
    } catch (e) {
      post('error', {
        message: 'create_map_failed',
        detail: e && e.message ? String(e.message) : ''
      });
    }
  }

  function createOver(over) {
    if (!state.map || !over) {
      return;
    }
    try {
      state.map.addOverLay(over);
      state.overs[generateKey()] = over;
      if (over.options && over.options.click && typeof over.addEventListener === 'function') {
        over.addEventListener('click', function () {
          runtime._setEvent('click', over.options);
        });
      }
    } catch (e) {
      post('error', { message: 'create_over_failed' });
    }
  }

  var runtime = {
    init: function (config) {
      if (!config || !config.mapId) {
        return;
      }
      state.config = config;
      ensureRootStyle();
      ensureContainer(config.mapId);
      ensureScript(config.mapKey, function () {
        createMap();
      });
    },

    call: function (option) {
      if (!option || !option.name) {
        return;
      }
      var fn = runtime[option.name];
      if (typeof fn === 'function') {
        fn(option.data);
      }
    },

    _resize: function () {
      try {
        if (state.map && typeof state.map.checkResize === 'function') {
          state.map.checkResize();
          moveCopyrightNode();
        }
      } catch (e) {
        post('error', { message: 'resize_failed' });
      }
    },

    _setOption: function (data) {
      if (!data) {
        return;
      }
      if (data.type !== undefined) {
        runtime._setType(data);
      }
      if (data.center) {
        var centerData = {
          lon: data.center.lon,
          lat: data.center.lat,
          zoom: data.zoom
        };
        runtime._setCenter(centerData);
      } else if (data.zoom !== undefined) {
        runtime._setZoom({ zoom: data.zoom });
      }
      if (Array.isArray(data.markers)) {
        runtime._setMarkers({ markers: data.markers });
      }
      if (Array.isArray(data.overs)) {
        runtime._setOvers(data.overs);
      }
    },

    _setCenter: function (data) {
      try {
        if (!state.map) {
          return;
        }
        runtime._resize();
        var lon = toNumber(data && data.lon, 111.668097);
        var lat = toNumber(data && data.lat, 40.825417);
        var zoom = data && data.zoom !== undefined ? toNumber(data.zoom, state.map.getZoom()) : state.map.getZoom();
        state.map.panTo(new T.LngLat(lon, lat), zoom);
      } catch (e) {
        post('error', { message: 'set_center_failed' });
      }
    },

    _setType: function (data) {
      try {
        if (!state.map) {
          return;
        }
        if (data && Number(data.type) === 1) {
          if (typeof TMAP_SATELLITE_MAP !== 'undefined') {
            state.map.setMapType(TMAP_SATELLITE_MAP);
          }
        } else {
          if (typeof TMAP_NORMAL_MAP !== 'undefined') {
            state.map.setMapType(TMAP_NORMAL_MAP);
          }
        }
      } catch (e) {
        post('error', { message: 'set_type_failed' });
      }
    },

    _setZoom: function (data) {
      try {
        if (!state.map || !data) {
          return;
        }
        state.map.setZoom(toNumber(data.zoom, 16));
      } catch (e) {
        post('error', { message: 'set_zoom_failed' });
      }
    },

    _setMarkers: function (data) {
      try {
        if (!state.map) {
          return;
        }
        if (!Array.isArray(state.markerList)) {
          state.markerList = [];
        }
        for (var i = 0; i < state.markerList.length; i++) {
          state.map.removeOverLay(state.markerList[i]);
        }
        state.markerList = [];

        var markers = Array.isArray(data && data.markers) ? data.markers : [];
        for (var j = 0; j < markers.length; j++) {
          var item = markers[j] || {};
          var option = {};
          if (item.icon) {
            option.icon = new T.Icon({
              iconUrl: item.icon,
              iconSize: new T.Point(toNumber(item.width, 24), toNumber(item.height, 24)),
              iconAnchor: new T.Point(
                item.offsetX !== undefined ? toNumber(item.offsetX, 0) : toNumber(item.width, 24) / 2,
                item.offsetY !== undefined ? toNumber(item.offsetY, 0) : toNumber(item.height, 24)
              )
            });
          }
          var marker = new T.Marker(
            new T.LngLat(toNumber(item.lon, 111.668097), toNumber(item.lat, 40.825417)),
            option
          );
          if (item.click && typeof marker.addEventListener === 'function') {
            marker.addEventListener('click', (function (target) {
              return function () {
                runtime._setEvent('click', target);
              };
            })(item));
          }
          state.markerList.push(marker);
          state.map.addOverLay(marker);
        }
      } catch (e) {
        post('error', { message: 'set_markers_failed' });
      }
    },

    _setEnable: function (data) {
      if (!state.map || !data) {
        return;
      }
      try {
        if (Object.prototype.hasOwnProperty.call(data, 'drag')) {
          data.drag ? state.map.enableDrag() : state.map.disableDrag();
        }
        if (Object.prototype.hasOwnProperty.call(data, 'doubleClickZoom')) {
          data.doubleClickZoom ? state.map.enableDoubleClickZoom() : state.map.disableDoubleClickZoom();
        }
        if (Object.prototype.hasOwnProperty.call(data, 'inertia')) {
          data.inertia ? state.map.enableInertia() : state.map.disableInertia();
        }
        if (Object.prototype.hasOwnProperty.call(data, 'pinchToZoom')) {
          data.pinchToZoom ? state.map.enablePinchToZoom() : state.map.disablePinchToZoom();
        }
      } catch (e) {
        post('error', { message: 'set_enable_failed' });
      }
    },

    _addOvers: function (data) {
      if (!state.map) {
        return;
      }
      if (!state.overs) {
        state.overs = {};
      }
      var list = Array.isArray(data) ? data : [];
      for (var i = 0; i < list.length; i++) {
        var item = list[i] || {};
        switch (item.type) {
          case 'infowindow':
            runtime._createOverInfoWindow(item);
            break;
          case 'label':
            runtime._createOverLabel(item);
            break;
          case 'circle':
            runtime._createOverCircle(item);
            break;
          case 'polyline':
            runtime._createOverPolyLine(item);
            break;
          case 'polygon':
            runtime._createOverPolygon(item);
            break;
          case 'rect':
            runtime._createOverRectangle(item);
            break;
          case 'polylineArrow':
          case 'cardinalCurve':
          case 'cardinalCurveArrow':
            runtime._createOverSymbol(item);
            break;
          default:
            post('error', { message: 'unknown_over_type' });
            break;
        }
      }
    },

    _setOvers: function (data) {
      if (!state.overs) {
        state.overs = {};
      }
      var list = Array.isArray(data) ? data : [];
      for (var i = 0; i < list.length; i++) {
        runtime._clearOvers(list[i] && list[i].type ? list[i].type : '');
      }
      runtime._addOvers(list);
    },

    _clearOvers: function (type) {
      if (!state.map || !state.overs) {
        return;
      }
      var keys = Object.keys(state.overs);
      for (var i = 0; i < keys.length; i++) {
        var id = keys[i];
        var over = state.overs[id];
        if (!over) {
          continue;
        }
        var overType = over.options && over.options.type ? over.options.type : '';
        if (!type || overType === type) {
          state.map.removeOverLay(over);
          delete state.overs[id];
        }
      }
    },

    _removeOvers: function (data) {
      if (!state.map || !state.overs || !data || !data.prop) {
        return;
      }
      var keys = Object.keys(state.overs);
      for (var i = 0; i < keys.length; i++) {
        var id = keys[i];
        var over = state.overs[id];
        if (over && over.options && over.options[data.prop] === data.value) {
          state.map.removeOverLay(over);
          delete state.overs[id];
        }
      }
    },

    _createOverInfoWindow: function (option) {
      try {
        if (!state.map) {
          return;
        }
        var param = Object.assign({}, option || {});
        if (option && (option.offsetX !== undefined || option.offsetY !== undefined)) {
          param.offset = new T.Point(toNumber(option.offsetX, 0), toNumber(option.offsetY, 0));
        }
        if (option && (option.autoPanPaddingX !== undefined || option.autoPanPaddingY !== undefined)) {
          param.autoPanPadding = new T.Point(toNumber(option.autoPanPaddingX, 0), toNumber(option.autoPanPaddingY, 0));
        }
        var infoWin = new T.InfoWindow(option && option.content ? option.content : '', param);
        if (option && option.lon !== undefined && option.lat !== undefined) {
          infoWin.setLngLat(new T.LngLat(toNumber(option.lon, 111.668097), toNumber(option.lat, 40.825417)));
        }
        createOver(infoWin);
      } catch (e) {
        post('error', { message: 'create_infowindow_failed' });
      }
    },

    _createOverLabel: function (option) {
      try {
        if (!state.map) {
          return;
        }
        var param = Object.assign({}, option || {});
        if (option && option.lon !== undefined && option.lat !== undefined) {
          param.position = new T.LngLat(toNumber(option.lon, 111.668097), toNumber(option.lat, 40.825417));
        }
        param.offset = new T.Point(toNumber(option && option.offsetX, 0), toNumber(option && option.offsetY, 0));
        var label = new T.Label(param);
        createOver(label);
      } catch (e) {
        post('error', { message: 'create_label_failed' });
      }
    },

    _createOverCircle: function (option) {
      try {
        if (!state.map || !option) {
          return;
        }
        var circle = new T.Circle(
          new T.LngLat(toNumber(option.lon, 111.668097), toNumber(option.lat, 40.825417)),
          toNumber(option.rad, 0),
          option
        );
        createOver(circle);
      } catch (e) {
        post('error', { message: 'create_circle_failed' });
      }
    },

    _createOverPolyLine: function (option) {
      try {
        if (!state.map || !option || !Array.isArray(option.points)) {
          return;
        }
        var points = [];
        for (var i = 0; i < option.points.length; i++) {
          var point = option.points[i];
          if (Array.isArray(point) && point.length >= 2) {
            points.push(new T.LngLat(toNumber(point[0], 111.668097), toNumber(point[1], 40.825417)));
          }
        }
        var line = new T.Polyline(points, option);
        createOver(line);
      } catch (e) {
        post('error', { message: 'create_polyline_failed' });
      }
    },

    _createOverPolygon: function (option) {
      try {
        if (!state.map || !option || !Array.isArray(option.points)) {
          return;
        }
        var points = [];
        for (var i = 0; i < option.points.length; i++) {
          var point = option.points[i];
          if (Array.isArray(point) && point.length >= 2) {
            points.push(new T.LngLat(toNumber(point[0], 111.668097), toNumber(point[1], 40.825417)));
          }
        }
        var polygon = new T.Polygon(points, option);
        createOver(polygon);
      } catch (e) {
        post('error', { message: 'create_polygon_failed' });
      }
    },

    _createOverRectangle: function (option) {
      try {
        if (!state.map || !option || !Array.isArray(option.leftTop) || !Array.isArray(option.rightBottom)) {
          return;
        }
        var lt = option.leftTop;
        var rb = option.rightBottom;
        var bounds = new T.LngLatBounds(
          new T.LngLat(toNumber(lt[0], 111.668097), toNumber(lt[1], 40.825417)),
          new T.LngLat(toNumber(rb[0], 111.668097), toNumber(rb[1], 40.825417))
        );
        var rect = new T.Rectangle(bounds, option);
        createOver(rect);
      } catch (e) {
        post('error', { message: 'create_rect_failed' });
      }
    },

    _createOverSymbol: function (option) {
      try {
        if (!state.map || !option || !Array.isArray(option.points)) {
          return;
        }
        var points = [];
        for (var i = 0; i < option.points.length; i++) {
          var point = option.points[i];
          if (Array.isArray(point) && point.length >= 2) {
            points.push(new T.LngLat(toNumber(point[0], 111.668097), toNumber(point[1], 40.825417)));
          }
        }

        var over = null;
        if (option.type === 'polylineArrow') {
          over = new T.PolylineArrow(points, option);
        } else if (option.type === 'cardinalCurve') {
          over = new T.CardinalCurve(points, option);
        } else if (option.type === 'cardinalCurveArrow') {
          over = new T.CardinalCurveArrow(points, option);
        }

        if (over) {
          createOver(over);
        }
      } catch (e) {
        post('error', { message: 'create_symbol_failed' });
      }
    },

    _setEvent: function (type, target) {
      post('onMapListen', {
        type: type,
        target: target
      });
    },

    _dispose: function () {
      try {
        if (state.mapReadyTimer !== null) {
          clearInterval(state.mapReadyTimer);
          state.mapReadyTimer = null;
        }
        unbindEvents();
        if (state.map && typeof state.map.clearOverLays === 'function') {
          state.map.clearOverLays();
        }
      } catch (e) {}
      state.map = null;
      state.markerList = [];
      state.overs = {};
    }
  };

  window.__hmTiandiMap = runtime;
  post('runtimeReady', {});
})();"""

/**
 * The generated page only loads the API script and records the background color;
 * TiandiBootstrapScript is not part of it. The window background value set here is what the
 * script's ensureRootStyle applies to the body.
 */
internal fun buildTiandiHtml(mapKey: String, backgroundColor: Int): String {
    val script = TiandiApiUrl + Uri.encode(mapKey.trim())
    // Keeps the low 24 bits and drops alpha, so 0xFFF0F0F0 masked to 0xF0F0F0 becomes "#F0F0F0".
    val background = String.format("#%06X", backgroundColor and 0x00FFFFFF)
    return """
        <!DOCTYPE html>
        <html>
        <head>
          <meta charset="utf-8">
          <meta name="viewport" content="width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=0">
          <script>window.__hmTiandiBackground = '$background';</script>
          <script type="text/javascript" src="$script"></script>
        </head>
        <body style="margin:0;padding:0;overflow:hidden;background:$background;"></body>
        </html>
    """.trimIndent()
}

/**
 * Settings, bridge and clients are all applied to the same WebView before any page is loaded. Load
 * failures are narrowed to a short host and code string before they reach the runtime.
 */
private fun WebView.configureTiandiWebView(
    backgroundColor: Int,
    bridge: TiandiMapBridge,
    onPageFinished: () -> Unit,
    onLoadError: (String) -> Unit
) {
    // Gives the blank WebView the same color as the Compose background, so no different color
    // flashes before the page paints.
    setBackgroundColor(backgroundColor)
    // Required both for the map API script and for the bootstrap script.
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.databaseEnabled = true
    settings.setGeolocationEnabled(true)
    // Lets an HTTPS page load some plain-HTTP subresources, such as images, instead of blocking
    // all of them.
    settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    settings.cacheMode = WebSettings.LOAD_DEFAULT
    settings.useWideViewPort = true
    settings.loadWithOverviewMode = true
    settings.mediaPlaybackRequiresUserGesture = false
    // The name must match window.hmTiandiBridge in the script's post(); otherwise every message
    // from the page is silently dropped.
    addJavascriptInterface(bridge, "hmTiandiBridge")
    // Geolocation requests are answered without any dialog. Access is granted only to an origin
    // matching TiandiBaseUrl, and retain is false, so each request is decided again.
    webChromeClient = object : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            callback?.invoke(origin, isTiandiPageOrigin(origin), false)
        }
    }
    webViewClient = object : WebViewClient() {
        // Fires for every finished page load regardless of URL, so the runtime must cope with
        // repeated calls.
        override fun onPageFinished(view: WebView?, url: String?) {
            onPageFinished.invoke()
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // An empty host never matches the domain test, so a request with no URL is reported
            // only when it is for the main frame.
            val host = request?.url?.host ?: ""
            // Report main-frame failures and any failure from the map service itself
            if (request?.isForMainFrame == true || host.endsWith("tianditu.gov.cn")) {
                // Falls back to code 0 when no error object is supplied.
                onLoadError.invoke("host=$host, code=${error?.errorCode ?: 0}")
            }
        }

        // Uses the same filter as onReceivedError, but reports the HTTP status code, with 0 when
        // no response is given.
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            val host = request?.url?.host ?: ""
            if (request?.isForMainFrame == true || host.endsWith("tianditu.gov.cn")) {
                onLoadError.invoke("host=$host, http=${errorResponse?.statusCode ?: 0}")
            }
        }
    }
}

/**
 * Compares only scheme and host, ignoring case, so port and path do not matter. A null or empty
 * origin is refused, and the same host reached over a different scheme is refused as well.
 */
private fun isTiandiPageOrigin(origin: String?): Boolean {
    if (origin.isNullOrEmpty()) return false
    val uri = Uri.parse(origin)
    val base = Uri.parse(TiandiBaseUrl)
    return uri.scheme.equals(base.scheme, ignoreCase = true) &&
        uri.host.equals(base.host, ignoreCase = true)
}

/**
 * Both wrappers share the JVM name "toJsonOf", which works because their parameter types differ.
 * They give code elsewhere in the module access to the private toJson extensions.
 */
@JvmName("toJsonOf") internal fun toJson(config: TiandiMapConfig): JSONObject = config.toJson()

@JvmName("toJsonOf") internal fun toJson(option: TiandiMapCenterOption): JSONObject = option.toJson()

/**
 * mapKey is always written, even when empty; in that case the script's ensureScript posts
 * map_key_missing and does not create the map.
 */
private fun TiandiMapConfig.toJson(): JSONObject {
    val json = JSONObject().put("mapId", mapId).put("mapKey", mapKey)
    val array = JSONArray()
    // getOrElse supplies the defaults when lonlat is shorter than two entries. A non-finite entry
    // is not replaced here, only in normalizeTiandiLonLat.
    array.put(lonlat.getOrElse(0) { DefaultLon })
    array.put(lonlat.getOrElse(1) { DefaultLat })
    json.put("lonlat", array)
    json.put("zoom", zoom)
    json.put("copyrightBottom", copyrightBottom)
    return json
}

/**
 * Only non-null fields are written, and a missing key leaves that aspect of the map unchanged in
 * the script. A zoom sent together with a center is applied as part of the center move, not on its
 * own.
 */
private fun TiandiMapSetOption.toJson(): JSONObject {
    val json = JSONObject()
    center?.let {
        json.put("center", it.toJson())
    }
    markers?.let {
        json.put("markers", JSONArray().apply { it.forEach { item -> put(item.toJson()) } })
    }
    overs?.let {
        json.put("overs", JSONArray().apply { it.forEach { item -> put(item.toJson()) } })
    }
    zoom?.let {
        json.put("zoom", it)
    }
    type?.let {
        json.put("type", it)
    }
    return json
}

/**
 * Leaving zoom out when it is null makes the page keep its current zoom level.
 */
private fun TiandiMapCenterOption.toJson(): JSONObject {
    val json = JSONObject().put("lon", lon).put("lat", lat)
    zoom?.let {
        json.put("zoom", it)
    }
    return json
}

/**
 * In the script, width and height default to 24, and with no offsets the icon anchor is the bottom
 * center (width/2, height). For example, width 24 and height 32 give an anchor of (12, 32).
 * Without an icon, the API's default marker is used. A click flag makes a tap post onMapListen
 * carrying this marker's data.
 */
private fun TiandiMapMarkerOption.toJson(): JSONObject {
    val json = JSONObject().put("lon", lon).put("lat", lat)
    icon?.let {
        json.put("icon", it)
    }
    width?.let {
        json.put("width", it)
    }
    height?.let {
        json.put("height", it)
    }
    offsetX?.let {
        json.put("offsetX", it)
    }
    offsetY?.let {
        json.put("offsetY", it)
    }
    click?.let {
        json.put("click", it)
    }
    return json
}

/**
 * type is always written because the script dispatches on it to pick the overlay constructor.
 * Every other field is copied into the options object given to that constructor. rad falls back to
 * 0 for circles, and with click set, a tap posts onMapListen with these options.
 */
private fun TiandiMapOverOption.toJson(): JSONObject {
    val json = JSONObject().put("type", type)
    color?.let { json.put("color", it) }
    weight?.let { json.put("weight", it) }
    opacity?.let { json.put("opacity", it) }
    fillColor?.let { json.put("fillColor", it) }
    fillOpacity?.let { json.put("fillOpacity", it) }
    lineStyle?.let { json.put("lineStyle", it) }
    rad?.let { json.put("rad", it) }
    lon?.let { json.put("lon", it) }
    lat?.let { json.put("lat", it) }
    // Each inner list is one [lon, lat] point; the script skips any point with fewer than two
    // entries.
    points?.let { json.put("points", it.toJsonArray2D()) }
    // The rectangle needs both corner arrays; if either is missing, the script creates nothing.
    leftTop?.let { json.put("leftTop", it.toJsonArray()) }
    rightBottom?.let { json.put("rightBottom", it.toJsonArray()) }
    text?.let { json.put("text", it) }
    content?.let { json.put("content", it) }
    offsetX?.let { json.put("offsetX", it) }
    offsetY?.let { json.put("offsetY", it) }
    autoPanPaddingX?.let { json.put("autoPanPaddingX", it) }
    autoPanPaddingY?.let { json.put("autoPanPaddingY", it) }
    click?.let { json.put("click", it) }
    return json
}

/**
 * Each flag maps to an enable or disable call on the page, and flags left null are not sent at
 * all.
 */
private fun TiandiMapEnableOption.toJson(): JSONObject {
    val json = JSONObject()
    drag?.let { json.put("drag", it) }
    doubleClickZoom?.let { json.put("doubleClickZoom", it) }
    inertia?.let { json.put("inertia", it) }
    pinchToZoom?.let { json.put("pinchToZoom", it) }
    return json
}

/**
 * Values are expected to be finite, since JSONArray.put(double) throws JSONException for NaN or
 * infinity.
 */
private fun List<Double>.toJsonArray(): JSONArray {
    val array = JSONArray()
    forEach { array.put(it) }
    return array
}

/**
 * The result is an array of arrays, one [lon, lat] pair per point, in list order.
 */
private fun List<List<Double>>.toJsonArray2D(): JSONArray {
    val array = JSONArray()
    forEach { array.put(it.toJsonArray()) }
    return array
}

/**
 * Converts recursively into plain Kotlin values and keeps the JSON key order through the linked
 * map. JSONObject.NULL becomes a real null, so callers never see the sentinel object.
 */
internal fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val value = when (val raw = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> raw.toMap()
            is JSONArray -> raw.toList()
            else -> raw
        }
        map[key] = value
    }
    return map
}

/**
 * Uses the same conversion rules as toMap, applied by index, so nested arrays and objects at any
 * depth become lists and maps.
 */
private fun JSONArray.toList(): List<Any?> {
    val list = mutableListOf<Any?>()
    for (index in 0 until length()) {
        val value = when (val raw = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> raw.toMap()
            is JSONArray -> raw.toList()
            else -> raw
        }
        list.add(value)
    }
    return list
}

/**
 * Works position by position and drops any extra entries. For example, listOf(Double.NaN) becomes
 * [DefaultLon, DefaultLat], and listOf(120.0) becomes [120.0, DefaultLat].
 */
private fun List<Double>.normalizeTiandiLonLat(): List<Double> {
    return listOf(
        getOrNull(0)?.takeIf { it.isFinite() } ?: DefaultLon,
        getOrNull(1)?.takeIf { it.isFinite() } ?: DefaultLat
    )
}

/**
 * Builds the current time in milliseconds followed by 30 random letters and digits, the same
 * layout as the script's generateKey. With a 13-digit timestamp the id is 43 characters long and
 * starts with digits, which getElementById accepts as an id.
 */
internal fun generateTiandiMapId(): String {
    val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    val key = buildString {
        repeat(30) {
            append(chars[Random.nextInt(chars.length)])
        }
    }
    return System.currentTimeMillis().toString() + key
}

/**
 * Only values of zero or below are replaced by the default, and there is no upper bound here.
 */
private fun Int.normalizeTiandiZoom(): Int {
    return if (this > 0) this else DefaultZoom
}
