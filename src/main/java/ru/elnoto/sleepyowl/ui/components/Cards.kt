/*
 * Draws three media cards in Compose: a large featured card, a 2:3 poster and a 16:9 wide tile.
 * Each is built around a fixed-size Box whose modifier chain applies focusCard, then a fixed size,
 * then clickableWithMenu with the model's watch value and the caller's onClick. Inside that Box a
 * RemoteImage fills the cover first, and text, badges and progress lines are aligned to its
 * corners, so later children paint over earlier ones. The cards hold no state of their own and
 * read only their model. The shared pieces below them are sized by fixed dp or by the caller's
 * modifier. The two ImageShade values are handed to RemoteImage by the featured and wide cards.
 */
package ru.elnoto.sleepyowl.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.elnoto.sleepyowl.ui.menu.clickableWithMenu
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

/**
 * Continue-banner hero card. Shows label, title, subtitle, optional
 * description, and a play pill with gradient progress line + remaining
 * time on the right.
 */
@Composable
fun FeaturedCard(
    model: FeaturedModel,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // focusCard leads the chain and so wraps the fixed 410 by 230.5 dp box. clickableWithMenu
    // comes after the size, so it covers that same area, the whole card.
    Box(
        modifier = modifier
            .focusCard(FocusStyle.Featured)
            .size(410.dp, 230.5.dp)
            .clickableWithMenu(model.watch, onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // RemoteImage is the first child, so the shade and all the text draw over it.
        RemoteImage(
            spec = model.image,
            cornerRadius = 11.dp,
            modifier = Modifier.fillMaxSize(),
            shade = FeaturedShade,
        )

        // The stack is anchored to the bottom-start corner with 22dp bottom padding, so it grows
        // upward. When a description is present, the label and title move up rather than the play
        // row moving down.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 20.dp, end = 20.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            BasicText(text = model.label, style = AppType.MonoLabel)
            // The text is one line with no soft wrap. A title wider than the 370dp of text room
            // (410 minus 20 on each side) ends in an ellipsis.
            BasicText(
                text = model.title,
                modifier = Modifier.padding(top = 5.dp),
                style = AppType.Hero,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            BasicText(
                text = model.subtitle,
                modifier = Modifier.padding(top = 4.dp),
                style = AppType.BodyLarge,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            // When description is null it is skipped entirely, so no 7dp gap is left. The 350dp
            // cap keeps it narrower than the 370dp the other lines may use.
            if (model.description != null) {
                BasicText(
                    text = model.description,
                    modifier = Modifier
                        .padding(top = 7.dp)
                        .widthIn(max = 350.dp),
                    style = AppType.Body,
                    maxLines = 2,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // The 11dp top padding separates this row from whichever text line ends up last above
            // it.
            Row(
                modifier = Modifier.padding(top = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                PlayPill()
                Spacer(Modifier.width(10.dp))
                // Row measures weighted children after the others, so the line gets whatever width
                // is left after the pill, the spacers and the remaining-time text. progress is
                // passed here with no null check, so this card always shows at least the track.
                ProgressLine(
                    fraction = model.progress,
                    modifier = Modifier
                        .weight(1f)
                        .height(3.dp),
                )
                // When remaining is null its spacer is skipped too, so the progress line runs to
                // the row's end.
                if (model.remaining != null) {
                    Spacer(Modifier.width(10.dp))
                    // The text keeps MonoMeta's other style values but takes MonoCount's font
                    // size.
                    BasicText(
                        text = model.remaining,
                        style = AppType.MonoMeta.copy(fontSize = AppType.MonoCount.fontSize),
                    )
                }
            }
        }
    }
}

/**
 * 2:3 poster with an optional NEW badge in the top-left, favorite or
 * watched badge in the top-right, an optional text badge and progress line
 * at the bottom of the cover, and the title plus optional caption below.
 */
@Composable
fun PosterCard(
    model: PosterModel,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The column is exactly as wide as the cover, so the title and caption ellipsize at 110dp
    // instead of widening the card.
    Column(
        modifier = modifier.width(110.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // focusCard, the size and clickableWithMenu sit on the cover Box only. The title and
        // caption below it are outside that clickable area.
        Box(
            modifier = Modifier
                .focusCard(FocusStyle.Poster)
                .size(110.dp, 165.dp)
                .clickableWithMenu(model.watch, onClick),
            contentAlignment = Alignment.TopStart,
        ) {
            RemoteImage(
                spec = model.image,
                cornerRadius = 7.dp,
                modifier = Modifier.fillMaxSize(),
            )

            // The NEW badge and the favorite or watched badge sit in opposite top corners with the
            // same 6dp inset, so both can show at once.
            if (model.isNew) {
                NewBadge(Modifier.align(Alignment.TopStart).padding(6.dp))
            }

            // favorite takes precedence over watched. When both are true, only the favorite badge
            // is drawn.
            if (model.favorite) {
                FavoriteBadge(Modifier.align(Alignment.TopEnd).padding(6.dp))
            } else if (model.watched) {
                WatchedBadge(Modifier.align(Alignment.TopEnd).padding(6.dp))
            }

            // The outer 6dp padding insets the pill from the cover edges. The background is
            // applied after it, so the fill covers only the text plus the inner 4 by 1 dp padding.
            if (model.badge != null) {
                BasicText(
                    text = model.badge,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(6.dp)
                        .background(Color(0x9906070C), RoundedCornerShape(3.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                    style = AppType.MonoCaption.copy(color = Color(0xD9FFFFFF)),
                )
            }

            if (model.progress != null) {
                // The 6dp side padding comes before fillMaxWidth, so the line is 110 − 12 = 98dp
                // long. At 2.5dp high, its ends round with a 1.25dp radius.
                ProgressLine(
                    fraction = model.progress,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(horizontal = 6.dp, vertical = 5.dp)
                        .fillMaxWidth()
                        .height(2.5.dp),
                )
            }
        }

        // The title is always present, but the caption below is added only when non-null, so
        // posters in one row can differ in height.
        BasicText(
            text = model.title,
            modifier = Modifier.padding(top = 8.dp),
            style = AppType.PosterTitle,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
        if (model.caption != null) {
            BasicText(
                text = model.caption,
                modifier = Modifier.padding(top = 3.dp),
                style = AppType.MonoCaption,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * 16:9 episode card. A dark gradient shade keeps the title and meta
 * legible over the image. A 3dp progress line sits at the bottom edge when
 * in progress.
 */
@Composable
fun WideCard(
    model: WideModel,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The chain order matches the featured card: focusCard, then the fixed 190 by 107 dp size,
    // then clickableWithMenu over the whole tile.
    Box(
        modifier = modifier
            .focusCard(FocusStyle.Wide)
            .size(190.dp, 107.dp)
            .clickableWithMenu(model.watch, onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        RemoteImage(
            spec = model.image,
            cornerRadius = 8.dp,
            modifier = Modifier.fillMaxSize(),
            shade = WideShade,
        )

        // The 11dp bottom padding keeps the text above the progress line, which spans 5 to 8 dp
        // from the bottom edge, leaving a 3dp gap. The column is placed the same way whether or
        // not progress is set, so the text never shifts when the line appears.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 10.dp, end = 10.dp, bottom = 11.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            BasicText(
                text = model.title,
                style = AppType.CardTitle,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            BasicText(
                text = model.subtitle,
                modifier = Modifier.padding(top = 3.dp),
                style = AppType.MonoMeta,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }

        if (model.progress != null) {
            // With 8dp inset on each side, the line is 190 − 16 = 174dp wide. Unlike the featured
            // card, a null progress here draws nothing, not even the track.
            ProgressLine(
                fraction = model.progress,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(horizontal = 8.dp, vertical = 5.dp)
                    .fillMaxWidth()
                    .height(3.dp),
            )
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────
// Sub-components
// ─────────────────────────────────────────────────────────────────────────

/** Gradient play pill with play icon + label "Продолжить". */
@Composable
internal fun PlayPill(modifier: Modifier = Modifier) {
    // A 28dp height with a 14dp corner radius gives fully round ends. The gradient comes before
    // the padding, so it fills the whole pill, and the 9dp and 12dp padding then insets the icon
    // and label.
    Row(
        modifier = modifier
            .height(28.dp)
            .background(AppColors.PrimaryGradient, RoundedCornerShape(14.dp))
            .padding(start = 9.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // spacedBy places 6dp between this 12dp icon and the label.
        PlayIcon(
            modifier = Modifier.size(12.dp),
        )
        BasicText(
            text = "Продолжить",
            style = AppType.Button,
        )
    }
}

/** NEW pill, top-left of fresh episode posters. */
@Composable
internal fun NewBadge(modifier: Modifier = Modifier) {
    // The background is applied before the inner padding, so the colored pill spans the text plus
    // 4.5 by 2 dp around it. Padding from the caller's modifier comes earlier and stays outside
    // the fill, as with PosterCard's 6dp inset.
    BasicText(
        text = "НОВОЕ",
        modifier = modifier
            .background(AppColors.NewBadge, RoundedCornerShape(3.dp))
            .padding(horizontal = 4.5.dp, vertical = 2.dp),
        style = AppType.MonoBadge.copy(color = Color.White),
    )
}

/** Favorite badge: dark circle with a pink border and a filled heart, top-right. */
@Composable
internal fun FavoriteBadge(modifier: Modifier = Modifier) {
    // Background and border share the same CircleShape. The border is applied after the fill, so
    // the 0.5dp ring at 60% alpha paints over the disc's edge, and the 10dp heart is centered
    // inside.
    Box(
        modifier = modifier
            .size(19.dp)
            .background(Color(0x990A0B10), CircleShape)
            .border(0.5.dp, AppColors.Pink.copy(alpha = 0.6f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(AppIcon.HeartFilled, AppColors.Pink, Modifier.size(10.dp))
    }
}

/** Watched badge: tinted circle with check mark, top-right. */
@Composable
internal fun WatchedBadge(modifier: Modifier = Modifier) {
    // This badge is one dp smaller than FavoriteBadge. AppColors.Green colors both the ring and
    // the 9dp check so they match.
    Box(
        modifier = modifier
            .size(18.dp)
            .background(Color(0x2E7EE0A3), CircleShape)
            .border(0.5.dp, AppColors.Green, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        CheckIcon(modifier = Modifier.size(9.dp), color = AppColors.Green)
    }
}

/** Thin pill-shaped progress line. background track + gradient fill. */
@Composable
internal fun ProgressLine(
    fraction: Float,
    modifier: Modifier = Modifier,
) {
    // Corner radius is half the line height (from the modifier) so the ends
    // are fully rounded; the fill covers the clamped fraction of the width.
    Spacer(
        modifier = modifier.drawWithCache {
            // size is the Spacer's size as set by the caller's modifier. For example, a 3dp-high
            // line gives a 1.5dp radius.
            val radius = size.height / 2f
            // Out-of-range input is pinned: 1.4 draws a full fill and -0.2 draws none. A fraction
            // of 0.25 on the 98dp poster line fills 24.5dp.
            val clamped = fraction.coerceIn(0f, 1f)
            val fillWidth = size.width * clamped
            // The values above are computed in the cache block and reused by this draw lambda. The
            // track is drawn first at full size, so the fill lies on top of it.
            onDrawBehind {
                drawRoundRect(
                    color = AppColors.ProgressTrack,
                    cornerRadius = CornerRadius(radius),
                )
                // When the width is zero the fill is skipped, leaving only the track.
                if (fillWidth > 0f) {
                    drawRoundRect(
                        brush = AppColors.ProgressGradient,
                        size = Size(fillWidth, size.height),
                        cornerRadius = CornerRadius(radius),
                    )
                }
            }
        },
    )
}

/**
 * FeaturedCard passes this shade to RemoteImage. Each stop pairs a position from 0 to 1 with a
 * color, and the last stop at 1.00 is fully transparent.
 */
val FeaturedShade = ImageShade(
    height = 0.80f,
    stops = listOf(
        0.00f to Color(0xF506070C),
        0.60f to Color(0x9906070C),
        1.00f to Color.Transparent,
    ),
)

/**
 * WideCard uses this shade. It has the same structure as FeaturedShade, with a lower height value
 * of 0.70 and its middle stop at 0.75.
 */
val WideShade = ImageShade(
    height = 0.70f,
    stops = listOf(
        0.00f to Color(0xF006070C),
        0.75f to Color(0x4006070C),
        1.00f to Color.Transparent,
    ),
)
