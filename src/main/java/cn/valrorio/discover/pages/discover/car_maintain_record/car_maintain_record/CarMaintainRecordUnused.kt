package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.utils.Logger
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.Vin
import cn.valrorio.common.components.VinResult
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.core.services.configService
import cn.valrorio.discover.R
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.ScrollState
import cn.valrorio.common.utils.Uni
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.NavController
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import coil.compose.AsyncImage
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.layout.width
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.services.carService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.delay
import org.json.JSONObject

private val logger = Logger("CarMaintainRecord")
private val logger = Logger("CarMaintainRecord")
private val logger = Logger("CarMaintainRecord")
private val logger = Logger("CarMaintainRecord")
private val MaintainRecordRed = Color(0xFFC40000)
private val MaintainRecordRed = Color(0xFFC40000)
private val MaintainRecordOrange = Color(0xFFF68B00)
private val MaintainRecordRed = Color(0xFFC40000)
private val MaintainRecordRed = Color(0xFFC40000)
private val logger = Logger("CarMaintainRecord")
private val logger = Logger("CarMaintainRecord")
