/*
 * Runs account checks against the server and turns negative answers into modal dialogs whose
 * buttons open pages, place phone calls or log the user out. The checks cover VIP expiry and
 * near-expiry, VIP status per book and per shop, identity, live-streaming accounts and invoices.
 * Each check posts a params object converted by the private toMap helpers, reads the result code
 * from "code" or "status", and parses loosely typed payload fields with parseText, parseNumber and
 * parseBool. Every route goes through pushName, which calls the bound navigator at once or queues
 * the request until consumeRouteRequests drains it. The vipDialogShowing flag is shared by all the
 * checks, so a check started while a VIP dialog is up returns early.
 */
package cn.valrorio.user.services

import cn.valrorio.common.models.AccountManagerRouteParams
import cn.valrorio.common.models.AccountOwnerVipRouteParams
import cn.valrorio.common.models.AccountTargetVipRouteParams
import cn.valrorio.common.models.AccountVipRouteParams
import cn.valrorio.common.models.CheckVipStatus2Params
import cn.valrorio.common.models.CheckVipStatusParams
import cn.valrorio.common.models.VerifyFapiaoCheckParams
import cn.valrorio.common.models.VerifyFapiaoRouteParams
import cn.valrorio.common.models.VerifyIdentityCheckParams
import cn.valrorio.common.models.VerifyIdentityReadParams
import cn.valrorio.common.models.VerifyLivingAccountQueryParams
import cn.valrorio.common.models.VerifyLivingCheckParams
import cn.valrorio.common.models.VerifyLivingReadParams
import cn.valrorio.common.models.VerifyLivingRouteParams
import org.json.JSONArray
import org.json.JSONObject
import cn.valrorio.common.models.BookVipDialogContext
import cn.valrorio.common.models.ShopVipDialogContext
import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.models.VerifyLivingCacheData
import cn.valrorio.common.models.VerifyVipScopeOptions
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BookEntity
import cn.valrorio.core.database.entities.ShopEntity
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Package-level handle to the single lazily created instance, so callers never construct the
 * service themselves.
 */
val accountService = AccountService.getInstance()

/**
 * Each toMap helper below turns a typed params object into the plain key/value map that is posted
 * as a request body or passed as route parameters; the keys are the wire names actually sent.
 */
private fun CheckVipStatusParams.toMap(): Map<String, Any?> = mapOf("userId" to userId)

private fun CheckVipStatus2Params.toMap(): Map<String, Any?> =
    mapOf("userId" to userId, "type" to type, "id" to id)

private fun VerifyIdentityCheckParams.toMap(): Map<String, Any?> = mapOf("userId" to userId)

private fun VerifyIdentityReadParams.toMap(): Map<String, Any?> = mapOf("userId" to userId)

private fun VerifyLivingCheckParams.toMap(): Map<String, Any?> = mapOf("userId" to userId)

private fun VerifyLivingReadParams.toMap(): Map<String, Any?> =
    mapOf("userId" to userId, "type" to type)

private fun VerifyLivingAccountQueryParams.toMap(): Map<String, Any?> =
    mapOf("userId" to userId, "type" to type, "pageNum" to pageNum, "pageSize" to pageSize)

private fun VerifyFapiaoCheckParams.toMap(): Map<String, Any?> = mapOf("userId" to userId)

private fun AccountVipRouteParams.toMap(): Map<String, Any?> = mapOf("up" to up)

private fun AccountOwnerVipRouteParams.toMap(): Map<String, Any?> =
    mapOf("up" to up, "vip" to vip, "target" to target)

private fun AccountTargetVipRouteParams.toMap(): Map<String, Any?> =
    mapOf("target" to target, "vid" to vid)

/**
 * Ordered map with index always first; a blank type is left out entirely rather than sent as an
 * empty value, so only a call such as (0, "exit") adds a type key.
 */
private fun AccountManagerRouteParams.toMap(): Map<String, Any?> {
    val criteria = linkedMapOf<String, Any?>("index" to index)
    if (type.isNotBlank()) {
        criteria["type"] = type
    }
    return criteria
}

private fun VerifyFapiaoRouteParams.toMap(): Map<String, Any?> =
    mapOf("invoice" to invoice, "target" to target)

private fun VerifyLivingRouteParams.toMap(): Map<String, Any?> = mapOf("index" to index)

/**
 * Accepts a Map, a JSONObject or JSON object text and returns a String-keyed map with nested JSON
 * values normalized. Null keys are dropped and other keys are stringified, so keys 1 and "1"
 * collide and the later one wins. Blank text, unparseable text, JSON array text and any other type
 * give null.
 */
internal fun Any?.asMap(): Map<String, Any?>? {
    when (this) {
        is Map<*, *> -> {
            val result = linkedMapOf<String, Any?>()
            for ((key, value) in this) {
                if (key != null) {
                    result[key.toString()] = normalizeJsonValue(value)
                }
            }
            return result
        }
        is JSONObject -> return toMap()
        is String -> {
            val raw = trim()
            // Blank text returns null before any parsing, so callers see it as an absent value
            // rather than a parse failure.
            if (raw.isEmpty()) return null
            // A parse exception is swallowed and becomes null; for example "[1,2]" is not a JSON
            // object and yields null.
            return runCatching { JSONObject(raw).toMap() }.getOrNull()
        }
        else -> return null
    }
}

/**
 * Walks the keys in the order the JSONObject yields them; opt never throws for a present key, and
 * each value is normalized recursively.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

/**
 * Recursively converts org.json containers into Kotlin maps and lists and turns JSONObject.NULL
 * into real null, so callers can use plain is-checks. Example: {"a":[1,null]} becomes a map from a
 * to the list [1, null]. Scalars pass through unchanged.
 */
internal fun normalizeJsonValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> List(value.length()) { index -> normalizeJsonValue(value.opt(index)) }
    else -> value
}

/**
 * Numbers are truncated by toInt, so 2.9 gives 2. Strings must be exact integer text, so " 5" and
 * "5.0" fall back to defaultValue.
 */
internal fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: defaultValue
    else -> defaultValue
}

class AccountService private constructor() {
  private val logger = Logger("AccountService")
  /**
   * Route callback set by bindNavigator; while it is null, pushName queues requests in
   * routeRequests instead.
   */
  private var navigate: ((String, Map<String, Any?>) -> Unit)? = null
  /**
   * Pending route requests in push order, held until consumeRouteRequests returns and clears them.
   */
  private val routeRequests = mutableListOf<AccountRouteRequest>()
  /**
   * Re-entry guard for VIP dialogs. It is set just before a VIP modal is shown and cleared in
   * finally blocks. verifyVIPExpired, verifyVipNearlyExpired and the identity, living and invoice
   * checks read it at entry. The book and shop scope checks rely on the dialog methods' own check.
   */
  private var vipDialogShowing = false

  companion object {
    @Volatile private var instance: AccountService? = null

    fun getInstance(): AccountService =
        instance
            ?: synchronized(this) { instance ?: AccountService().also { instance = it } }
  }

  val user: UserInfo
    get() = userService.user

  /**
   * A userId of 0 or below counts as logged out.
   */
  val isLogin: Boolean
    get() = user.userId > 0

  /**
   * True when the identity status exactly equals the fixed verified-status text, or when hideTrade
   * is set; the comparison is untrimmed, so surrounding spaces fail the match.
   */
  val funcAuth: Boolean
    get() {
      val current = user
      return current.identity.status == "已实名" || current.hideTrade
    }

  /**
   * Passing null unbinds, after which pushName queues again. Binding does not flush already queued
   * requests; the caller must drain them with consumeRouteRequests.
   */
  fun bindNavigator(onNavigate: ((String, Map<String, Any?>) -> Unit)?) {
    navigate = onNavigate
  }

  /**
   * Copies and then clears, so each queued request is returned exactly once; a second call with
   * nothing new pushed returns an empty list.
   */
  fun consumeRouteRequests(): List<AccountRouteRequest> {
    val next = routeRequests.toList()
    routeRequests.clear()
    return next
  }

  /**
   * Reads navigate once into a local so the null check and the call use the same callback.
   */
  private fun pushName(name: String, params: Map<String, Any?> = emptyMap()) {
    val nav = navigate
    if (nav != null) {
      nav(name, params)
    } else {
      routeRequests += AccountRouteRequest(name = name, params = params)
    }
  }

  /**
   * An explicit action string wins when it is one of the four known values (" replace " trims to
   * replace). Otherwise the confirm flag beats the cancel flag. Anything else, including an empty
   * action with both flags false, counts as close.
   */
  private fun resolveModalAction(result: UniShowModalResult): String {
    val action = result.action.trim()
    if (action == "confirm" || action == "cancel" || action == "close" || action == "replace") {
      return action
    }
    if (result.confirm) {
      return "confirm"
    }
    if (result.cancel) {
      return "cancel"
    }
    return "close"
  }

  /**
   * Null, maps, lists and other types become an empty string, which callers treat as missing.
   * Numbers use toString, so a Double 5.0 gives "5.0".
   */
  private fun parseText(value: Any?): String =
    when (value) {
      is String -> value
      is Number -> value.toString()
      is Boolean -> if (value) "true" else "false"
      else -> ""
    }

  /**
   * Doubles are truncated and true maps to 1. Strings are trimmed and must be integer text, so
   * "12.5" or "" give defaultValue.
   */
  private fun parseNumber(value: Any?, defaultValue: Long = 0L): Long =
    when (value) {
      is Number -> value.toLong()
      is String -> value.trim().ifEmpty { null }?.toLongOrNull() ?: defaultValue
      is Boolean -> if (value) 1L else 0L
      else -> defaultValue
    }

  /**
   * Numbers are compared after toInt, so 0.5 counts as false. Strings accept only 1, 0, true or
   * false, case-insensitively after trimming; "yes" gives defaultValue.
   */
  private fun parseBool(value: Any?, defaultValue: Boolean = false): Boolean =
    when (value) {
      is Boolean -> value
      is Number -> value.toInt() != 0
      is String -> {
        when (value.trim().lowercase()) {
          "1", "true" -> true
          "0", "false" -> false
          else -> defaultValue
        }
      }
      else -> defaultValue
    }

  /**
   * Non-map or unparseable values become an empty map, so later key lookups simply return null.
   */
  private fun toRouteRecord(value: Any?): Map<String, Any?> =
    value.asMap() ?: emptyMap()

  /**
   * A List is returned as is, without normalizing its elements. JSONArray objects and JSON array
   * text are normalized element by element. Blank text, bad text and any other type give an empty
   * list.
   */
  private fun toRouteArray(value: Any?): List<Any?> =
    when (value) {
      is List<*> -> value
      is org.json.JSONArray -> List(value.length()) { idx -> normalizeJsonValue(value.opt(idx)) }
      is String -> {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) {
          emptyList()
        } else {
          runCatching {
            val array = org.json.JSONArray(trimmed)
            List(array.length()) { idx -> normalizeJsonValue(array.opt(idx)) }
          }.getOrDefault(emptyList())
        }
      }
      else -> emptyList()
    }

  /**
   * code wins and status is only the fallback when code is missing or not an integer; both missing
   * gives 0. Example: {status:"400"} gives 400, and {code:200, status:400} gives 200.
   */
  private fun responseCode(response: Map<String, Any?>): Int =
    response["code"].asInt(response["status"].asInt())

  /**
   * Loads every stored book and filters by owner in memory.
   */
  private suspend fun listUserBooks(userId: Long): List<BookEntity> =
    dbManager.listBookEntities().filter { it.userId == userId }

  private suspend fun listUserShops(userId: Long): List<ShopEntity> =
    dbManager.listShopEntities().filter { it.userId == userId }

  /**
   * Returns the server's data parsed as a boolean, where missing data means false; the response
   * code is not checked. Any exception returns true, so a failed request never marks a book or
   * shop as blocked.
   */
  private suspend fun checkVipStatus2(userId: Long, type: String, id: Long): Boolean =
    try {
      val response: Map<String, Any?> =
          httpManager
              .post(
                  "user/check/vipStatus2",
                  CheckVipStatus2Params(userId = userId, type = type, id = id).toMap(),
              )
      parseBool(response["data"], false)
    } catch (error: Exception) {
      logger.warn("[AccountService] checkVipStatus2 failed", error.message)
      true
    }

  /**
   * The owner comes from the entity's owner field, falling back to "owner" inside jsonData when
   * that is empty. bookRole is taken from the entity unless it is blank. managerRole is true if
   * the entity column is 1 or the jsonData flag parses true. A missing owner userId becomes 0.
   */
  private fun buildBookVipDialogContext(book: BookEntity): BookVipDialogContext {
    val bookData = toRouteRecord(book.jsonData)
    val owner = toRouteRecord(book.owner).ifEmpty { toRouteRecord(bookData["owner"]) }
    val bookRole = book.bookRole.trim().ifEmpty { parseText(bookData["bookRole"]) }
    return BookVipDialogContext(
        bookId = book.bookId,
        bookName = book.bookName,
        bookRole = bookRole,
        managerRole = book.managerRole == 1 || parseBool(bookData["managerRole"]),
        ownerUserId = parseNumber(owner["userId"], 0L),
        ownerPhone = parseText(owner["phone"]),
    )
  }

  /**
   * Unlike the book context, the role and owner come only from jsonData.
   */
  private fun buildShopVipDialogContext(shop: ShopEntity): ShopVipDialogContext {
    val shopData = toRouteRecord(shop.jsonData)
    val owner = toRouteRecord(shopData["owner"])
    return ShopVipDialogContext(
        storeId = shop.storeId,
        storeName = shop.storeName,
        storeRole = parseText(shopData["storeRole"]),
        ownerPhone = parseText(owner["phone"]),
    )
  }

  /**
   * Switches the current book to the first owned book with contactCount of at least 2, but only
   * when the current book falls below 2. Example: the current book has 1 and the list counts are
   * [1, 3, 5], so the book with 3 is selected. Nothing happens when logged out, with no books,
   * when the current book already qualifies, or when none qualifies. Errors are logged, not
   * thrown.
   */
  private suspend fun gotoNoAuthBook() {
    try {
      val userId = user.userId
      if (userId <= 0L) return
      val books = listUserBooks(userId)
      if (books.isEmpty()) return

      val currentBookId = bookService.bookId
      val current = books.firstOrNull { it.bookId == currentBookId }
      // A current book that is not among the user's books is treated as having 0.
      if ((current?.contactCount ?: 0) >= 2) return

      val target = books.firstOrNull { it.contactCount >= 2 } ?: return
      bookManagerService.selectBook(target.bookId)
    } catch (error: Exception) {
      logger.warn("[AccountService] gotoNoAuthBook failed", error.message)
    }
  }

  /**
   * Shop counterpart of gotoNoAuthBook, using the same threshold of 2.
   */
  private suspend fun gotoNoAuthShop() {
    try {
      val userId = user.userId
      if (userId <= 0L) return
      val shops = listUserShops(userId)
      if (shops.isEmpty()) return

      val currentStoreId = shopService.getStoreId()
      val current = shops.firstOrNull { it.storeId == currentStoreId }
      if ((current?.contactCount ?: 0) >= 2) return

      val target = shops.firstOrNull { it.contactCount >= 2 } ?: return
      shopService.selectShop(target.storeId)
      // The reload event fires only after an actual switch, because earlier exits skip it.
      EventUtil.fire("shop.data.reload", Any())
    } catch (error: Exception) {
      logger.warn("[AccountService] gotoNoAuthShop failed", error.message)
    }
  }

  /**
   * The admin path loops on one dialog. confirm routes to the VIP page, cancel routes to the
   * manager page with index 0, and replace just ends. close offers logout and shows the dialog
   * again when logout is declined or fails.
   */
  private suspend fun showBookVipDialog(item: BookVipDialogContext) {
    if (vipDialogShowing) return
    vipDialogShowing = true
    try {
      if (item.bookRole == "管理员") {
        while (true) {
          val result =
              showModalAwait(
                  title = "系统提示",
                  content =
                      "您的VIP账号已经过期或超员，请及时续费或者删除成员之后即可正常使用；如有其他疑问请联系易账通客服咨询，再次感谢您的信任与支持，谢谢！",
                  showClose = true,
                  showCancel = true,
                  cancelText = "删除账本成员",
                  confirmText = "去续费",
              )
          when (resolveModalAction(result)) {
            "confirm" -> {
              pushName("pages/payment/vip/vip", AccountVipRouteParams(1).toMap())
              return
            }
            "cancel" -> {
              pushName("pages/manager/manager", AccountManagerRouteParams(0).toMap())
              return
            }
            "replace" -> return
            else -> {
              // When logout succeeds the dialog is finished; otherwise the loop asks again.
              if (confirmLogoutWithLoading()) return
              continue
            }
          }
        }
      }

      // The non-admin path shows a confirm label that depends on managerRole; its close handling
      // repeats the same logout-then-retry rule.
      while (true) {
        val confirmText = if (item.managerRole) "去续费" else "联系创建人"
        val result =
            showModalAwait(
                title = "系统提示",
                content =
                    "您所在的VIP账本【${item.bookName}】已经过期或超员，请联系账本创建人登录处理或者主动退出此账本之后您的账号即可正常使用；如有其他疑问请联系易账通客服咨询，再次感谢您的信任与支持，谢谢！",
                showClose = true,
                showCancel = true,
                cancelText = "退出该账本",
                confirmText = confirmText,
            )
        val action = resolveModalAction(result)
        when (action) {
          "confirm" -> {
            // A manager goes to the VIP page with the owner as target. Any other member calls the
            // owner's phone only when it is non-blank. Either way the dialog ends.
            if (item.managerRole) {
              pushName(
                  "pages/payment/vip/vip",
                  AccountOwnerVipRouteParams(1, "", item.ownerUserId.toInt()).toMap(),
              )
            } else if (item.ownerPhone.trim().isNotEmpty()) {
              Uni.makePhoneCall(item.ownerPhone)
            }
            return
          }
          "cancel" -> {
            // Makes the blocked book current before routing with type exit.
            bookManagerService.selectBook(item.bookId)
            pushName("pages/manager/manager", AccountManagerRouteParams(0, "exit").toMap())
            return
          }
          "replace" -> return
          else -> {
            if (confirmLogoutWithLoading()) return
          }
        }
      }
    } finally {
      // Runs on every return, on cancellation while awaiting the modal and on exceptions, so the
      // guard cannot stay stuck on.
      vipDialogShowing = false
    }
  }

  /**
   * Mirrors showBookVipDialog for shops, except that the manager route uses index 1 and the
   * non-admin confirm always means a phone call.
   */
  private suspend fun showShopVipDialog(item: ShopVipDialogContext) {
    if (vipDialogShowing) return
    vipDialogShowing = true
    try {
      if (item.storeRole == "管理员") {
        while (true) {
          val result =
              showModalAwait(
                  title = "系统提示",
                  content =
                      "您的VIP账号已经过期或超员，请及时续费或者删除成员之后即可正常使用；如有其他疑问请联系易账通客服咨询，再次感谢您的信任与支持，谢谢！",
                  showClose = true,
                  showCancel = true,
                  cancelText = "删除店铺成员",
                  confirmText = "去续费",
              )
          when (resolveModalAction(result)) {
            "confirm" -> {
              pushName("pages/payment/vip/vip", AccountVipRouteParams(1).toMap())
              return
            }
            "cancel" -> {
              pushName("pages/manager/manager", AccountManagerRouteParams(1).toMap())
              return
            }
            "replace" -> return
            else -> {
              if (confirmLogoutWithLoading()) return
              continue
            }
          }
        }
      }

      while (true) {
        val result =
            showModalAwait(
                title = "系统提示",
                content =
                    "您所在的VIP店铺【${item.storeName}】已经过期或超员，请联系店铺创建人登录处理或者主动退出此店铺之后您的账号即可正常使用；如有其他疑问请联系易账通客服咨询，再次感谢您的信任与支持，谢谢！",
                showClose = true,
                showCancel = true,
                cancelText = "退出该店铺",
                confirmText = "联系创建人",
            )
        val action = resolveModalAction(result)
        when (action) {
          "confirm" -> {
            if (item.ownerPhone.trim().isNotEmpty()) {
              Uni.makePhoneCall(item.ownerPhone)
            }
            return
          }
          "cancel" -> {
            shopService.selectShop(item.storeId)
            pushName("pages/manager/manager", AccountManagerRouteParams(1, "exit").toMap())
            return
          }
          "replace" -> return
          else -> {
            if (confirmLogoutWithLoading()) return
          }
        }
      }
    } finally {
      vipDialogShowing = false
    }
  }

  /**
   * Runs the near-expiry check first and returns true if it showed a dialog. Otherwise it asks the
   * server only when the status text is the expired literal, using vipStatus and falling back to
   * vip.status when vipStatus is blank. It returns true only when its own dialog was shown;
   * errors, non-200 codes and usable accounts give false.
   */
  suspend fun verifyVIPExpired(): Boolean {
    if (!isLogin || vipDialogShowing) {
      return false
    }

    // 即将到期的提示已处理时不再继续校验
    if (verifyVipNearlyExpired()) {
      return true
    }

    val status = user.vip.status
    val statusText = user.vipStatus.trim().ifEmpty { status }

    // A vip.status equal to this literal returns false even if vipStatus reads as expired.
    if (status == "未开通") return false
    // 仅在已过期时向接口确认
    if (statusText != "已过期") return false

    try {
      val response: Map<String, Any?> = httpManager.post(
        "user/check/vipStatus",
        CheckVipStatusParams(userId = user.userId).toMap(),
      )
      val code = responseCode(response)
      if (code != 200) return false

      val data = response["data"]
      // Missing or unparseable data defaults to usable, so only an explicit false-like value shows
      // the dialog.
      val canUse = parseBool(data, true)
      if (canUse) return false

      // The guard covers only the modal; the request before it runs while the guard is clear.
      vipDialogShowing = true
      try {
        val result = showModalAwait(
          title = "系统提示",
          content = "您的VIP账号已经过期或超员，请及时续费或者删除成员之后即可正常使用；如有其他疑问请联系易账通客服咨询，再次感谢您的信任与支持，谢谢！",
          forceHideClose = true,
          showCancel = false,
          confirmText = "确定",
        )
        // The close and cancel buttons are hidden, so confirm is the normal way out. The book
        // switch happens before the VIP page is queued.
        if (result.confirm) {
          gotoNoAuthBook()
          pushName("pages/payment/vip/vip", AccountVipRouteParams(1).toMap())
        }
      } finally {
        vipDialogShowing = false
      }
      return true
    } catch (error: Exception) {
      logger.warn("[AccountService] verifyVIPExpired error", error.message)
      return false
    }
  }

  /**
   * 调用 user/check/vipStatus3，返回 400 时弹窗展示即将到期信息。
   */
  suspend fun verifyVipNearlyExpired(): Boolean {
    // Only code 400 means there is a notice to show; any other code, including 200, returns false
    // without a dialog.
    if (!isLogin || vipDialogShowing) return false

    try {
      val response: Map<String, Any?> = httpManager.post(
        "user/check/vipStatus3",
        CheckVipStatusParams(userId = user.userId).toMap(),
      )
      val code = responseCode(response)
      if (code != 400) return false

      val payload = toRouteRecord(response["data"])
      val content = parseText(payload["content"])
      val cancelText = parseText(payload["cancel"])
      // Payload fields drive the dialog: content, cancel, sure, target, vid and phone. A blank
      // sure falls back to the default label, and blank content falls back to a generic message.
      val confirmText = parseText(payload["sure"]).ifEmpty { "确定" }
      val target = parseNumber(payload["target"], 0L)
      val vid = parseText(payload["vid"])
      val phone = parseText(payload["phone"])

      vipDialogShowing = true
      try {
        val modalTitle = "系统提示"
        val modalContent = content.ifEmpty { "您的VIP账号状态异常，请及时处理后再使用。" }
        // The cancel button appears only when the server supplied cancel text; its action then
        // calls the given phone if one is present.
        val showCancelButton = cancelText.isNotEmpty()
        val closeText = cancelText.ifEmpty { "取消" }
        val result = showModalAwait(
          title = modalTitle,
          content = modalContent,
          showClose = true,
          showCancel = showCancelButton,
          cancelText = closeText,
          confirmText = confirmText,
        )
        val action = resolveModalAction(result)
        if (action == "confirm") {
          // target is a Long narrowed with toInt for the route params.
          pushName("pages/payment/vip/vip", AccountTargetVipRouteParams(target = target.toInt(), vid = vid).toMap())
        } else if (action == "cancel" && phone.trim().isNotEmpty()) {
          Uni.makePhoneCall(phone)
        }
      } finally {
        vipDialogShowing = false
      }
      // Returns true whatever button was pressed, which stops verifyVIPExpired from running its
      // own check.
      return true
    } catch (error: Exception) {
      logger.warn("[AccountService] verifyVipNearlyExpired error", error.message)
      return false
    }
  }

  /**
   * Checks the user's books one at a time and stops at the first one the server reports unusable.
   * If none is found it checks shops once. once=true stops the back-and-forth:
   * verifyBookVIPExpired() calls verifyShopVIPExpired(once=true), and that call returns instead of
   * calling back when no shop is blocked.
   */
  suspend fun verifyBookVIPExpired(options: VerifyVipScopeOptions = VerifyVipScopeOptions()) {
    if (!isLogin) return

    val books = listUserBooks(user.userId)
    val currentBookId = bookService.bookId
    // The requests run one after another, one per book, until the first blocked book; failed
    // requests count as usable.
    val target = books.firstOrNull { !checkVipStatus2(user.userId, "账本", it.bookId) }

    if (target == null) {
      if (options.once) return
      verifyShopVIPExpired(VerifyVipScopeOptions(once = true))
      return
    }

    // Moves away from the blocked book only when it is the current one.
    if (target.bookId == currentBookId) {
      gotoNoAuthBook()
    }
    val item = buildBookVipDialogContext(target)
    showBookVipDialog(item)
  }

  /**
   * Shop counterpart of verifyBookVIPExpired. Unlike the book path, it always tries
   * gotoNoAuthShop, which itself does nothing when the current shop already qualifies.
   */
  suspend fun verifyShopVIPExpired(options: VerifyVipScopeOptions = VerifyVipScopeOptions()) {
    if (!isLogin) return

    val shops = listUserShops(user.userId)
    val target = shops.firstOrNull { !checkVipStatus2(user.userId, "店铺", it.storeId) }

    if (target == null) {
      if (options.once) return
      verifyBookVIPExpired(VerifyVipScopeOptions(once = true))
      return
    }

    gotoNoAuthShop()
    val item = buildShopVipDialogContext(target)
    showShopVipDialog(item)
  }

  /**
   * Code 200 means the identity is fine. Otherwise the server's msg is shown, and confirm queues
   * the ID card page. The read report is sent after the dialog whichever button was pressed.
   * Errors are logged.
   */
  suspend fun verifyIdentityExpired() {
    if (!isLogin || vipDialogShowing) return
    val userId = user.userId

    try {
      val statusResponse: Map<String, Any?> =
          httpManager.post(
              "user/check/identityStatus2",
              VerifyIdentityCheckParams(userId = userId).toMap(),
          )
      val code = responseCode(statusResponse)
      if (code == 200) return

      val content = parseText(statusResponse["msg"])
      val result =
          showModalAwait(
              content = content,
              showCancel = true,
              confirmText = "去认证",
          )
      if (result.confirm) {
        pushName("pages/payment/idcard/idcard")
      }
      reportIdentityStatusRead(userId)
    } catch (error: Exception) {
      logger.warn("[AccountService] verifyIdentityExpired error", error.message)
    }
  }

  /**
   * When living status returns 200, this chains into the identity check, so identity is only
   * checked while living status is fine. Otherwise it shows msg and reports the read. On confirm
   * it fetches and caches the account list under a loading indicator and then opens the
   * live-streaming page.
   */
  suspend fun verifyLivingExpired() {
    if (!isLogin || vipDialogShowing) return
    val userId = user.userId

    try {
      val statusResponse: Map<String, Any?> =
          httpManager.post(
              "user/check/livingStatus",
              VerifyLivingCheckParams(userId = userId).toMap(),
          )
      val code = responseCode(statusResponse)
      if (code == 200) {
        verifyIdentityExpired()
        return
      }

      val content = parseText(statusResponse["msg"])
      // The type index chosen from the message text selects both the read report type and the
      // account list endpoint.
      val typeIndex = resolveLivingTypeIndex(content)
      val result =
          showModalAwait(
              content = content,
              showCancel = true,
              confirmText = "去续费",
          )
      reportLivingStatusRead(userId, typeIndex)
      if (!result.confirm) return

      Uni.showLoading(title = "加载中...")
      try {
        val list = fetchLivingAccountList(userId, typeIndex)
        cacheLivingAccountList(list)
        openLivingPage(typeIndex)
      } finally {
        // In finally so the loading indicator is dismissed even if navigation throws; fetch and
        // cache already swallow their own errors.
        Uni.hideLoading()
      }
    } catch (error: Exception) {
      logger.warn("[AccountService] verifyLivingExpired error", error.message)
    }
  }

  /**
   * Acts only on code 400 and builds the dialog from the payload.
   */
  suspend fun verifyFapiaoExpired() {
    if (!isLogin || vipDialogShowing) return

    try {
      val response: Map<String, Any?> =
          httpManager.post(
              "book/fapiao/check",
              VerifyFapiaoCheckParams(userId = user.userId).toMap(),
          )
      val code = responseCode(response)
      if (code != 400) return

      val payload = toRouteRecord(response["data"])
      val content = parseText(payload["content"])
      val cancelText = parseText(payload["cancel"])
      val confirmText = parseText(payload["sure"])
      val phone = parseText(payload["phone"])
      val target = parseNumber(payload["target"], 0L)
      // The raw, already normalized invoice value is passed straight into the route params.
      val invoiceData = payload["invoice"]

      val result =
          showModalAwait(
              title = "系统提示",
              content = content,
              showClose = true,
              showCancel = payload.containsKey("cancel"),
              cancelText = cancelText,
              confirmText = confirmText,
          )
      val action = resolveModalAction(result)

      if (action == "confirm") {
        pushName(
            "pages/payment/invoice/invoice/invoice",
            VerifyFapiaoRouteParams(invoice = invoiceData, target = target.toInt()).toMap(),
        )
      } else if (action == "cancel" && phone.trim().isNotEmpty()) {
        Uni.makePhoneCall(phone)
      }
    } catch (error: Exception) {
      logger.warn("[AccountService] verifyFapiaoExpired error", error.message)
    }
  }

  /**
   * Failures are logged and not rethrown, so the caller continues either way.
   */
  private suspend fun reportIdentityStatusRead(userId: Long) {
    try {
      httpManager
          .post(
              "user/check/identityStatus2/read",
              VerifyIdentityReadParams(userId = userId).toMap(),
          )
    } catch (error: Exception) {
      logger.warn("[AccountService] reportIdentityStatusRead error", error.message)
    }
  }

  /**
   * Returns 1 when the message contains the fixed platform keyword and 0 otherwise.
   */
  private fun resolveLivingTypeIndex(message: String): Int {
    return if (message.indexOf("快手") == -1) 0 else 1
  }

  private suspend fun reportLivingStatusRead(userId: Long, index: Int) {
    try {
      httpManager
          .post(
              "user/check/livingStatus/read",
              VerifyLivingReadParams(userId = userId, type = index).toMap(),
          )
    } catch (error: Exception) {
      logger.warn("[AccountService] reportLivingStatusRead error", error.message)
    }
  }

  /**
   * Expects data to be an object with a "list" field; any other shape yields an empty list.
   */
  private fun extractLivingAccountList(data: Any?): List<Any?> {
    val payload = toRouteRecord(data)
    return toRouteArray(payload["list"])
  }

  /**
   * Requests page 1 with size 100 and type -1. Index 0 picks the dyAccounts endpoint and any other
   * index picks ksAccounts. A non-200 code or an exception gives an empty list.
   */
  private suspend fun fetchLivingAccountList(userId: Long, index: Int): List<Any?> {
    val params = VerifyLivingAccountQueryParams(userId, -1, 1, 100)
    return try {
      val typeKey = if (index == 0) "dyAccounts" else "ksAccounts"
      val response: Map<String, Any?> =
          httpManager
              .post("zhiboAuth/get/$typeKey", params.toMap())
      if (responseCode(response) != 200) {
        emptyList()
      } else {
        extractLivingAccountList(response["data"])
      }
    } catch (error: Exception) {
      logger.warn("[AccountService] fetchLivingAccountList error", error.message)
      emptyList()
    }
  }

  /**
   * Null entries are dropped, and the list is stored as JSON array text under a fixed storage key.
   * Serialization or storage errors are logged and skipped.
   */
  private fun cacheLivingAccountList(list: List<Any?>) {
    try {
      val cacheData = VerifyLivingCacheData(list = list.filterNotNull())
      StorageUtil.getInstance().put(
          "verifyLivingCacheData",
          org.json.JSONArray(cacheData.list).toString(),
      )
    } catch (error: Exception) {
      logger.warn("[AccountService] cacheLivingAccountList error", error.message)
    }
  }

  /**
   * Passes the same type index used for the fetch so the page matches the cached list.
   */
  private fun openLivingPage(index: Int) {
    pushName(
        "pages/payment/live-streaming/liveStreaming",
        VerifyLivingRouteParams(index = index).toMap(),
    )
  }

  /**
   * 弹出确认框，确认后显示 Loading 并退出账号，随后重新打开登录页。
   * 返回 true 表示已退出；用户取消或退出失败时返回 false。
   */
  suspend fun confirmLogoutWithLoading(): Boolean {
    val logoutCheck = showModalAwait(
      content = "确定退出当前账号吗？",
      showCancel = true,
      cancelText = "取消",
      confirmText = "确定",
    )
    if (!logoutCheck.confirm) return false

    Uni.showLoading(title = "正在退出账号")
    try {
      // hideLoading runs before reopenLoginPage on success and again in catch, so the indicator is
      // dismissed on both paths. If reopenLoginPage throws after a successful logout, the result
      // is still false.
      authService.logout()
      Uni.hideLoading()
      authService.reopenLoginPage()
    } catch (error: Exception) {
      Uni.hideLoading()
      logger.error("[AccountService] confirmLogoutWithLoading error", error.message)
      return false
    }
    return true
  }

  /**
   * Turns the callback-based Uni.showModal into a suspend call. forceHideClose overrides
   * showClose. Only the success callback resumes the coroutine, so if it never fires the call
   * stays suspended until cancelled.
   */
  private suspend fun showModalAwait(
    title: String = "",
    content: String,
    showClose: Boolean = false,
    forceHideClose: Boolean = false,
    showCancel: Boolean,
    cancelText: String = "取消",
    confirmText: String = "确定",
  ): UniShowModalResult =
      suspendCancellableCoroutine { continuation ->
        Uni.showModal(
            title = title,
            content = content,
            showClose = showClose && !forceHideClose,
            showCancel = showCancel,
            cancelText = cancelText,
            confirmText = confirmText,
            success = { result ->
              if (continuation.isActive) {
                // The isActive check ignores a result that arrives after cancellation, avoiding a
                // resume on a completed continuation.
                continuation.resume(result)
              }
            },
        )
      }
}
