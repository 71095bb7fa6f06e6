/*
 * Lets the user choose the debit (jie) and credit (dai) subject for an item from the bookset's
 * subject tree, split into five type tabs. On entry loadSelectSubjects runs first: it fetches
 * every subject, builds each full name from its parent chain and marks the current pair as
 * selected. loadSelectBindItems then fetches the bookset's bindings. toggleDebitCredit applies a
 * tap to the four jie/dai states and re-marks selection in every tab. linkedByDefault tests
 * whether a chosen side matches the binding for the item in "name", and confirming fires the pair
 * on the caller's event.
 */
package cn.valrorio.finance.pages.bookset.subjects.select

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.models.asBoolean
import cn.valrorio.common.models.asInt
import cn.valrorio.common.models.asLong
import cn.valrorio.common.models.asMap
import cn.valrorio.common.models.asString
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.finance.R
import kotlinx.coroutines.CancellationException

/**
 * Each tabType is the subject type used as the key of the grouped map. Subjects whose type is not
 * 0 to 4 are loaded but never shown.
 */
private val SELECT_TABS = listOf(
    SelectTabItem(0, "资产"), SelectTabItem(1, "负债"), SelectTabItem(2, "权益"), SelectTabItem(3, "成本"), SelectTabItem(4, "损益"),
)

/**
 * Picks the debit (jie) and credit (dai) subject of a bill's voucher; the choice goes back through the
 * params' "event" as jie/jieName/dai/daiName/setting/bsId.
 */
@Composable
fun SubjectsSelectPage(
    params: Map<String, Any?> = emptyMap(),
    navBack: () -> Unit = {},
    navPush: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // The four side states and name are seeded from params and reset whenever params changes.
    val jie = remember(params) { mutableStateOf(params["jie"].asString()) }
    val jieName = remember(params) { mutableStateOf(params["jieName"].asString()) }
    val dai = remember(params) { mutableStateOf(params["dai"].asString()) }
    val daiName = remember(params) { mutableStateOf(params["daiName"].asString()) }
    val name = remember(params) { mutableStateOf(params["name"].asString()) }
    // bindItems stays empty until the second request returns, so until then no row shows the
    // default label.
    val bindItems = remember { mutableStateOf<List<SelectBindItem>>(emptyList()) }
    val subjectLists = remember { mutableStateOf<Map<Int, List<SelectSubItem>>>(emptyMap()) }
    val tab = remember { mutableIntStateOf(0) }
    // The bookset id is read once and reused both for the requests and for the confirm payload.
    val bsId = remember { getBooksetManagerService().getCurrentBsId() }
    val bookId = remember(params) { params["book"].asMap()?.get("bookId").asLong() }
    val linked = LinkedByDefaultFilter(jie, bindItems, name, dai)
    val toggle = ToggleDebitCreditAction(jie, dai, jieName, daiName, subjectLists)

    // The two requests run one after the other in this effect. A null result keeps the previous
    // value, which on first entry is empty.
    LaunchedEffect(params) {
        val uid = getUserService().getRuntimeUserId()
        loadSelectSubjects(uid, bsId, jie.value, dai.value)?.let { subjectLists.value = it }
        loadSelectBindItems(uid, bsId, bookId, params["type"].asInt())?.let { bindItems.value = it }
    }
    Column(Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // Confirm always fires, even with one side empty, and passes setting back unchanged before
        // popping the page.
        NavBar(title = "选择科目", onBackClick = navBack, rightText = "确定", onRightClick = {
            EventUtil.fire(params["event"].asString(), mapOf("jie" to jie.value, "jieName" to jieName.value, "dai" to dai.value,
                "daiName" to daiName.value, "setting" to params["setting"].asString(), "bsId" to bsId))
            navBack()
        })
        Row(Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)), horizontalArrangement = Arrangement.SpaceEvenly) {
            SELECT_TABS.forEach { item ->
                Text(item.name, Modifier.clickable { tab.intValue = item.tabType }.padding(10.dp),
                    color = colorResource(if (tab.intValue == item.tabType) R.color.color_111111 else R.color.color_333333))
            }
        }
        Text("借：${jieName.value}    贷：${daiName.value}", Modifier.padding(15.dp))
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // A tab with no subjects of its type shows an empty list followed by the footer.
            itemsIndexed(subjectLists.value[tab.intValue].orEmpty()) { index, sub ->
                Row(Modifier.fillMaxWidth().height(44.dp).background(colorResource(R.color.color_FFFFFF))
                    .clickable(onClick = SubjectItemClick({ s, _ -> toggle(s) }, sub, index)).padding(horizontal = 15.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("${sub.code} ${sub.fullName}")
                    // jie is checked before dai, so a code chosen on both sides (possible through
                    // params) shows only the debit label.
                    Text(when {
                        sub.code == jie.value -> if (linked(sub)) "借(默认)" else "借"
                        sub.code == dai.value -> if (linked(sub)) "贷(默认)" else "贷"
                        else -> ""
                    })
                }
            }
            item(content = listFooterSpacer)
        }
    }
}

/** A sub is linked by default when the bookset's binding for this item names it on the side it is chosen for. */
internal fun linkedByDefault(
    jie: MutableState<String>, bindItems: MutableState<List<SelectBindItem>>, name: MutableState<String>,
    dai: MutableState<String>, sub: SelectSubItem,
): Boolean {
    // Only the first binding whose item equals name counts; with none, nothing is linked.
    val bind = bindItems.value.firstOrNull { it.item == name.value } ?: return false
    // Example: a binding with jie 1001 and dai 2202. Sub 1001 chosen as jie gives true, sub 1001
    // chosen as dai gives false, and sub 2202 chosen as dai gives true.
    return (sub.code == jie.value && bind.jie == sub.code) || (sub.code == dai.value && bind.dai == sub.code)
}

/** A tap takes the sub off the side it is on; else it fills the debit side first, then the credit side. */
internal fun toggleDebitCredit(
    jie: MutableState<String>, dai: MutableState<String>, jieName: MutableState<String>, daiName: MutableState<String>,
    subjectLists: MutableState<Map<Int, List<SelectSubItem>>>, sub: SelectSubItem,
) {
    // Branch order sets the rule. With jie = 1001 and dai empty, tapping 2202 sets dai. Tapping
    // 3001 then replaces dai, and tapping 1001 clears jie so that the next new tap fills jie
    // again.
    when {
        sub.code == jie.value -> { jie.value = ""; jieName.value = "" }
        sub.code == dai.value -> { dai.value = ""; daiName.value = "" }
        jie.value.isEmpty() -> { jie.value = sub.code; jieName.value = sub.fullName }
        else -> { dai.value = sub.code; daiName.value = sub.fullName }
    }
    // Every tab's list is rebuilt with fresh copies so the selection marks match the new pair and
    // Compose sees a new map value.
    subjectLists.value = subjectLists.value.mapValues { (_, list) ->
        list.map { it.copy(selected = it.code == jie.value || it.code == dai.value) }
    }
}

/** The bookset's enabled subjects (finance/subject/get) by type, with the parent names joined into fullName. */
internal suspend fun loadSelectSubjects(uid: Long, bsId: Long, jie: String, dai: String): Map<Int, List<SelectSubItem>>? = try {
    val res: Map<String, Any?> = httpManager.post("finance/subject/get", mapOf("uid" to uid, "bsId" to bsId))
    // Throwing the custom exception routes the server message to the first catch, separate from
    // the generic network toast.
    if (res["code"].asInt(res["status"].asInt()) != 200) throw SubjectsSelectException(res["msg"].asString("获取科目失败"))
    val all = (res["data"].asMap()?.get("subjects") as? List<*>).orEmpty().mapNotNull { it.asMap() }.map {
        SelectSubItem(it["id"].asLong(), it["code"].asString(), it["parent"].asString(), it["type"].asInt(), it["name"].asString(),
            it["key"].asString(), it["status"].asBoolean(true))
    }
    // The lookup covers disabled subjects too, so a disabled parent still contributes its name.
    val byCode = all.associateBy { it.code }
    // Names are joined from the root down with "_". Example: 1001 "A" with child 100101 "B" gives
    // "A_B". An unknown parent code stops the chain at the subject's own name.
    fun fullName(sub: SelectSubItem): String = byCode[sub.parent]?.let { fullName(it) + "_" + sub.name } ?: sub.name
    // A missing status counts as enabled, and only enabled subjects are kept before they are
    // grouped by type.
    all.filter { it.status }.map { it.copy(fullName = fullName(it), selected = it.code == jie || it.code == dai) }.groupBy { it.type }
} catch (e: SubjectsSelectException) {
    Uni.showToast(e.message ?: "")
    null
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Uni.showToast("网络异常，请稍后再试")
    null
}

/**
 * Unlike loadSelectSubjects, the response code is not checked here. runCatching turns any
 * exception, cancellation included, into a null result with no toast.
 */
internal suspend fun loadSelectBindItems(uid: Long, bsId: Long, bookId: Long, type: Int): List<SelectBindItem>? = runCatching {
    val res: Map<String, Any?> = httpManager.post("finance/subject/bind/get", mapOf("uid" to uid, "type" to type, "bookId" to bookId, "bsId" to bsId))
    (res["data"].asMap()?.get("items") as? List<*>).orEmpty().mapNotNull { it.asMap() }
        .map { SelectBindItem(it["item"].asString(), it["jie"].asString(), it["dai"].asString()) }
}.getOrNull()
