/*
 * Holds a fixed, grouped emoji table and the Compose views that show it. MsgChatJsEmojiPage
 * flattens the groups into one list, cuts it into rows of eight and lays them out in a LazyColumn
 * under a bold heading. EmojiPreviewItem draws each cell by showing the item's alt character.
 * msgEmojiList refers to the same list object as emojiList, so the two cannot differ. EmojiTitle
 * is a separate heading meant for use inside a lazy list item.
 */
package cn.valrorio.msg.pages.msg.chat.js

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.msg.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle

/**
 * The LazyItemScope receiver means this can only be called from inside a lazy list item block; the
 * body uses none of the scope's members.
 */
@Composable
fun LazyItemScope.EmojiTitle(){
    // This heading is 16sp with a 000000 colour, while the preview page's own heading is 18sp with
    // 212121, so the two are styled apart.
    Text(
        text = "表情",
        modifier = Modifier.padding(bottom = 12.dp),
        color = colorResource(R.color.color_000000),
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * 聊天表情数据
 * 共 3 组，24+24+5 = 53 个，每项为 HTML 实体编码及对应的 emoji 字符
 */
val emojiList: List<List<EmojiItem>> =
    listOf(
        listOf(
            EmojiItem("&#128516", "\uD83D\uDE04"),
            EmojiItem("&#128513", "\uD83D\uDE01"),
            EmojiItem("&#128514", "\uD83D\uDE02"),
            EmojiItem("&#128578", "\uD83D\uDE42"),
            EmojiItem("&#128579", "\uD83D\uDE43"),
            EmojiItem("&#128521", "\uD83D\uDE09"),
            EmojiItem("&#128525", "\uD83D\uDE0D"),
            EmojiItem("&#128536", "\uD83D\uDE18"),
            EmojiItem("&#128540", "\uD83D\uDE1C"),
            EmojiItem("&#128541", "\uD83D\uDE1D"),
            EmojiItem("&#129297", "\uD83E\uDD11"),
            EmojiItem("&#129300", "\uD83E\uDD14"),
            EmojiItem("&#128528", "\uD83D\uDE10"),
            EmojiItem("&#128566", "\uD83D\uDE36"),
            EmojiItem("&#128580", "\uD83D\uDE44"),
            EmojiItem("&#129321", "\uD83E\uDD29"),
            EmojiItem("&#129323", "\uD83E\uDD2B"),
            EmojiItem("&#128139", "\uD83D\uDC8B"),
            EmojiItem("&#128526", "\uD83D\uDE0E"),
            EmojiItem("&#128076", "\uD83D\uDC4C"),
            EmojiItem("&#129305", "\uD83E\uDD19"),
            EmojiItem("&#128077", "\uD83D\uDC4D"),
            EmojiItem("&#128591", "\uD83D\uDE4F"),
            EmojiItem("&#128170", "\uD83D\uDCAA"),
        ),
        listOf(
            EmojiItem("&#9996", "✌"),
            EmojiItem("&#128556", "\uD83D\uDE2C"),
            EmojiItem("&#128532", "\uD83D\uDE14"),
            EmojiItem("&#128564", "\uD83D\uDE34"),
            EmojiItem("&#129301", "\uD83E\uDD15"),
            EmojiItem("&#129298", "\uD83E\uDD12"),
            EmojiItem("&#128565", "\uD83D\uDE35"),
            EmojiItem("&#128533", "\uD83D\uDE15"),
            EmojiItem("&#128577", "\uD83D\uDE41"),
            EmojiItem("&#128558", "\uD83D\uDE2E"),
            EmojiItem("&#128563", "\uD83D\uDE33"),
            EmojiItem("&#128551", "\uD83D\uDE27"),
            EmojiItem("&#128557", "\uD83D\uDE2D"),
            EmojiItem("&#128148", "\uD83D\uDC94"),
            EmojiItem("&#128548", "\uD83D\uDE24"),
            EmojiItem("&#128545", "\uD83D\uDE21"),
            EmojiItem("&#128561", "\uD83D\uDE31"),
            EmojiItem("&#127817", "\uD83C\uDF49"),
            EmojiItem("&#127867", "\uD83C\uDF7B"),
            EmojiItem("&#128581", "\uD83D\uDE45"),
            EmojiItem("&#128644", "\uD83D\uDE84"),
            EmojiItem("&#128664", "\uD83D\uDE98"),
            EmojiItem("&#9992", "✈"),
            EmojiItem("&#127861", "\uD83C\uDF75"),
        ),
        listOf(
            EmojiItem("&#9749", "☕"),
            EmojiItem("&#129346", "\uD83E\uDD42"),
            EmojiItem("&#129380", "\uD83E\uDD64"),
            EmojiItem("&#129378", "\uD83E\uDD62"),
            EmojiItem("&#127869", "\uD83C\uDF7D"),
        ),
    )

/** 聊天消息用的表情分组，与 emojiList 相同 */
val msgEmojiList: List<List<EmojiItem>> = emojiList

/** 展平成一维列表 */
fun flattenEmojiList(): List<EmojiItem> = emojiList.flatten()

/** 表情预览页：每行 8 个展示全部表情 */
@Composable
fun MsgChatJsEmojiPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // remember keeps the chunked rows across recompositions, because flattenEmojiList builds a new
    // list on every call. With 53 items, chunked(8) gives six full rows and a last row of 5, and
    // the group boundaries from emojiList are lost.
    val all = remember { flattenEmojiList().chunked(8) }
    // Background is applied before padding, so the white fill also covers the 15dp and 12dp inset
    // area.
    LazyColumn(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_FFFFFF))
                .padding(horizontal = 15.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // The heading is a separate first item, so it scrolls away together with the rows.
        item {
            Text(
                "表情",
                style =
                    TextStyle(
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = colorResource(R.color.color_212121),
                    ),
                modifier = Modifier.padding(bottom = 12.dp),
            )
        }
        // The index is ignored and no key is given, so rows are identified by their position.
        itemsIndexed(all) { _, row ->
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With SpaceBetween, a short row would spread its items across the full width. The
                // 36dp spacers fill the row up to eight slots so the columns line up with the full
                // rows. For the last row of 5, 8 - 5 = 3 spacers are added. Since chunked(8) never
                // yields more than eight items, the repeat count is never negative.
                row.forEach { emoji -> EmojiPreviewItem(emoji) }
                // 不足 8 个时用空白占位，保持对齐
                repeat(8 - row.size) { Spacer(Modifier.size(36.dp)) }
            }
        }
    }
}

/**
 * The 36dp cell size must match the spacer size in MsgChatJsEmojiPage, or the padded last row
 * would no longer line up.
 */
@Composable
private fun EmojiPreviewItem(item: EmojiItem) {
    // clip comes before background so the grey fill takes the 6dp rounded shape.
    Box(
        modifier =
            Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center,
    ) {
        // Only alt is drawn; url plays no part in the preview.
        Text(
            item.alt,
            color = colorResource(R.color.color_000000),
            fontSize = 24.sp,
        )
    }
}
