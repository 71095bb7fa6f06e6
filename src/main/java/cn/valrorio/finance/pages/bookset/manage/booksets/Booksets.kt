/*
 * Shows the current user's booksets as a selectable list and reports the one that is chosen.
 * ManageBooksetsPage loads all bookset entities off the main thread and keeps those whose userId
 * matches the runtime user. Each kept entity becomes a card whose fields come from the entity's
 * JSON payload, with the entity's own columns as fallbacks. Tapping a card marks it selected,
 * passes its id to booksetManagerService and to storage, fires the route's event if one was given,
 * then calls onBack. The helpers at the end turn loosely typed route params and JSON into Kotlin
 * maps, lists, strings and numbers, defaulting to empty or zero.
 */
package cn.valrorio.finance.pages.bookset.manage.booksets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.finance.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.database.entities.BooksetEntity
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.utils.Logger

import org.json.JSONArray
import org.json.JSONObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ManageBooksetsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {}
) {
    val logger = remember { Logger("ManageBooksetsPage") }
    // Recomputed only when params changes, so the event name and the preselected id are read once
    // for each params value.
    val routeData = remember(params) { params.toBooksetsRouteData() }
    // Read on every recomposition, and it is a key of the load effect below, so a change of user
    // restarts the load.
    val currentUserId = userService.getRuntimeUserId()
    // Starts empty, so until loading finishes the list shows only the bottom spacer.
    var booksets by remember { mutableStateOf(emptyList<BooksetCard>()) }

    LaunchedEffect(params, currentUserId) {
        // A non-positive id counts as no user: the list is cleared and no query runs.
        if (currentUserId <= 0L) {
            booksets = emptyList()
            return@LaunchedEffect
        }

        try {
            // The database read runs on the IO dispatcher, and the result is assigned back on the
            // effect's coroutine.
            val entities = withContext(Dispatchers.IO) {
                dbManager.listBooksetEntities()
            }
            // Filtering happens in memory on the entity's userId, so booksets of every user are
            // read first. A card is marked selected when its bsId equals the route's bsId, and a
            // missing route bsId reads as 0.
            booksets = entities
                .filter { it.userId == currentUserId }
                .map { it.toBooksetCard(routeData.selectedBsId) }
        } catch (error: Throwable) {
            // On failure the error is logged and the list shown before stays in place.
            logger.error("load booksets failed", error)
        }
    }

    // The steps run in a fixed order: local list, service, persisted last id, optional event, then
    // navigation back. Any listener therefore receives the event before onBack runs.
    fun selectBookset(current: BooksetCard) {
        // This copy carries selected = true for the event payload, because the card passed in may
        // still be unselected.
        val selected = current.copy(selected = true)
        // Every card is rebuilt so that only cards with the tapped bsId stay selected.
        booksets = booksets.map { it.copy(selected = it.bsId == current.bsId) }
        booksetManagerService.selectBookset(current.bsId)
        // Storage failures are swallowed, so they cannot stop the event or the navigation.
        runCatching {
            StorageUtil.getInstance().put("lastBooksetId", current.bsId)
        }
        // When the route gave no event name, no event is fired.
        if (routeData.eventName.isNotBlank()) {
            EventUtil.fire(routeData.eventName, selected.toEventData())
        }
        onBack()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = "选择账套",
            onBackClick = onBack
        )

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // bsId is the item key, and Compose requires keys to be unique within the list.
            items(booksets, key = { it.bsId }) { bookset ->
                BooksetItem(
                    card = bookset,
                    isOwner = bookset.uid == currentUserId,
                    onClick = { selectBookset(bookset) }
                )
            }
            item {
                Spacer(modifier = Modifier.height(12.dp))
            }
        }
    }
}

private fun Map<String, Any>.toBooksetsRouteData(): BooksetsRouteData {
    // Values nested under "data" take priority when that value is a map; otherwise the top-level
    // params are read. A "data" value of any other type, such as a JSON string, is ignored.
    val payload = this["data"].asMap() ?: this
    return BooksetsRouteData(
        eventName = payload["event"].asText(),
        selectedBsId = payload["bsId"].asLong()
    )
}

/**
 * A blank or malformed jsonData gives an empty map, and then every card field falls back to the
 * entity.
 */
private fun BooksetEntity.toBooksetCard(selectedBsId: Long): BooksetCard {
    val json = jsonData.asMap()
    // Book entries that are not objects are dropped; a missing id becomes 0 and a missing name
    // becomes empty.
    val books = json["books"].asList()
        .mapNotNull { it.asMap() }
        .map {
            BookLinkInfo(
                bookId = it["bookId"].asLong(),
                bookName = it["bookName"].asText()
            )
        }
    // JSON values win only when they are positive or non-blank. For example, JSON uid "0" with
    // entity uid 7 gives 7, while members "3" parses to 3 and replaces the column.
    val card = BooksetCard(
        uid = json["uid"].asLong().takeIf { it > 0L } ?: uid,
        bsId = json["bsId"].asLong().takeIf { it > 0L } ?: bsId,
        name = json["name"].asText().ifBlank { name },
        members = json["members"].asInt().takeIf { it > 0 } ?: members,
        books = books
    )
    // Selection is decided on the resolved bsId, so a JSON bsId overrides the entity's own bsId
    // for this match.
    return card.copy(selected = selectedBsId == card.bsId)
}

@Composable
private fun BooksetItem(
    card: BooksetCard,
    isOwner: Boolean,
    onClick: () -> Unit
) {
    // Cards with at least one linked book are taller, to fit the extra book row.
    val itemHeight = if (card.books.isNotEmpty()) 80.dp else 65.dp
    val itemShape = RoundedCornerShape(7.5.dp)
    // This source is shared with clickable so the pressed state drives the row background;
    // indication = null turns off the ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Box(
        modifier = Modifier
            .padding(start = 15.dp, top = 10.dp, end = 15.dp)
            .fillMaxWidth()
            .height(itemHeight)
            .clip(itemShape)
    ) {
        // The selection image is drawn first, so it sits beneath the row.
        if (card.selected) {
            Image(
                painter = painterResource(id = R.drawable.xzbj),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
        }
        // The 52 dp end padding keeps the text clear of the check mark and the corner label drawn
        // over the right side.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .clip(itemShape)
                .background(
                    when {
                        // Transparent so the selection image below shows through; the pressed
                        // colour applies only to unselected cards.
                        card.selected -> Color.Transparent
                        isPressed -> colorResource(R.color.color_pressed)
                        else -> colorResource(R.color.color_FFFFFF)
                    }
                )
                .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
                .padding(start = 15.dp, end = 52.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = card.name,
                    color = colorResource(id = R.color.color_000000),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Only the first linked book is shown, even when there are several.
                val firstBook = card.books.firstOrNull()
                if (firstBook != null) {
                    Row(
                        modifier = Modifier.padding(top = 2.5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.link),
                            contentDescription = null,
                            modifier = Modifier.size(14.dp)
                        )
                        Text(
                            text = firstBook.bookName,
                            modifier = Modifier
                                .padding(start = 7.5.dp)
                                .weight(1f),
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(12f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
                Row(
                    modifier = Modifier.padding(top = 2.5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(id = if (isOwner) R.drawable.bookset_root else R.drawable.bookset_member),
                        contentDescription = null,
                        modifier = Modifier
                            .width(63.dp)
                            .height(14.dp),
                        contentScale = ContentScale.Fit
                    )
                    Box(
                        modifier = Modifier
                            .padding(start = 10.dp)
                            .height(18.dp)
                            .border(1.5.dp, colorResource(id = R.color.color_C40000), RoundedCornerShape(4.dp))
                            .padding(horizontal = 2.5.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "${card.members}人",
                            color = colorResource(id = R.color.color_C40000),
                            fontSize = displayService.getFontSize(11f).sp,
                            lineHeight = displayService.getFontSize(11f).sp
                        )
                    }
                }
            }
        }
        // Drawn after the row, so the check mark sits on top in the top-end corner.
        if (card.selected) {
            Image(
                painter = painterResource(id = R.drawable.check),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 12.5.dp, end = 15.dp)
                    .size(17.5.dp)
            )
        }
        // This label is drawn on every card, selected or not, at the bottom-end corner.
        Text(
            text = "会计账套",
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 12.5.dp, bottom = 10.dp),
            color = colorResource(id = R.color.color_DCDCDC),
            fontSize = displayService.getFontSize(14f).sp
        )
    }
}

// Parses a JSON object string; blank or malformed input yields an empty map.
private fun String?.asMap(): Map<String, Any?> {
    if (isNullOrBlank()) {
        return emptyMap()
    }
    return runCatching { JSONObject(this).toMap() }.getOrDefault(emptyMap())
}

/**
 * A LinkedHashMap keeps the JSON key order. Each value goes through normalizeJsonValue, which
 * recurses into nested objects and arrays.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    for (key in keys()) {
        map[key] = opt(key).normalizeJsonValue()
    }
    return map
}

/**
 * Each element is read with opt by index and normalized the same way as object values.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index -> opt(index).normalizeJsonValue() }
}

// Converts nested JSON containers to Kotlin maps/lists and JSONObject.NULL to null.
private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> if (this == JSONObject.NULL) null else this
    }
}

/**
 * Only a value that is already a map is accepted; a JSON string or any other value gives null,
 * unlike the String overload, which parses.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    @Suppress("UNCHECKED_CAST")
    return this as? Map<String, Any?>
}

/**
 * Lists from normalized JSON pass through unchanged, a raw JSONArray is converted, and anything
 * else gives an empty list.
 */
private fun Any?.asList(): List<Any?> {
    return when (this) {
        is List<*> -> this
        is JSONArray -> toListValue()
        else -> emptyList()
    }
}

/**
 * Null becomes empty text and other values use toString, so the number 42 becomes "42".
 */
private fun Any?.asText(): String {
    return when (this) {
        null -> ""
        is String -> this
        else -> toString()
    }
}

/**
 * Fractional numbers are truncated, so 12.9 gives 12; non-numeric strings such as "abc", and all
 * other types, give 0.
 */
private fun Any?.asLong(): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: 0L
        else -> 0L
    }
}

/**
 * Same rules as asLong but narrowed to Int, so a Long outside the Int range wraps around in toInt.
 */
private fun Any?.asInt(): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: 0
        else -> 0
    }
}
