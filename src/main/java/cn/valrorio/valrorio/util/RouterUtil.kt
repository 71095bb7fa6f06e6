/*
 * Routes names or urls to one process-wide Navigator, choosing push or replace and tagging each
 * route with a module name chosen by path prefix. Most entry points normalize the path (trim, drop
 * the query, strip leading slashes) and then pass shouldBlockRoute. That check keeps the last
 * accepted time per request key in routeGuardMap and rejects the same key again inside the guard
 * window, which defaults to 500 ms. bind must run before navigation has any effect: with no
 * navigator, push and replace do nothing, back returns false, and goHome falls through to
 * replaceUrl. The split mode is stored here and applied to each navigator when it is bound.
 */
package cn.valrorio.valrorio.util

import cn.valrorio.valrorio.router.Navigator
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.ShakeUtil

private val ROUTE_GUARD_DEFAULT_MS = 500L
private val BOOK_MANAGE_CREATE_PAGE_INSTANCE_KEY = "__bookManageCreatePageInstanceId"
/**
 * Parameter key that pushNameFromHome adds, with a System.nanoTime value, when it opens the car
 * create route.
 */
const val CAR_CREATE_PAGE_INSTANCE_KEY = "__carCreatePageInstanceId"
private val ROUTE_MODULE_ENTRY = "entry"
private val ROUTE_MODULE_COMMON = "common"
private val ROUTE_MODULE_USER = "user"
private val ROUTE_MODULE_BOOK = "book"
private val ROUTE_MODULE_FINANCE = "finance"
private val ROUTE_MODULE_DISCOVER = "discover"
private val ROUTE_MODULE_SHOP = "shop"
private val ROUTE_MODULE_MSG = "msg"
private val ROUTE_MODULE_PAYMENT = "payment"
private val ROUTE_BOOK_MANAGE_CREATE = "pages/book/manage/create/create"
private val ROUTE_BOOK_CAR_CREATE = "pages/book/car/create/create"
/**
 * Lenient Int conversion: an Int is returned as it is, other Numbers are truncated by toInt (2.9
 * becomes 2), and Strings go through toIntOrNull, so "3" gives 3 while "3.0" or "abc" give null;
 * any other type gives null.
 */
internal fun Any?.asIntOrNull(): Int? {
  return when (this) {
    is Int -> this
    is Number -> this.toInt()
    is String -> this.toIntOrNull()
    else -> null
  }
}

object RouterUtil {
  /**
   * The bound navigator, null before bind and after that same instance is unbound; the navigation
   * calls below do nothing while it is null.
   */
  private var navigator: Navigator? = null
  /**
   * Requested split mode, kept even while no navigator is bound so that bind can apply it later.
   */
  private var mainNavigationIsSplit = false
  /**
   * Optional override for goHome; when it returns true, the request counts as handled and the
   * default stack clearing is skipped.
   */
  private var goHomeHandler: ((RouterOptions) -> Boolean)? = null
  /**
   * Last accepted timestamp in milliseconds for each guard key; each accepted navigation
   * overwrites the entry for its key.
   */
  private val routeGuardMap = linkedMapOf<String, Long>()
  /**
   * Checked in order, and the first rule with a matching prefix wins; for example pages/bookset/x
   * maps to finance, not book, because pages/book/ requires the slash right after book.
   */
  private val routeModulePrefixRules = listOf(
    RouteModulePrefixRule("book", listOf("pages/book/")),
    RouteModulePrefixRule("shop", listOf("pages/shop/")),
    RouteModulePrefixRule("discover", listOf("pages/discover/")),
    RouteModulePrefixRule("msg", listOf("pages/msg/")),
    RouteModulePrefixRule("user", listOf("pages/user/")),
    RouteModulePrefixRule("payment", listOf("pages/payment/")),
    RouteModulePrefixRule("common", listOf("pages/common/")),
    RouteModulePrefixRule("finance", listOf("pages/bookset/")),
    RouteModulePrefixRule(
      "entry",
      listOf(
        "pages/MainPage",
        "pages/login/",
        "pages/manager/",
        "pages/atest/"
      )
    )
  )

  /**
   * 绑定全局导航实例
   *
   * @param navigator 导航实例
   */
  fun bind(navigator: Navigator) {
    // Applies the stored mode, so a navigator bound after setMainNavigationSplitMode starts in the
    // same split state.
    this.navigator = navigator
    navigator.setSplitMode(mainNavigationIsSplit)
  }

  /**
   * 解绑全局导航实例
   *
   * @param navigator 导航实例
   */
  fun unbind(navigator: Navigator) {
    // Identity check, so unbinding an older navigator late cannot clear a newer one bound in the
    // meantime.
    if (this.navigator === navigator) {
      this.navigator = null
    }
  }

  /**
   * Passing null removes the override, so goHome goes back to clearing the navigator stack itself.
   */
  fun bindGoHomeHandler(handler: ((RouterOptions) -> Boolean)?) {
    goHomeHandler = handler
  }

  /**
   * 设置首页壳子子页面统一分栏模式。
   *
   * @param isSplit 是否开启分栏
   */
  fun setMainNavigationSplitMode(isSplit: Boolean) {
    // Stored before it is applied, so the mode carries over to the next bind even when no
    // navigator is bound now.
    mainNavigationIsSplit = isSplit
    navigator?.setSplitMode(isSplit)
  }

  /**
   * 判断当前是否是分栏模式
   *
   */
  fun isMainSplitMode() = mainNavigationIsSplit

  /**
   * 统一触发返回页面事件抖一抖（仅在页面隐藏后外部调用）
   *
   * @param delayMs 延迟毫秒，默认 0
   */
  fun triggerReturnShakeOnPageDisappear(delayMs: Long = 0L) {
    triggerGlobalReturnShakeSignal(delayMs)
  }

  /**
   * 触发返回抖一抖（keyPrefixes 当前不参与过滤，效果与全局触发相同）。
   *
   * @param keyPrefixes 页面 key 前缀
   * @param delayMs 延迟毫秒，默认 0
   */
  fun triggerScopedReturnShakeOnPageDisappear(keyPrefixes: List<String>, delayMs: Long = 0L) {
    triggerGlobalReturnShakeSignal(delayMs, keyPrefixes)
  }

  /**
   * 路由跳转（封装原生命名栈）
   *
   * @param name 路由命名
   * @param params 参数
   * @param guardOptions 防重复点击配置
   */
  fun pushName(
    name: String,
    params: Map<String, Any?> = emptyMap(),
    guardOptions: RouteGuardOptions = RouteGuardOptions()
  ) {
    pushName(NavigateNameOptions(name, params), guardOptions)
  }

  /**
   * 路由跳转
   *
   * @param options 路由参数对象
   * @param guardOptions 防重复点击配置
   */
  fun pushName(
    options: NavigateNameOptions,
    guardOptions: RouteGuardOptions = RouteGuardOptions()
  ) {
    // Normalizing first makes "/pages/x?a=1" and "pages/x" resolve to the same route name, guard
    // key and module.
    val routeName = normalizeRouteNamePath(options.name)
    if (routeName.isEmpty()) {
      return
    }
    // The guard url takes the form __pushName__/route and the key also includes the method name,
    // so pushName, pushNameFromHome and replaceName to one route are throttled apart.
    val routeOptions = buildNavigateNameRouteOptions("push", routeName, options.params)
    // A blocked call returns silently; an accepted call records its timestamp even if the
    // navigator turns out to be null below.
    if (shouldBlockRoute(routeOptions, "pushName", guardOptions)) {
      return
    }
    // The create page gets a fresh id on each push, reused as the auto-focus request id; it is
    // added after the guard check so the changing nanoTime never turns repeated taps into
    // different keys, and it overrides any caller param with the same key.
    val finalParams = if (routeName == "pages/book/manage/create/create") {
      val nanoTime = System.nanoTime()
      options.params + mapOf(
        "__bookManageCreatePageInstanceId" to nanoTime,
        "__routeAutoFocusRequestId" to nanoTime
      )
    } else {
      options.params
    }
    navigator?.pushPathByName(resolveRouteModuleName(routeName), routeName, finalParams)
  }

  /**
   * 从首页壳子触发页面跳转：
   *
   * - 分栏关闭：走 push
   * - 分栏开启：走 replacePathByName（升级第二列）
   */
  fun pushNameFromHome(
    name: String,
    params: Map<String, Any?> = emptyMap(),
    guardOptions: RouteGuardOptions = RouteGuardOptions()
  ) {
    pushNameFromHome(NavigateNameOptions(name, params), guardOptions)
  }

  /**
   * 从首页壳子触发页面跳转：
   *
   * - 分栏关闭：走 push
   * - 分栏开启：走 replacePathByName（升级第二列）
   */
  fun pushNameFromHome(
    options: NavigateNameOptions,
    guardOptions: RouteGuardOptions = RouteGuardOptions()
  ) {
    val routeName = normalizeRouteNamePath(options.name)
    if (routeName.isEmpty()) {
      return
    }
    // Same synthetic push url as pushName, but the method name pushNameFromHome keeps its guard
    // key separate.
    val routeOptions = buildNavigateNameRouteOptions("push", routeName, options.params)
    if (shouldBlockRoute(routeOptions, "pushNameFromHome", guardOptions)) {
      return
    }
    val navigatorInstance = navigator ?: return
    val routeModuleName = resolveRouteModuleName(routeName)
    // Both create routes get a new nanoTime id per navigation, added after the guard for the same
    // reason as in pushName; keys on the right of the map plus override caller params.
    val finalParams = when (routeName) {
      "pages/book/car/create/create" -> {
        options.params + mapOf("__carCreatePageInstanceId" to System.nanoTime())
      }
      "pages/book/manage/create/create" -> {
        val nanoTime = System.nanoTime()
        options.params + mapOf(
          "__bookManageCreatePageInstanceId" to nanoTime,
          "__routeAutoFocusRequestId" to nanoTime
        )
      }
      else -> options.params
    }

    // Opening the route already on top replaces it rather than stacking a duplicate, so a repeat
    // tap after the guard window only refreshes its params.
    if (navigatorInstance.isTopPathNameEqual(routeName)) {
      navigatorInstance.replacePathByName(routeModuleName, routeName, finalParams)
      return
    }
    // In split mode with a non-empty stack, the top page is swapped instead of growing the stack;
    // an empty stack falls through to push so that the first page still opens.
    if (navigatorInstance.isSplitMode && navigatorInstance.stack.isNotEmpty()) {
      navigatorInstance.replacePathByName(routeModuleName, routeName, finalParams)
      return
    }
    navigatorInstance.pushPathByName(routeModuleName, routeName, finalParams)
  }

  /**
   * 路由替换（封装原生命名栈）
   *
   * @param name 路由命名
   * @param params 参数
   * @param guardOptions 防重复点击配置
   */
  fun replaceName(
    name: String,
    params: Map<String, Any?> = emptyMap(),
    guardOptions: RouteGuardOptions = RouteGuardOptions()
  ) {
    replaceName(NavigateNameOptions(name, params), guardOptions)
  }

  /**
   * 路由替换
   *
   * @param options 路由参数对象
   * @param guardOptions 防重复点击配置
   */
  fun replaceName(
    options: NavigateNameOptions,
    guardOptions: RouteGuardOptions = RouteGuardOptions()
  ) {
    val routeName = normalizeRouteNamePath(options.name)
    if (routeName.isEmpty()) {
      return
    }
    val routeOptions = buildNavigateNameRouteOptions("replace", routeName, options.params)
    if (shouldBlockRoute(routeOptions, "replaceName", guardOptions)) {
      return
    }
    // Unlike push, no instance id is added here, so replacing to a create page passes the caller's
    // params unchanged.
    navigator?.replacePathByName(resolveRouteModuleName(routeName), routeName, options.params)
  }

  /**
   * A delta below 1 is raised to 1 inside the options overload before the guard runs.
   */
  fun navBack(delta: Int = 1, guardOptions: RouteGuardOptions = RouteGuardOptions()): Boolean {
    return navBack(NavigateBackOptions(delta), guardOptions)
  }

  fun navBack(
    options: NavigateBackOptions,
    guardOptions: RouteGuardOptions = RouteGuardOptions()
  ): Boolean {
    // Delta is clamped before the guard key is built, so navBack(0) and navBack(1) share one key,
    // and a non-positive guardMs becomes 500.
    val (backOptions, resolvedGuardOptions) = resolveNavigateBackArgs(options, guardOptions)
    val routeOptions = buildNavigateBackRouteOptions(backOptions)
    // A throttled back returns true, the same result as a back that was handled.
    if (shouldBlockRoute(routeOptions, "navBack", resolvedGuardOptions)) {
      return true
    }
    return tryBackSplit(backOptions)
  }

  /**
   * 清空 MainPath 栈
   *
   * @param animated 是否动画切换
   */
  fun clearMainPathStack(animated: Boolean = false) {
    navigator?.clearMainPathStack()
  }

  /**
   * 回到首页并清空子栈
   *
   * @param options 路由参数对象
   */
  fun goHome(options: RouterOptions = RouterOptions(url = "pages/MainPage")) {
    val routeOptions = options
    // Guarded under method "replace" with the request url, so goHome and replaceUrl to
    // pages/MainPage with equal params share one throttle key.
    if (shouldBlockRoute(routeOptions, "replace", RouteGuardOptions())) {
      return
    }
    // A handler that returns true consumes the request; false or a missing handler continues to
    // the default path.
    if (goHomeHandler?.invoke(routeOptions) == true) {
      return
    }
    val navigatorInstance = navigator
    if (navigatorInstance != null) {
      navigatorInstance.clearMainPathStack()
      // The tab index comes from "index" first and then "currentIndex", as a number or numeric
      // string; for example index "2" fires main.tabbar.index with 2, while a non-null non-numeric
      // index fires no tab event and does not fall back to currentIndex.
      val targetIndex = (options.params["index"] ?: options.params["currentIndex"]).asIntOrNull()
      if (targetIndex != null) {
        EventUtil.fire("main.tabbar.index", mapOf("index" to targetIndex))
      }
      // The refresh event fires on every default goHome, with or without a tab index.
      EventUtil.fire(
        key = "mainGoHomeRefresh",
        data = emptyMap<String, Any?>()
      )
      return
    }
    // The guard is skipped because this same key was just stamped above and would otherwise be
    // blocked immediately by replaceUrl's own check.
    replaceUrl(options = routeOptions, guardOptions = RouteGuardOptions(skipGuard = true))
  }

  /**
   * 页面分发跳转：收敛到命名栈
   *
   * @param options 路由参数对象
   * @param guardOptions 防重复点击配置
   */
  fun pushUrl(options: RouterOptions, guardOptions: RouteGuardOptions = RouteGuardOptions()) {
    // Unlike pushName, the guard runs on the raw trimmed url before normalization, so "/pages/x"
    // and "pages/x" get separate guard keys, and an empty url still stamps its key before
    // returning.
    if (shouldBlockRoute(options, "push", guardOptions)) {
      return
    }
    val routeName = normalizeRouteNamePath(options.url)
    if (routeName.isEmpty()) {
      return
    }
    navigator?.pushPathByName(resolveRouteModuleName(routeName), routeName, options.params)
  }

  /**
   * 页面分发跳转（收敛为命名栈）
   *
   * @param url 页面地址
   * @param params 参数
   * @param guardOptions 防重复点击配置
   */
  fun pushUrl(
    url: String,
    params: Map<String, Any?> = emptyMap(),
    guardOptions: RouteGuardOptions = RouteGuardOptions()
  ) {
    pushUrl(RouterOptions(url, params), guardOptions)
  }

  /**
   * 页面分发替换：收敛到命名栈
   *
   * @param options 路由参数对象
   * @param guardOptions 防重复点击配置
   */
  fun replaceUrl(options: RouterOptions, guardOptions: RouteGuardOptions = RouteGuardOptions()) {
    // Same order as pushUrl: the guard runs on the raw url first, then the path is normalized.
    if (shouldBlockRoute(options, "replace", guardOptions)) {
      return
    }
    val routeName = normalizeRouteNamePath(options.url)
    if (routeName.isEmpty()) {
      return
    }
    navigator?.replacePathByName(resolveRouteModuleName(routeName), routeName, options.params)
  }

  /**
   * 页面分发替换（收敛为命名栈）
   *
   * @param url 页面地址
   * @param params 参数
   * @param guardOptions 防重复点击配置
   */
  fun replaceUrl(
    url: String,
    params: Map<String, Any?> = emptyMap(),
    guardOptions: RouteGuardOptions = RouteGuardOptions()
  ) {
    replaceUrl(RouterOptions(url, params), guardOptions)
  }

  /**
   * 页面返回（仅分栏）
   *
   * @param delta 返回层级
   * @param guardOptions 防重复点击配置
   */
  fun back(delta: Int = 1, guardOptions: RouteGuardOptions = RouteGuardOptions()): Boolean {
    // Delta and guardMs are passed to the guard unchanged, so back(0) and back(1) get different
    // keys, although tryBackSplit moves one step for both.
    val backOptions = NavigateBackOptions(delta = delta)
    if (shouldBlockRoute(
        options = buildNavigateBackRouteOptions(backOptions),
        method = "back",
        guardOptions = guardOptions
      )
    ) {
      return true
    }
    return tryBackSplit(backOptions)
  }

  /**
   * 页面返回（返回参数对象）
   *
   * @param options 返回参数对象
   * @param guardOptions 防重复点击配置
   */
  fun back(
    options: NavigateBackOptions,
    guardOptions: RouteGuardOptions = RouteGuardOptions()
  ): Boolean {
    // A request with a url or params still passes through the guard and records its time, but
    // tryBackSplit then returns false without navigating.
    if (shouldBlockRoute(
        options = buildNavigateBackRouteOptions(options),
        method = "back",
        guardOptions = guardOptions
      )
    ) {
      return true
    }
    return tryBackSplit(options)
  }

  /**
   * Trims, keeps only the text before the first '?', strips leading slashes and trims again; for
   * example " /pages/book/a?id=1 " becomes "pages/book/a", while "?x" or "/" become empty, which
   * callers treat as no route.
   */
  fun normalizeRouteNamePath(name: String): String {
    val trimmedName = name.trim()
    if (trimmedName.isEmpty()) {
      return ""
    }
    val pathName = trimmedName.substringBefore('?')
    return pathName.trimStart('/').trim()
  }

  /**
   * Normalizes again so raw urls work here too; empty names and unmatched paths both map to entry,
   * for example pages/shop/cart gives shop and pages/other/x gives entry.
   */
  fun resolveRouteModuleName(routeName: String): String {
    val normalizedName = normalizeRouteNamePath(routeName)
    if (normalizedName.isEmpty()) {
      return "entry"
    }
    return routeModulePrefixRules
      .firstOrNull { rule -> rule.prefixes.any { normalizedName.startsWith(it) } }?.moduleName
      ?: "entry"
  }

  /**
   * 统一触发全局返回控制抖动信号（内部复用）。
   *
   * @param delayMs 延迟毫秒
   * @param keyPrefixes 页面 key 前缀列表（当前未使用，始终触发全局抖动）
   */
  private fun triggerGlobalReturnShakeSignal(
    delayMs: Long,
    keyPrefixes: List<String> = emptyList()
  ) {
    // Negative delays are treated as zero and emit at once; positive delays go through emitDelay
    // as an Int, so 300L becomes 300.
    val safeDelay = delayMs.coerceAtLeast(0L)
    if (safeDelay <= 0L) {
      ShakeUtil.emit()
    } else {
      ShakeUtil.emitDelay(safeDelay.toInt())
    }
  }

  /**
   * 规范化返回参数：步进至少为 1，防抖时长非正时取默认 500ms。
   */
  private fun resolveNavigateBackArgs(
    options: NavigateBackOptions,
    guardOptions: RouteGuardOptions
  ): NavigateBackResolvedArgs {
    // 步进至少为 1 步
    val resolvedOptions = options.copy(delta = options.delta.coerceAtLeast(1))
    val resolvedGuardOptions = RouteGuardOptions(
      guardMs = guardOptions.guardMs.takeIf { it > 0L } ?: 500L,
      guardKey = guardOptions.guardKey,
      skipGuard = guardOptions.skipGuard
    )
    return NavigateBackResolvedArgs(resolvedOptions, resolvedGuardOptions)
  }

  /**
   * 构造命名栈跳转统一保护参数，沿用导航 API 继续复用防重复点击逻辑。
   */
  private fun buildNavigateNameRouteOptions(
    method: String,
    routeName: String,
    params: Map<String, Any?>
  ): RouterOptions {
    // For example, method push and route pages/a give __pushName__/pages/a, which keeps these keys
    // apart from pushUrl keys built on the bare path.
    return RouterOptions(url = "__${method}Name__/$routeName", params = params)
  }

  /**
   * 构造返回导航 API 的保护参数。
   */
  private fun buildNavigateBackRouteOptions(backOptions: NavigateBackOptions): RouterOptions {
    // Only delta, url and whether params exist go into the key, so two backs that differ only in
    // param values are throttled as the same request.
    return RouterOptions(
      url = "__navigate_back__",
      params = mapOf(
        "delta" to backOptions.delta,
        "url" to backOptions.url,
        "hasParams" to backOptions.params.isNotEmpty()
      )
    )
  }

  /**
   * 仅分栏有效。默认参数时交给命名栈返回；带 url 或参数时返回 false。
   */
  private fun tryBackSplit(backOptions: NavigateBackOptions): Boolean {
    // A back with a target url or params is not handled here and reports false without navigating.
    if (backOptions.url.isNotEmpty() || backOptions.params.isNotEmpty()) {
      return false
    }
    // Clamped again because back passes its delta through without clamping.
    val delta = backOptions.delta.coerceAtLeast(1)
    val navigatorInstance = navigator ?: return false
    return navigatorInstance.navBack(delta)
  }

  /**
   * 封装统一防重复点击校验
   */
  private fun shouldBlockRoute(
    options: RouterOptions,
    method: String,
    guardOptions: RouteGuardOptions
  ): Boolean {
    // skipGuard bypasses both the check and the timestamp update, so a skipped call does not open
    // a new window.
    if (guardOptions.skipGuard) {
      return false
    }
    val guardMs = normalizeRouteGuardMs(guardOptions.guardMs)
    val guardKey = buildRouteGuardKey(method, options, guardOptions.guardKey)
    val now = System.currentTimeMillis()
    val lastTs = routeGuardMap[guardKey]
    // The window counts from the last accepted call, not the last attempt: with 500 ms, taps at 0,
    // 300 and 600 ms are accepted, blocked and accepted, because the blocked tap does not reset
    // the time.
    if (lastTs != null && now - lastTs < guardMs) {
      return true
    }
    routeGuardMap[guardKey] = now
    return false
  }

  /**
   * 生成同参请求 key（用于防重复点击判定）
   */
  private fun buildRouteGuardKey(
    method: String,
    options: RouterOptions,
    guardKey: String
  ): String {
    // A non-blank custom key replaces the whole computed key, so different routes that share one
    // guardKey throttle each other.
    val customKey = guardKey.trim()
    if (customKey.isNotEmpty()) {
      return customKey
    }
    // For example, method push, url pages/a and params {b=2, a=1} give push|pages/a|a=1&b=2.
    return "$method|${options.url.trim()}|${routeGuardParamText(options.params)}"
  }

  /**
   * 生成同参请求 key 的参数部分（按 key 排序）
   */
  private fun routeGuardParamText(params: Map<String, Any?>): String {
    if (params.isEmpty()) {
      return ""
    }
    // Sorting by key makes the text independent of map insertion order.
    return params.entries
      .sortedBy { it.key }
      .joinToString("&") { "${it.key}=${normalizeGuardParamValue(it.value)}" }
  }

  /**
   * 将参数值规范化为文本（用于防重复点击判定）
   */
  private fun normalizeGuardParamValue(value: Any?): String {
    // Recurses into maps (sorted by key text), iterables and object arrays; null becomes empty
    // text, so a null value and an empty string give the same key part.
    return when (value) {
      null -> ""
      is Map<*, *> -> value.entries
        .sortedBy { it.key.toString() }
        .joinToString(prefix = "{", postfix = "}") { "${it.key}=${normalizeGuardParamValue(it.value)}" }
      is Iterable<*> -> value.joinToString(prefix = "[", postfix = "]") { normalizeGuardParamValue(it) }
      is Array<*> -> value.joinToString(prefix = "[", postfix = "]") { normalizeGuardParamValue(it) }
      else -> value.toString()
    }
  }

  /**
   * 防重复点击时长非正时回退为默认 500ms
   */
  private fun normalizeRouteGuardMs(value: Long): Long {
    return if (value <= 0L) {
      500L
    } else {
      value
    }
  }

}
