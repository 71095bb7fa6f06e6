package cn.valrorio.finance.pages.bookset.manage.subject.subject

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Refresher
import cn.valrorio.core.database.entities.BooksetEntity
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.SubjectTreeDisplayRow
import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.SubjectTreeNode
import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.flattenSubjectTreeRows
import org.json.JSONObject

@Composable
private fun SubjectTabs(
    tabs: List<SubjectTabItem>,
    activeTabIndex: Int,
    pagerStatePage: Int,
    onTabClick: (Int) -> Unit,
) {
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(43.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tabs are keyed by type, so each type may appear only once in the list.
        itemsIndexed(
            items = tabs,
            key = { _, item -> item.type },
        ) { index, tab ->
            val interactionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .clickable(
                        interactionSource = interactionSource,
                        indication = ripple(bounded = false),
                    ) {
                        onTabClick(index)
                    }
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = tab.name,
                    fontSize = 15.sp,
                    color = if (index == (if (activeTabIndex >= 0) activeTabIndex else pagerStatePage)) {
                        colorResource(R.color.color_009788)
                    } else {
                        colorResource(R.color.color_333333)
                    },
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

@Composable
private fun SubjectTabPage(
    menuList: List<SubjectTreeNode>,
    refreshKey: Long,
    isRefreshing: Boolean,
    isLoading: Boolean,
    onRefresh: () -> Unit,
    onSubjectClick: (SubjectTreeNode) -> Unit,
) {
    // Flattening runs again only when the node list or refresh key changes; bumping refreshKey
    // forces a rebuild even when the list instance is unchanged.
    val rows = remember(menuList, refreshKey) {
        flattenSubjectTreeRows(menuList)
    }

    Refresher(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (rows.isNotEmpty()) {
                // The row key joins type, code and level, so two rows must not share all three or
                // the lazy list gets duplicate keys.
                items(
                    items = rows,
                    key = { row: SubjectTreeDisplayRow ->
                        "${row.node.type}-${row.node.code}-${row.level}"
                    }
                ) { row ->
                    SubjectTreeRowContent(row = row, onSubjectClick = onSubjectClick)
                }
            } else if (!isLoading) {
                item { DefaultTipComponent() }
            }

            // A trailing spacer is always appended, even when the list is empty or still loading.
            item {
                Spacer(modifier = Modifier.height(60.dp))
            }
        }
    }
}

private fun createSubjectTabs(rule: Int): List<SubjectTabItem> {
    // Rule 1 adds the tab of type 5 between types 1 and 2, so tab order does not follow type order
    // and a tab index is not a type value.
    return if (rule == 1) {
        listOf(
            SubjectTabItem("资产", 0),
            SubjectTabItem("负债", 1),
            SubjectTabItem("共同", 5),
            SubjectTabItem("权益", 2),
            SubjectTabItem("成本", 3),
            SubjectTabItem("损益", 4),
        )
    } else {
        listOf(
            SubjectTabItem("资产", 0),
            SubjectTabItem("负债", 1),
            SubjectTabItem("权益", 2),
            SubjectTabItem("成本", 3),
            SubjectTabItem("损益", 4),
        )
    }
}

private fun BooksetEntity?.parseSubjectBooksetMeta(): SubjectBooksetMeta {
    val json = this?.jsonData?.trim().orEmpty()
    // A null entity, null jsonData or blank text all give the default meta without parsing.
    if (json.isEmpty()) return SubjectBooksetMeta()

    // Any parse failure, such as malformed JSON or a value of the wrong kind, yields the default
    // meta instead of throwing.
    return runCatching {
        val root = JSONObject(json)
        val rule = root.opt("rule").asInt()
        // An empty encoder falls back to the default code segment lengths
        val encoder = root.opt("encoder").asList()
            .map { it.asInt() }
            .ifEmpty { listOf(4, 2, 2, 2) }
        SubjectBooksetMeta(rule = rule, encoder = encoder)
    }.getOrElse {
        SubjectBooksetMeta()
    }
}

private fun Map<String, Any?>.toSubjectTreeNode(): SubjectTreeNode {
    return SubjectTreeNode(
        id = this["id"].asLong(),
        bsId = this["bsId"].asLong(),
        code = this["code"].asString(),
        key = this["key"].asString(),
        name = this["name"].asString(),
        orien = this["orien"].asInt(),
        parent = this["parent"].asString(),
        status = this["status"].asBoolean(defaultValue = true),
        type = this["type"].asInt(),
        isAc = this["isAc"].asBoolean(defaultValue = false),
        isCst = this["isCst"].asBoolean(defaultValue = false),
        acIds = this["acIds"].asLongList(),
        acIgnore = this["acIgnore"].asLongList(),
        children = this["children"].asList().mapNotNull { it.asMap()?.toSubjectTreeNode() },
    )
}

private fun SubjectTreeNode.toRouteMap(): Map<String, Any?> = mapOf(
    "id" to id,
    "bsId" to bsId,
    "code" to code,
    "key" to key,
    "name" to name,
    "orien" to orien,
    "parent" to parent,
    "status" to status,
    "type" to type,
    "isAc" to isAc,
    "isCst" to isCst,
    "acIds" to acIds,
    "acIgnore" to acIgnore,
    "children" to children.map { it.toRouteMap() },
)

private fun List<SubjectTreeNode>.filterByKeyword(keyword: String): List<SubjectTreeNode> {
    val text = keyword.trim()
    // A keyword that is blank after trimming returns the list unchanged.
    if (text.isEmpty()) return this
    // Only top-level nodes are tested; a node is not kept because one of its children matches.
    return filter { subject ->
        subject.name.contains(text) || subject.code.contains(text) || subject.key.contains(text)
    }
}
