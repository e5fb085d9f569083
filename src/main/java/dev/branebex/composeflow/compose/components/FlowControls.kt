/*
 * Renders a vertical panel of three square buttons, "+", "-" and "Fit" from top to bottom, and
 * below them the current zoom as a rounded percentage. Each button only calls its paired callback.
 * The panel holds no state: the caller changes the viewport and passes the new one back in for the
 * label to update.
 */
package dev.branebex.composeflow.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.branebex.composeflow.compose.theme.FlowSizing
import dev.branebex.composeflow.compose.theme.flowBorder
import dev.branebex.composeflow.compose.theme.flowPanelSurface
import dev.branebex.composeflow.compose.theme.flowText
import dev.branebex.composeflow.model.Viewport
import kotlin.math.roundToInt

/** A small panel with zoom in (+), zoom out (-) and fit buttons, and the zoom in percent. */
@Composable
internal fun FlowControls(
    modifier: Modifier,
    viewport: Viewport,
    onZoomIn: () -> Unit,
    onZoomOut: () -> Unit,
    onFitView: () -> Unit,
) {
    Column(
        modifier = modifier
            .background(flowPanelSurface, RoundedCornerShape(6.dp))
            .border(1.dp, flowBorder, RoundedCornerShape(6.dp))
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The pairs set the button order, and each click runs only the lambda paired with its
        // label.
        for ((label, onClick) in listOf("+" to onZoomIn, "-" to onZoomOut, "Fit" to onFitView)) {
            // Every button is the same fixed square from FlowSizing.controlButtonSize, whatever
            // the length of its label.
            Box(
                modifier = Modifier.size(FlowSizing.controlButtonSize).clickable(onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = label, color = flowText, fontSize = 14.sp)
            }
        }
        // The zoom is scaled by 100 and rounded, so a zoom of 1.25 shows "125%" and a zoom of
        // 0.666 shows "67%".
        Text(text = "${(viewport.zoom * 100).roundToInt()}%", color = flowText, fontSize = 10.sp)
    }
}
