/*
 * Draws a full-screen list of cars inside a box, with a round image at the bottom end that
 * animates the list back to its first item. The list content lambda is remembered against almost
 * every input, so Compose rebuilds the item set only when one of those inputs changes. Inside that
 * lambda, the cars, the empty flag and the paging condition are read through readCars,
 * readEmptyFlag and readCondition. The list ends either with one empty row or with car rows plus a
 * footer, and a bottom spacer follows in both cases.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

// Another version of the store cars list (moved out unchanged, left out of the build): its list body on a CarItem row, an
// ImmutableSet of selected ids and an edit mask, which no file holds.

// Content of the refresher: the lazy list of cars with its empty, loading and
// bottom-spacer rows, plus the button that scrolls the list back to the top.
@Composable
private fun BoxScope.refresherContent(
  listState: LazyListState,
  carsState: MutableState<List<ShopCar>>,
  emptyState: MutableState<Boolean>,
  companyName: String,
  isEditing: Boolean,
  isSelectable: Boolean,
  showEditMaskState: MutableState<Boolean>,
  showEditMaskValue: State<Boolean>,
  scope: CoroutineScope,
  version: Long,
  selectedIdsState: MutableState<ImmutableSet<String>>,
  screenWidthState: State<Int>,
  conditionState: MutableState<CarsCarCondition>,
  bottomPadding: Float,
  showToTopState: MutableState<Boolean>
) {
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // listState is left out of the remember keys because it reaches the list only through the
        // state parameter, and showToTopState is read outside the list.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0)),
            state = listState,
            content = remember(
                carsState, emptyState, companyName, isEditing, isSelectable, showEditMaskState,
                showEditMaskValue, scope, version, selectedIdsState, screenWidthState, conditionState,
                bottomPadding
            ) {
                {
                    val carsList = readCars(carsState)
                    // An empty list yields a single item keyed "empty" and no footer, so the
                    // loading text never shows under the empty view.
                    if (carsList.isEmpty()) {
                        item("empty") {
                            EmptyCarsView(readEmptyFlag(emptyState))
                        }
                    } else {
                        // The key joins sbId, billId, click and the row index with underscores.
                        // The index keeps keys unique when two cars share the first three values,
                        // but inserting a car above also shifts the keys of every row below it.
                        itemsIndexed(carsList, key = { index, item ->
                            "${item.sbId}_${item.billId}_${item.click}_$index"
                        }) { index, car ->
                            CarItem(
                                carInfo = car,
                                index = index,
                                isEditing = isEditing,
                                isSelectable = isSelectable,
                                companyName = companyName,
                                showEditMaskState = showEditMaskState,
                                showEditMaskValue = showEditMaskValue,
                                scope = scope,
                                version = version,
                                carsState = carsState,
                                selectedIdsState = selectedIdsState,
                                screenWidthState = screenWidthState
                            )
                        }
                        // Added only for a non-empty list. Its text switches to the end-of-list
                        // message once the condition reports isLastPage, and shows the
                        // still-fetching message otherwise.
                        item("loading-text") {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(40.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = if (readCondition(conditionState).isLastPage) "-- 没有更多了 --" else "正在拼命拉取...",
                                    color = colorResource(id = R.color.color_C4C4C4),
                                    fontSize = getDisplayService().getFontSize(13F).sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                    // Always present, so the last row can scroll clear of the bottom inset; with a
                    // bottomPadding of 34 the spacer is 54 dp tall.
                    item("bottom-safe") {
                        Spacer(modifier = Modifier.height((bottomPadding + 20f).dp))
                    }
                }
            }
        )
        if (readShowToTop(showToTopState)) {
            // The button sits at bottomPadding plus 60 dp, which is 40 dp above the spacer height;
            // with a bottomPadding of 34, the 45 dp button sits 94 dp above the box bottom and 10
            // dp from the end.
            Image(
                painter = painterResource(id = R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 10.dp, bottom = (bottomPadding + 60f).dp)
                    .size(45.dp)
                    .clip(CircleShape)
                    .clickable(onClick = remember(scope, listState) {
                        {
                            // The click lambda is remembered on scope and listState, and the
                            // scroll runs in a launched coroutine because animateScrollToItem
                            // suspends.
                            scope.launch {
                                listState.animateScrollToItem(0)
                            }
                        }
                    })
            )
        }
    }
}
