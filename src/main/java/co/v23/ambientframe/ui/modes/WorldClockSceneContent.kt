/*
 * Lays out a world clock scene in one of three arrangements: an equal grid, a landscape row or a
 * portrait column. The class is built with the scene, times, face, settings and ink, then invoked
 * as a composable inside a BoxWithConstraints. The box's dp bounds size the clocks, and its pixel
 * bounds scale the hero's motion offset. The motion modifier is applied by the row and column
 * arrangements but not by the grid.
 */
package co.v23.ambientframe.ui.modes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.min

import co.v23.ambientframe.clock.FaceSpec
import co.v23.ambientframe.data.ClockLayout
import co.v23.ambientframe.data.WorldClockSettings
import co.v23.ambientframe.ui.sdp

import java.time.ZonedDateTime

internal class WorldClockSceneContent(
    private val scene: FaceSpec.Scene,
    private val phase: State<Float>,
    private val settings: WorldClockSettings,
    private val local: ZonedDateTime,
    private val others: List<ZonedDateTime>,
    private val face: FaceSpec,
    private val ink: ClockInk,
) {
    /**
     * Calling the instance renders the scene, so it must run in a BoxWithConstraints content
     * lambda that supplies boxScope.
     */
    @Composable
    operator fun invoke(
        boxScope: BoxWithConstraintsScope,
    ) {
        // Dp bounds drive clock and row sizes, while the pixel bounds two lines down turn the
        // fractional offset into translation.
        val w = boxScope.maxWidth
        val h = boxScope.maxHeight
        val wPx = boxScope.constraints.maxWidth.toFloat()
        val hPx = boxScope.constraints.maxHeight.toFloat()
        // Moves the hero clock by the scene's offset for the current phase, scaled to the box size.
        val heroMotion =
            Modifier.graphicsLayer(
                remember(scene, phase, wPx, hPx) {
                    // phase.value is read inside the layer block, not during composition, so each
                    // phase change only re-runs this block and the content does not recompose.
                    val block: GraphicsLayerScope.() -> Unit = {
                        val off = clockOffset(scene, phase.value)
                        translationX = off.first * wPx
                        translationY = off.second * hPx
                    }
                    // Remembering the lambda keeps its identity fixed until scene, the phase State
                    // object or the box size changes, so the modifier is not rebuilt on every
                    // recomposition.
                    block
                },
            )
        // The grid ignores heroMotion, so the clocks in that arrangement do not move with phase.
        if (settings.layout == ClockLayout.GRID) {
            // Local comes first, then the others in list order; the capacity is exact.
            val zones = buildList(others.size + 1) {
                add(local)
                addAll(others)
            }
            EqualGrid(zones, local, face, settings, ink, w, h)
        } else {
            // A square box (w == h) takes the portrait branch.
            if (w > h) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With no other cities the hero takes the whole row. For w=1000dp and h=600dp
                    // the hero size is min(396dp, 380dp) = 380dp.
                    Column(
                        modifier = Modifier.weight(if (others.isEmpty()) 1.0f else 0.55f).then(heroMotion),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        content = { LocalHero(local, face, settings, ink, min(h * 0.66f, w * 0.38f)) },
                    )
                    if (others.isNotEmpty()) {
                        Spacer(Modifier.width(sdp(40)))
                        // Its 0.45 weight pairs with the hero's 0.55. Row height is capped at
                        // sdp(48) or 9% of the height, whichever is smaller.
                        CityList(
                            others,
                            local,
                            face,
                            settings,
                            ink,
                            Modifier.weight(0.45f),
                            min(h * 0.09f, sdp(48)),
                        )
                    }
                }
            } else {
                // The hero and the list are stacked and centred vertically as one block. Both are
                // sized from the width: 72% for the hero and 10% for the list rows.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    content = {
                        Column(
                            modifier = heroMotion,
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                            content = { LocalHero(local, face, settings, ink, w * 0.72f) },
                        )
                        if (others.isNotEmpty()) {
                            Spacer(Modifier.height(sdp(28)))
                            CityList(
                                others,
                                local,
                                face,
                                settings,
                                ink,
                                Modifier.fillMaxWidth(),
                                w * 0.1f,
                            )
                        }
                    },
                )
            }
        }
    }
}
