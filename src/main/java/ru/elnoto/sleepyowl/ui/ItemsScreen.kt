package ru.elnoto.sleepyowl.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jellyfin.sdk.api.client.extensions.imageApi
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.BaseItemKind
import org.jellyfin.sdk.model.api.ImageType
import org.koin.compose.viewmodel.koinViewModel
import ru.elnoto.sleepyowl.ui.components.FocusStyle
import ru.elnoto.sleepyowl.ui.components.RemoteImage
import ru.elnoto.sleepyowl.ui.components.RemoteImageSpec
import ru.elnoto.sleepyowl.ui.components.focusCard
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

/** Экран элементов: постер-карточки (title + kind + MonoCaption). */
@Composable
fun ItemsScreen(
    screen: Screen.Items,
    onOpen: (BaseItemDto) -> Unit,
    viewModel: BrowseViewModel = koinViewModel(),
) {
    val items = remember { mutableStateOf<List<BaseItemDto>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(screen.parentId) {
        runCatching {
            // The error is cleared before each load. After a failure the previous items, or the
            // loading text, stay visible under the message.
            error.value = null
            items.value = viewModel.items(screen.parentId, screen.episodes)
        }.onFailure { error.value = "Не удалось загрузить элементы" }
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        BasicText(screen.title, style = AppType.Display.copy(fontSize = 26.sp))
        error.value?.let { BasicText(it, style = AppType.Body.copy(color = AppColors.Red)) }
        val list = items.value
        if (list == null) {
            BasicText("Загрузка…", style = AppType.Body)
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 160.dp),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                items(list) { item -> Poster(dto = item, library = viewModel.library, modifier = Modifier) { onOpen(item) } }
            }
        }
    }
}

@Composable
fun Poster(
    dto: BaseItemDto,
    library: Library,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val focused: Modifier =
            Modifier
                .focusCard(FocusStyle.Poster)
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clickable(onClick = onClick)
        Box(modifier = focused, contentAlignment = Alignment.TopStart) {
            val url =
                remember(dto.id) {
                    dto.imageTags?.get(ImageType.PRIMARY)?.let { tag ->
                        library.session.api.imageApi.getItemImageUrl(
                            itemId = dto.id,
                            imageType = ImageType.PRIMARY,
                            tag = tag,
                        )
                    }
                }
            RemoteImage(url?.let { RemoteImageSpec(it, null) }, 7.dp, Modifier.fillMaxSize())
            if (url == null) {
                // Фолбэк, если постера нет: название поверх плитки.
                BasicText(dto.name.orEmpty(), modifier = Modifier.padding(8.dp), style = AppType.PosterTitle)
            }
        }
        val kind =
            when (dto.type) {
                BaseItemKind.EPISODE ->
                    listOfNotNull(
                        dto.seriesName,
                        if (dto.parentIndexNumber != null && dto.indexNumber != null) {
                            "S%02dE%02d".format(dto.parentIndexNumber, dto.indexNumber)
                        } else {
                            null
                        },
                        dto.name,
                    ).joinToString(" · ")
                else ->
                    listOfNotNull(dto.name, dto.productionYear?.toString())
                        .joinToString(" · ")
            }
        BasicText(kind, style = AppType.MonoCaption, overflow = TextOverflow.Ellipsis, maxLines = 2)
    }
}
