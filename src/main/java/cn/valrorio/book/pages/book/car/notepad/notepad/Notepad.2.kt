package cn.valrorio.book.pages.book.car.notepad.notepad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.CarSystemHeader
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.displayService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Note editor screen. A bill id of zero or less opens a new note; any other id opens an existing
 * one.
 */
@Composable
private fun NotepadScreen(
    params: Map<String, Any>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    val scope = rememberCoroutineScope()
    val isDarkMode by displayService.isDarkMode().collectAsState()
    val pageParams = remember(params) { toNotepadPageParams(params) }
    // Scopes pending uploads to this exact note, as
    // "notepad:<noteType>:<bookId>:<billId>:<callbackId>". Uploads started for another note or
    // callback never merge into this one.
    val imageUploadKey = remember(pageParams) {
        "notepad:" + pageParams.noteType + ":" + pageParams.bookId + ":" + pageParams.billId + ":" + pageParams.callbackId
    }
    val imageUploads = ReliableImageUploadCoordinator.items(imageUploadKey)

    val pageBackground = colorResource(id = R.color.color_F0F0F0)
    val cardBackground = colorResource(id = R.color.color_FFFFFF)
    val inputBackground = colorResource(id = R.color.color_F0F0F0)
    val dividerColor = colorResource(id = R.color.color_DCDCDC)
    val textPrimary = colorResource(id = R.color.color_000000)
    val textSecondary = colorResource(id = R.color.color_606060)
    val textPlaceholder = colorResource(id = R.color.color_A9A9A9)
    val tipColor = colorResource(id = R.color.color_333333)

    // The "新建" and "查看" page types drive the tip text, the footer line, the image row padding and
    // the bottom bar mode.
    var pageType by remember { mutableStateOf(if (pageParams.billId <= 0L) "新建" else "查看") }
    var bill by remember {
        mutableStateOf(if (pageParams.billId <= 0L) ensurePerson(pageParams.notepad) else NotepadData())
    }
    // Keyed on pageParams, so it resets whenever the params change. The upload merge waits on it
    // so images are not added to a bill that initialisation then replaces.
    var formInitialized by remember(pageParams) { mutableStateOf(false) }

    // Moves finished uploads into the note (at most 5 images) and releases them from the coordinator.
    LaunchedEffect(imageUploadKey, imageUploads, formInitialized) {
        // Until the form is ready, finished uploads stay in the coordinator unconsumed. This
        // effect merges them once it reruns.
        if (!formInitialized) return@LaunchedEffect
        val uploaded = imageUploads.filter { it.success }
        // Skips URLs already in the note, so a rerun of this effect does not add them twice.
        val newUrls = uploaded.map { it.url }.filter { !bill.imgList.contains(it) }
        if (newUrls.isNotEmpty()) {
            // Keeps only the first five images. For example, 4 existing plus 3 new gives 5, and
            // the last two new URLs are dropped.
            bill = bill.copy(imgList = (bill.imgList + newUrls).take(5))
        }
        // Every successful upload is consumed, including those dropped by the cap or already
        // present. This stops them from coming back on the next run.
        uploaded.forEach { ReliableImageUploadCoordinator.consume(imageUploadKey, it.uploadId) }
    }

    var overviewAuth by remember { mutableStateOf(true) }
    var emitted by remember { mutableStateOf(false) }
    var visitId by remember { mutableIntStateOf(0) }

    // Runs in this order: permission check, then form setup, then visit id. A failed permission
    // fetch falls back to true, allowing edits, and a failed visit-id fetch falls back to 0.
    LaunchedEffect(pageParams) {
        overviewAuth = runCatching {
            withContext(Dispatchers.IO) { fetchOverviewAuth(pageParams) }
        }.getOrDefault(true)
        // Only this branch sets formInitialized here.
        if (pageParams.billId <= 0L) {
            bill = ensurePerson(pageParams.notepad)
            formInitialized = true
        } else {
            loadDetail()
        }
        visitId = runCatching {
            withContext(Dispatchers.IO) { fetchVisitId() }
        }.getOrDefault(0)
    }

    DisposableEffect(Unit) {
        // Runs once, when the screen leaves composition.
        onDispose { onLeave() }
    }

    val hasUnsavedChanges = rememberHasUnsavedChanges(bill, formInitialized, pageParams)
    // While there are unsaved changes, leaving the page is blocked with a prompt.
    PromptBlockEffect(rememberPromptBlockOwner("car-notepad"), hasUnsavedChanges, "记事本编辑中")

    Box(modifier = Modifier.fillMaxSize().customKeyboardPan().background(pageBackground)) {
        Column(modifier = Modifier.fillMaxSize().background(pageBackground)) {
            NavBar(
                title = pageParams.navTitle,
                showDivider = false,
                backgroundColor = cardBackground,
                titleColor = textPrimary,
                backIconColor = textPrimary,
                onBack = onBack,
                rightContent = { NotepadNavActions(pageParams, onNavigate, tipColor) },
                hasUnsavedChanges = hasUnsavedChanges,
                onSaveBeforeBack = ::onSaveClick
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .background(pageBackground),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (pageParams.carTitle.isNotBlank()) {
                    CarSystemHeader(
                        title = pageParams.carTitle,
                        closed = pageParams.closed,
                        billType = pageParams.billType,
                        firstLicenceDate = pageParams.firstLicenceDate,
                        departureDate = pageParams.departureDate,
                        carType = pageParams.carType,
                        truckType = pageParams.truckType,
                        seatCount = pageParams.seatCount,
                        price = pageParams.headerPrice
                    )
                }
                Column(
                    modifier = Modifier.fillMaxWidth().background(cardBackground),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Editing needs both canModifyInfo and overview permission. The same rule
                    // guards image removal.
                    NotepadTextArea(
                        bill.content,
                        pageParams.canModifyInfo && isOverviewAuth(),
                        textPrimary,
                        textPlaceholder,
                        inputBackground,
                        dividerColor,
                        { bill = bill.copy(content = it) },
                        Modifier.padding(top = 10.dp)
                    )
                    // Only uploads that have not succeeded are shown here. Successful ones appear
                    // through imgList after the merge above.
                    NotepadImagesRow(
                        bill.imgList,
                        imageUploads.filter { !it.success },
                        { index -> previewImage(index) },
                        { index ->
                            if (pageParams.canModifyInfo && isOverviewAuth()) {
                                bill = bill.copy(imgList = bill.imgList.filterIndexed { i, _ -> i != index })
                            }
                        },
                        { pickImages() },
                        { uploadId -> ReliableImageUploadCoordinator.consume(imageUploadKey, uploadId) },
                        Modifier
                            .fillMaxWidth(0.96f)
                            .height(Dp(pageParams.imageRowHeight))
                            .padding(top = 5.dp, bottom = if (pageType == "新建") 10.dp else 5.dp)
                    )
                    Box(modifier = Modifier.fillMaxWidth(0.92f).height(0.5.dp).background(dividerColor))
                    if (pageType == "新建") {
                        Text(
                            text = pageParams.createTipText,
                            modifier = Modifier.fillMaxWidth(0.92f).padding(top = 12.dp, bottom = 10.dp),
                            color = tipColor,
                            fontSize = displayService.getFontSize(11f).sp,
                            lineHeight = displayService.getFontSize(18f).sp
                        )
                    } else {
                        Text(
                            text = "记录人：" + bill.person.name + " " + bill.date,
                            modifier = Modifier.fillMaxWidth(0.92f).padding(top = 10.dp, bottom = 10.dp),
                            color = textSecondary,
                            fontSize = displayService.getFontSize(12f).sp,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
                // Leaves room so the last content can scroll above the bottom bar, which overlays
                // the page.
                Spacer(modifier = Modifier.height(90.dp))
            }
        }
        // Drawn after the column inside the Box, so it sits on top of the scrolling content at the
        // bottom edge.
        NotepadBottomBar(
            pageType == "新建",
            pageParams.billId,
            isDarkMode,
            { onDeleteClick() },
            { onSaveClick() },
            Modifier.align(Alignment.BottomCenter)
        )
    }
}
