/*
 * Builds a Compose screen where each listed contact gets two switches, one for viewing the ranking
 * list and one for viewing promotion statistics. A remembered PermissionPageState holds the
 * contact list. It is initialised and loaded once when the page enters composition. Taps on a
 * switch launch that state's toggle for the row's list index on a coroutine scope tied to the
 * page. The header labels and each row's switches share one fixed column width, so every label
 * sits above its switch column.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.permission

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R
import cn.valrorio.shop.services.PopularizePermissionContact

import coil.compose.AsyncImage

import kotlinx.coroutines.launch

/**
 * Shared by PermissionHeaderText and PermissionToggleButton. Changing it in one place keeps the
 * header labels aligned with the switch columns beneath them.
 */
private val permissionActionColumnWidth = 65.dp

@Composable
fun ShopPopularizeStatisticsPermissionPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // remember keeps the same state object across recompositions, so the loaded contacts and
    // toggled flags are not reset when the page redraws.
    val state = remember { PermissionPageState() }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // The Unit key makes this run only on first composition, and initContext is called before
    // loadContacts.
    LaunchedEffect(Unit) {
        state.initContext()
        state.loadContacts()
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(title = "设置推广效果权限", onBackClick = {
            Uni.hideLoading()
            onBack()
        })

        PermissionHeader()

        // weight(1f) gives the scrolling list whatever height is left under the nav bar and the
        // fixed 45dp header, so only the rows scroll.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.Start
        ) {
            // Each callback captures the row's position at composition time, and the state's
            // toggle methods are addressed by that index rather than by userId.
            state.contactList.forEachIndexed { index, member ->
                PermissionMemberRow(
                    member = member,
                    onRankClick = { scope.launch { state.toggleRanklist(index) } },
                    onPopularizeClick = { scope.launch { state.togglePopularize(index) } }
                )
            }
        }
    }
}

@Composable
private fun PermissionHeader() {
    val dividerColor = colorResource(R.color.color_F0F0F0)
    // Of the 45dp height, the 5dp grey band at the bottom is fixed and the label row takes the
    // remaining 40dp through weight(1f).
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The empty weighted Box takes up all free width and pushes both labels to the right
            // edge, over the switch columns.
            Box(modifier = Modifier.weight(1f))
            PermissionHeaderText("查看排行榜权限")
            PermissionHeaderText("查看推广统计权限")
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .background(dividerColor)
        )
    }
}

@Composable
private fun PermissionHeaderText(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.width(permissionActionColumnWidth),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // At 52dp inside the 65dp column, the label is left-aligned and may wrap to two lines,
        // which is why an explicit lineHeight is set.
        Text(
            text = text,
            modifier = Modifier.width(52.dp),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(12f).sp,
            textAlign = TextAlign.Start,
            lineHeight = getDisplayService().getFontSize(13f).sp
        )
    }
}

@Composable
private fun PermissionMemberRow(
    member: PermissionMember,
    onRankClick: () -> Unit,
    onPopularizeClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The 50dp row height minus the 0.5dp divider leaves 49.5dp for this row, and the switches
        // fill that height through fillMaxHeight.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the avatar and text block shrink, so a long name is cut off with an
            // ellipsis instead of pushing the switches off screen.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PermissionAvatar(member.portrait)
                Column(
                    modifier = Modifier
                        .padding(start = 7.5.dp)
                        .weight(1f),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = member.name,
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(13f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = getDisplayService().getFontSize(15f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        text = member.role,
                        color = colorResource(R.color.color_606060),
                        fontSize = getDisplayService().getFontSize(10f).sp,
                        lineHeight = getDisplayService().getFontSize(12f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When member.isAdmin() returns true, both switches draw as on whatever the stored
                // flags say, although a tap still calls the toggle.
                PermissionToggleButton(member.isRanklist || member.isAdmin(), onRankClick)
                PermissionToggleButton(member.isPopularize || member.isAdmin(), onPopularizeClick)
            }
        }

        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

@Composable
private fun PermissionAvatar(url: String) {
    // A 35dp background image sits behind a 32dp circular photo, leaving a 1.5dp ring of the
    // background visible on each side.
    Box(
        modifier = Modifier.size(35.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.size(35.dp)
        )
        // A blank URL becomes a null model, so Coil shows the fallback portrait without making a
        // request. The same portrait appears while loading and on error.
        AsyncImage(
            model = url.takeUnless { it.isBlank() },
            contentDescription = null,
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape),
            placeholder = painterResource(R.drawable.portrait),
            error = painterResource(R.drawable.portrait),
            fallback = painterResource(R.drawable.portrait),
            contentScale = ContentScale.Crop
        )
    }
}

@Composable
private fun PermissionToggleButton(
    checked: Boolean,
    onClick: () -> Unit
) {
    // The page keeps its own interaction source so it can read the pressed state itself. With
    // indication set to null there is no ripple, and pressing shows the pressed colour as the
    // background instead.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val pressedColor = colorResource(R.color.color_pressed)
    val pressedBackground = if (pressed) pressedColor else Color.Transparent

    Row(
        modifier = Modifier
            .width(permissionActionColumnWidth)
            .fillMaxHeight()
            .background(pressedBackground)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checked flag picks between the toggle2 and toggle1 drawables, so the switch is a
        // static image with no animation.
        Image(
            painter = painterResource(if (checked) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier.size(width = 37.5.dp, height = 22.5.dp)
        )
    }
}

/**
 * Copies the contact's fields one to one into the page's member model. Any new field shown on the
 * page has to be added to this mapping as well.
 */
internal fun PopularizePermissionContact.toPermissionMember(): PermissionMember {
    return PermissionMember(
        userId = userId,
        name = name,
        portrait = portrait,
        role = role,
        isRanklist = isRanklist,
        isPopularize = isPopularize
    )
}
