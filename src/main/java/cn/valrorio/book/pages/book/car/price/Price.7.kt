package cn.valrorio.book.pages.book.car.price

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage

// One price row: title, type picker, optional type icon, value field, tip and an optional divider.
@Composable
private fun PriceTypeRow(
    title: String,
    typeName: String,
    typeIconUrl: String,
    tip: String,
    value: String,
    cursor: Boolean,
    canEdit: Boolean,
    onTypeTap: () -> Unit,
    onValueTap: () -> Unit,
    onReadonlyTap: () -> Unit,
    showDivider: Boolean,
) {
    // Fixed at 51dp: a 50dp content row plus 1dp for the divider. The height stays 51dp when the
    // divider is hidden, so rows keep the same spacing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .height(51.dp)
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(50.dp)) {
            // Any tap not taken by the type picker or icon goes here. When editing is off, every
            // tap area sends onReadonlyTap instead.
            Row(
                modifier = Modifier.fillMaxWidth().height(50.dp)
                    .clickable {
                        if (canEdit) {
                            onValueTap()
                        } else {
                            onReadonlyTap()
                        }
                    }
                    .padding(start = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the title and type picker fill the free width, which pushes the
                // icon and value field to the end.
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = title,
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = getDisplayService().getFontSize(16f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // This clickable sits inside both paddings, so taps on the 14dp gap or the
                    // 10dp side padding fall through to the outer row and open the value, not the
                    // type picker.
                    Row(
                        modifier = Modifier
                            .padding(start = 14.dp)
                            .height(22.dp)
                            .padding(horizontal = 10.dp)
                            .clickable {
                                if (canEdit) {
                                    onTypeTap()
                                } else {
                                    onReadonlyTap()
                                }
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = typeName,
                            color = colorResource(R.color.color_333333),
                            fontSize = getDisplayService().getFontSize(13f).sp,
                            lineHeight = getDisplayService().getFontSize(14f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Icon("\uEAB5", 12f, color = colorResource(R.color.color_8B8B8B), modifier = Modifier.padding(start = 3.dp))
                    }
                }
                // A blank or whitespace-only URL hides the icon box, so no empty 38dp slot is
                // left.
                if (typeIconUrl.isNotBlank()) {
                    Box(
                        modifier = Modifier
                            .width(38.dp)
                            .height(50.dp)
                            .padding(end = 6.dp)
                            .clickable {
                                if (canEdit) {
                                    onTypeTap()
                                } else {
                                    onReadonlyTap()
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        AsyncImage(
                            model = typeIconUrl,
                            contentDescription = null,
                            modifier = Modifier.width(32.dp).height(20.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                PriceValueField(value = value, cursor = cursor)
            }
            // The tip is layered over the bottom of the 50dp row instead of stacked below it. Long
            // tips are cut to one line and do not grow the row.
            Text(
                text = tip,
                modifier = Modifier.align(Alignment.BottomStart).padding(start = 15.dp, bottom = 2.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(10f).sp,
                lineHeight = getDisplayService().getFontSize(11f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        if (showDivider) {
            // The 15dp start padding lines the divider up with the title text.
            Row(
                modifier = Modifier.fillMaxWidth().height(1.dp).padding(start = 15.dp),
                verticalAlignment = Alignment.Top,
            ) {
                HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
            }
        }
    }
}
