/*
 * Renders a customer's follow-up screen as one vertically scrolling column. When not in create
 * mode, it first lists the creator and each follow person with a dial action, then one card per
 * follow record, then an add-record button and a bottom spacer. FollowRecords lays out the
 * sections and passes the caller's callbacks down to PersonCell, RecordCell and AddRecordButton,
 * and RecordCell ends each card with FollowAlarmRow. Each record card is wrapped in a key built
 * from refreshToken plus the record's key or index, so changing refreshToken gives every card a
 * new identity and drops its remembered state. Every text size goes through
 * getDisplayService().getFontSize before it becomes sp.
 */
package cn.valrorio.book.pages.book.customer.create.components.follow_records

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getDisplayService

/**
 * Stateless screen body: it reads only its parameters and reports taps through the three
 * callbacks, so the caller owns the lists and decides what dialing, opening a record or adding one
 * does.
 */
@Composable
fun FollowRecords(
    isCreate: Boolean = true,
    creator: FollowPersonCard = FollowPersonCard(),
    followPersons: List<FollowPersonCard> = emptyList(),
    records: List<FollowRecordCard> = emptyList(),
    refreshToken: Int = 0,
    modifier: Modifier = Modifier,
    onDialPhone: (String) -> Unit = {},
    onRecordClick: (Int) -> Unit = {},
    onAddRecord: () -> Unit = {}
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .background(colorResource(id = R.color.color_F0F0F0))
    ) {
        // In create mode the creator and follow-person rows are skipped entirely, leaving only the
        // record cards and the add button.
        if (!isCreate) {
            PersonCell(
                label = "客户创建人",
                person = creator,
                showBorderTop = false,
                onDialPhone = onDialPhone
            )
            followPersons.forEachIndexed { index, person ->
                val label = if (index == 0) "跟进人" else "跟进人${index + 1}"
                PersonCell(
                    label = label,
                    person = person,
                    showBorderTop = true,
                    onDialPhone = onDialPhone
                )
            }
        }

        // The key keeps each card's composition tied to its record rather than its position, and a
        // new refreshToken forces fresh cards even when the records are unchanged.
        records.forEachIndexed { index, record ->
            key(record.recordKey(refreshToken, index)) {
                // The whole list and the index are passed, not just the record, so the cell can
                // compute its reverse ordinal and report its position back through onRecordClick.
                RecordCell(
                    index = index,
                    records = records,
                    onRecordClick = onRecordClick
                )
            }
        }

        // The gap above the button is 80dp when there are no record cards and 40dp otherwise, so
        // an empty list does not leave the button hugging the person rows.
        AddRecordButton(
            topPadding = if (records.isEmpty()) 80 else 40,
            onClick = onAddRecord
        )

        // Adds 90dp of empty space after the button at the end of the scrolled content.
        Spacer(modifier = Modifier.height(90.dp))
    }
}

@Composable
private fun PersonCell(
    label: String,
    person: FollowPersonCard,
    showBorderTop: Boolean,
    onDialPhone: (String) -> Unit
) {
    // The cell's height is fixed at 50dp; the inner Row uses weight(1f) to take whatever remains
    // after the optional 0.5dp divider, so the cell never grows with its content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
    ) {
        if (showBorderTop) {
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(colorResource(id = R.color.color_DCDCDC))
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = colorResource(id = R.color.color_606060),
                fontSize = getDisplayService().getFontSize(13f).sp
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                ImageThumb(
                    src = person.portrait.avatarSource(),
                    imageWidth = 28.dp,
                    imageHeight = 28.dp,
                    imageBorderRadius = 14.dp,
                    objectFit = ContentScale.Crop
                )
                Column(
                    modifier = Modifier.padding(start = 8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Names that are empty or only whitespace show a placeholder instead of a
                        // blank next to the avatar.
                        Text(
                            text = person.name.trim().ifEmpty { "未命名" },
                            color = colorResource(id = R.color.color_272727),
                            fontWeight = FontWeight.Bold,
                            style = compactPersonTextStyle(14f)
                        )
                        // The phone string is passed to onDialPhone unchanged, even when it is
                        // empty, so the callback must handle that case.
                        Image(
                            painter = painterResource(id = R.drawable.call_phone),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 8.dp)
                                .width(39.dp)
                                .height(13.dp)
                                .clickable { onDialPhone(person.phone) }
                        )
                    }
                    Text(
                        text = person.createTime,
                        color = colorResource(id = R.color.color_8B8B8B),
                        style = compactPersonTextStyle(12f)
                    )
                }
            }
        }
    }
}

@Composable
private fun RecordCell(
    index: Int,
    records: List<FollowRecordCard>,
    onRecordClick: (Int) -> Unit
) {
    // Falls back to a default card when the index is out of range; calls from FollowRecords always
    // pass an index within the list.
    val record = records.getOrNull(index) ?: FollowRecordCard()
    // Modifier order matters here: the 2dp top padding comes before the white background, so a
    // strip of the parent's grey shows between cards; clickable comes before the inner padding, so
    // the padded area also responds to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 2.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable { onRecordClick(index) }
            .padding(horizontal = 15.dp, vertical = 10.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(horizontalAlignment = Alignment.Start) {
                // The ordinal counts down from the list size: with 3 records, index 0 shows 3 and
                // index 2 shows 1.
                Text(
                    text = "第${records.size - index}次跟进",
                    color = colorResource(id = R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = record.type.trim().ifEmpty { "未设置类型" },
                    modifier = Modifier.padding(top = 4.dp),
                    color = colorResource(id = R.color.color_272727),
                    fontSize = getDisplayService().getFontSize(13f).sp
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                ImageThumb(
                    src = record.followPersonPortrait.avatarSource(),
                    imageWidth = 28.dp,
                    imageHeight = 28.dp,
                    imageBorderRadius = 14.dp,
                    objectFit = ContentScale.Crop
                )
                Column(
                    modifier = Modifier.padding(start = 8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = record.followPersonName.trim().ifEmpty { "未命名" },
                        color = colorResource(id = R.color.color_272727),
                        style = compactPersonTextStyle(13f)
                    )
                    Text(
                        text = record.followTime,
                        color = colorResource(id = R.color.color_8B8B8B),
                        style = compactPersonTextStyle(11f)
                    )
                }
            }
        }

        // Missing details show a placeholder; the line height is derived from a base of 18 through
        // the same font-size service, so it stays proportional to the 14 text size.
        Text(
            text = record.details.trim().ifEmpty { "无跟进详情" },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(14f).sp,
            textAlign = TextAlign.Start,
            lineHeight = getDisplayService().getFontSize(18f).sp
        )

        // The thumbnail strip appears only when the record has images. Each 55dp thumbnail sits in
        // a 70dp-tall row with 6dp of bottom padding, and the row scrolls horizontally with its
        // own remembered position.
        if (record.images.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(70.dp)
                    .padding(bottom = 6.dp)
                    .horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.Top
            ) {
                record.images.forEach { source ->
                    ImageThumb(
                        src = source,
                        modifier = Modifier.padding(end = 10.dp),
                        imageWidth = 55.dp,
                        imageHeight = 55.dp,
                        imageBorderRadius = 3.dp,
                        objectFit = ContentScale.Crop
                    )
                }
            }
        }

        FollowAlarmRow(record = record)
    }
}

/**
 * Returns the trimmed string when it is non-blank, and otherwise the default portrait drawable's
 * resource id, so ImageThumb receives either a string source or an Int resource.
 */
private fun String.avatarSource(): Any = trim().ifEmpty { R.drawable.portrait }

/**
 * Builds a key from the token and the trimmed record key, falling back to the index when the key
 * is blank. With refreshToken 2, a key of " a1 " yields "follow_2_a1", and a blank key at index 3
 * yields "follow_2_3". Keyless cards therefore change identity when records are inserted before
 * them.
 */
private fun FollowRecordCard.recordKey(refreshToken: Int, index: Int): String {
    val stableKey = key.trim()
    return if (stableKey.isEmpty()) {
        "follow_${refreshToken}_$index"
    } else {
        "follow_${refreshToken}_$stableKey"
    }
}

/**
 * Sets the line height equal to the resulting font size and removes the platform's extra font
 * padding, so the two stacked lines beside a 28dp avatar stay tight. It is a plain function,
 * called again on every recomposition of its callers.
 */
private fun compactPersonTextStyle(fontSize: Float): TextStyle {
    val scaledFontSize = getDisplayService().getFontSize(fontSize)
    return TextStyle(
        fontSize = scaledFontSize.sp,
        lineHeight = scaledFontSize.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
}

/**
 * Draws a 0.5dp divider and then a row with the reminder label, the record's alarm date and an
 * edit label; all of its data comes from the given record.
 */
@Composable
private fun FollowAlarmRow(record: FollowRecordCard) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(id = R.color.color_DCDCDC))
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "下次跟进提醒时间",
                color = colorResource(id = R.color.color_606060),
                fontSize = getDisplayService().getFontSize(13f).sp
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank alarm date shows a placeholder telling the user no follow-up time has
                // been chosen.
                Text(
                    text = record.alarmDate.trim().ifEmpty { "暂未选择跟进时间" },
                    color = colorResource(id = R.color.color_606060),
                    fontSize = getDisplayService().getFontSize(12f).sp
                )
                Text(
                    text = "修改",
                    modifier = Modifier.padding(start = 10.dp),
                    color = colorResource(id = R.color.color_333333),
                    fontSize = getDisplayService().getFontSize(13f).sp
                )
            }
        }
    }
}

/**
 * Takes the top padding as a plain Int and converts it to dp here, so callers pass bare numbers
 * such as 40 or 80.
 */
@Composable
private fun AddRecordButton(topPadding: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topPadding.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // The button spans 88% of the row width, and its 22dp corner radius is half of its 44dp
        // height, which gives it fully rounded ends; taps call onClick directly.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .height(44.dp)
                .background(
                    color = colorResource(id = R.color.color_00A9A9),
                    shape = RoundedCornerShape(22.dp)
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "添加跟进记录",
                color = colorResource(id = R.color.color_save_text),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
