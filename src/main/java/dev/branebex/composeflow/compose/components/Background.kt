/*
 * Draws a scrolling grid background on a Canvas in one of three styles chosen by
 * BackgroundVariant. The public Background composable only forwards to FlowBackground, which picks
 * a spacing per variant. It then shifts the pattern by the viewport position reduced modulo that
 * spacing. Drawing starts at that offset and steps by the spacing until it passes the canvas width
 * or height.
 */
package dev.branebex.composeflow.compose.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import dev.branebex.composeflow.compose.theme.flowGridMajor
import dev.branebex.composeflow.compose.theme.flowGridMinor
import dev.branebex.composeflow.compose.theme.flowGridMinorCross
import dev.branebex.composeflow.model.BackgroundVariant
import dev.branebex.composeflow.model.Viewport

/**
 * Supplies defaults (the Dots variant and a default-constructed Viewport) and delegates all
 * drawing to FlowBackground.
 */
@Composable
fun Background(
    modifier: Modifier = Modifier,
    viewport: Viewport = Viewport(),
    variant: BackgroundVariant = BackgroundVariant.Dots,
) {
    FlowBackground(modifier, viewport, variant)
}

@Composable
internal fun FlowBackground(
    modifier: Modifier,
    viewport: Viewport,
    variant: BackgroundVariant,
) {
    Canvas(modifier) {
        // Spacing is in canvas drawing units; for Cross it is the minor grid step, and the major
        // step is derived from it.
        val spacing = when (variant) {
            BackgroundVariant.Dots -> 26f
            BackgroundVariant.Lines -> 36f
            BackgroundVariant.Cross -> 32f
        }

        // Wrap the viewport position into [0, spacing) so the pattern scrolls with the viewport.
        val sx = ((viewport.x % spacing) + spacing) % spacing
        // Worked example for Dots: viewport.y = -10 with spacing 26 gives -10 % 26 = -10, plus 26
        // is 16, and 16 % 26 = 16, so the first row sits at y = 16.
        val sy = ((viewport.y % spacing) + spacing) % spacing

        when (variant) {
            BackgroundVariant.Dots -> {
                // The inner loop restarts y from sy for every column, so a dot lands on every grid
                // intersection; the strict < checks stop before the far edge.
                var x = sx.toFloat()
                while (x < size.width) {
                    var y = sy.toFloat()
                    while (y < size.height) {
                        drawCircle(
                            color = flowGridMinor,
                            radius = 1.2f,
                            center = Offset(x, y),
                        )
                        y += spacing
                    }
                    x += spacing
                }
            }

            // Vertical lines are drawn across the full height first, then horizontal lines across
            // the full width, both at the same spacing.
            BackgroundVariant.Lines -> {
                var x = sx.toFloat()
                while (x < size.width) {
                    drawLine(
                        color = flowGridMinor,
                        start = Offset(x, 0f),
                        end = Offset(x, size.height),
                        strokeWidth = 1f,
                    )
                    x += spacing
                }
                var y = sy.toFloat()
                while (y < size.height) {
                    drawLine(
                        color = flowGridMinor,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = 1f,
                    )
                    y += spacing
                }
            }

            BackgroundVariant.Cross -> {
                val minorSpacing = spacing
                // Every fifth minor line is a major line, so majorSpacing is 160 for Cross.
                val majorSpacing = minorSpacing * 5f
                // Both offsets reduce viewport.x modulo multiples of 32, so major lines fall on
                // minor line positions; e.g. x = -40 gives sx = 24 and majorSx = 120 = 24 + 3 ×
                // 32.
                val majorSx = ((viewport.x % majorSpacing) + majorSpacing) % majorSpacing
                val majorSy = ((viewport.y % majorSpacing) + majorSpacing) % majorSpacing

                var x = sx.toFloat()
                while (x < size.width) {
                    drawLine(
                        color = flowGridMinorCross,
                        start = Offset(x, 0f),
                        end = Offset(x, size.height),
                        strokeWidth = 1f,
                    )
                    x += minorSpacing
                }
                var y = sy.toFloat()
                while (y < size.height) {
                    drawLine(
                        color = flowGridMinorCross,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = 1f,
                    )
                    y += minorSpacing
                }

                // Major lines are drawn after the minor ones, so the thicker major stroke paints
                // over the minor line at the same position.
                var mx = majorSx.toFloat()
                while (mx < size.width) {
                    drawLine(
                        color = flowGridMajor,
                        start = Offset(mx, 0f),
                        end = Offset(mx, size.height),
                        strokeWidth = 1.3f,
                    )
                    mx += majorSpacing
                }
                var my = majorSy.toFloat()
                while (my < size.height) {
                    drawLine(
                        color = flowGridMajor,
                        start = Offset(0f, my),
                        end = Offset(size.width, my),
                        strokeWidth = 1.3f,
                    )
                    my += majorSpacing
                }
            }
        }
    }
}
