/*
 * Draws one node and its handle dots at world positions, then adds hit areas that undo the
 * viewport transform through canvasPixelArea, so pointer input is caught over the node's on-screen
 * rectangle and over each handle's circle in canvas pixels. Node presses go to nodeDragGesture
 * with a node and viewport frozen at press time, and each handle registers its area with the
 * connection controller and runs connectionDragGesture. Every callback is read through
 * rememberUpdatedState, so the long-running pointerInput blocks call the newest lambdas without
 * restarting.
 */
package dev.branebex.composeflow.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import dev.branebex.composeflow.compose.primitives.HandleRenderStyle
import dev.branebex.composeflow.compose.primitives.NodeProps
import dev.branebex.composeflow.compose.primitives.NodeRenderStyle
import dev.branebex.composeflow.compose.primitives.anchorFor
import dev.branebex.composeflow.compose.primitives.canvasPixelArea
import dev.branebex.composeflow.compose.theme.flowSelection
import dev.branebex.composeflow.model.Connection
import dev.branebex.composeflow.model.Handle
import dev.branebex.composeflow.model.Node
import dev.branebex.composeflow.model.NodeChange
import dev.branebex.composeflow.model.Viewport
import dev.branebex.composeflow.runtime.LocalConnectionController
import kotlin.math.roundToInt

/**
 * A node drawn in world units at its position, with its handles; it takes the pointer over its
 * on-screen rectangle (drag, click) and over each handle (connection drag), in canvas pixels.
 */
@Composable
internal fun FlowNodeBox(
    node: Node,
    customContent: (@Composable BoxScope.(NodeProps) -> Unit)?,
    onNodeClick: ((Node) -> Unit)?,
    onNodesChange: ((List<NodeChange>) -> Unit)?,
    onConnect: ((Connection) -> Unit)?,
    viewport: Viewport,
    renderStyle: NodeRenderStyle,
    handleRenderStyle: (Handle) -> HandleRenderStyle,
    defaultNodeWidth: Double,
    defaultNodeHeight: Double,
    snapToGrid: Boolean,
    snapGrid: Pair<Double, Double>?,
    autoPanOnNodeDrag: Boolean,
    canvasSize: IntSize,
    onAutoPan: (Double, Double) -> Unit,
    isValidConnection: ((Connection) -> Boolean)?,
    onConnectStart: (() -> Unit)?,
    onConnectEnd: (() -> Unit)?,
) {
    // Density converts the node's size, treated as pixels at zoom 1, into dp for the size
    // modifier.
    val density = LocalDensity.current
    // A node without its own size takes the defaults, the same fallback that anchorFor and MiniMap
    // use, so dots, edges and map rectangles line up with the box.
    val width = node.width ?: defaultNodeWidth
    val height = node.height ?: defaultNodeHeight
    val shape = RoundedCornerShape(6.dp)
    // The world position is rounded to whole pixels: a position of (10.6, 3.2) gives IntOffset(11,
    // 3).
    Box(
        modifier = Modifier
            .offset { IntOffset(node.position.x.roundToInt(), node.position.y.roundToInt()) }
            .size(with(density) { width.toFloat().toDp() }, with(density) { height.toFloat().toDp() }),
    ) {
        // Custom content replaces the default box entirely, but the handle dots below are still
        // drawn over it.
        if (customContent != null) {
            customContent(NodeProps(node))
        } else {
            // A selected node gets a 2.dp border in flowSelection; any other node gets a 1.dp
            // border in the style's border colour.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(renderStyle.backgroundColor, shape)
                    .border(if (node.selected) 2.dp else 1.dp, if (node.selected) flowSelection else renderStyle.borderColor, shape),
                contentAlignment = Alignment.Center,
            ) {
                // With no label the node's id is shown, cut to a single line.
                Text(text = node.label ?: node.id, color = renderStyle.textColor, maxLines = 1)
            }
        }
    }

    // The gestures read the callbacks through these, so that a new lambda never restarts them.
    val currentOnNodeClick by rememberUpdatedState(onNodeClick)
    val currentOnNodesChange by rememberUpdatedState(onNodesChange)
    val currentOnAutoPan by rememberUpdatedState(onAutoPan)
    // Canvas pixels are world units times zoom plus the viewport shift: a position of (100, 50) at
    // zoom 2 with a viewport of (10, 20) gives a topLeft of (210, 120).
    val zoom = viewport.zoom.toFloat()
    val shift = Offset(viewport.x.toFloat(), viewport.y.toFloat())
    val topLeft = Offset(node.position.x.toFloat(), node.position.y.toFloat()) * zoom + shift
    // The node's on-screen rectangle: a 150 by 40 node at zoom 2 spans 300 by 80 pixels from
    // topLeft.
    val nodeArea = Path().apply { addRect(Rect(topLeft, topLeft + Offset(width.toFloat(), height.toFloat()) * zoom)) }
    // nodeDragGesture reads its node once per press and never returns: it restarts with the node
    // and viewport as they are between presses, and keeps the ones it has while a pointer is down.
    var pressedWith by remember { mutableStateOf<Pair<Node, Viewport>?>(null) }
    // latest always holds this composition's node and viewport, while pressedWith keeps the pair
    // that was current when the press began.
    val latest by rememberUpdatedState(node to viewport)
    // During a press the gesture's keys come from the frozen pair, so recompositions caused by the
    // node moving do not restart the drag.
    val (gestureNode, gestureViewport) = pressedWith ?: latest
    Box(
        modifier = Modifier
            .canvasPixelArea(viewport, nodeArea)
            .pointerInput(Unit) {
                // This block reads every event in the Initial pass, ahead of the Main pass, and
                // consumes nothing.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // While any pointer is down, the first snapshot is kept, or latest is
                        // taken if there is none yet; once all pointers are up it is cleared, so
                        // the next press freezes the node and viewport as they are then.
                        pressedWith = if (event.changes.any { it.pressed }) pressedWith ?: latest else null
                    }
                }
            }
            .pointerInput(gestureNode, gestureViewport.zoom, snapToGrid, snapGrid, autoPanOnNodeDrag, canvasSize) {
                // The keys include only the viewport's zoom, not its x and y, so a pan alone does
                // not restart the gesture.
                awaitPointerEventScope {
                    // Snapping is on only when a grid is given as well as the flag.
                    nodeDragGesture(
                        node = gestureNode,
                        onNodeClick = { currentOnNodeClick?.invoke(it) },
                        onNodesChange = { currentOnNodesChange?.invoke(it) },
                        viewport = gestureViewport,
                        snapToGrid = snapToGrid && snapGrid != null,
                        snapGrid = snapGrid ?: Pair(1.0, 1.0),
                        autoPanOnDrag = autoPanOnNodeDrag,
                        canvasSize = canvasSize,
                        onPanBy = { dx, dy -> currentOnAutoPan(dx, dy) },
                    )
                }
            },
    )

    // One controller comes from the composition and is shared by every handle registered here.
    val connectionController = LocalConnectionController.current
    // A null validator accepts every connection.
    val currentIsValidConnection by rememberUpdatedState(isValidConnection ?: { true })
    val currentOnConnect by rememberUpdatedState(onConnect)
    val currentOnConnectStart by rememberUpdatedState(onConnectStart)
    val currentOnConnectEnd by rememberUpdatedState(onConnectEnd)
    // Each handle gets a dot, a registered area and its own hit area.
    for (handle in node.handles) {
        val style = handleRenderStyle(handle)
        // The anchor is in world units and is the same point that edges start or end at.
        val anchor = anchorFor(node, handle.id, handle.type, defaultNodeWidth, defaultNodeHeight).point
        val sizePx = with(density) { style.size.toPx() }
        // Subtracting half the dot's size centres it on the anchor: an 8-pixel dot at anchor (150,
        // 20) has its top-left at (146, 16).
        Box(
            modifier = Modifier
                .offset { IntOffset((anchor.x - sizePx / 2).roundToInt(), (anchor.y - sizePx / 2).roundToInt()) }
                .size(style.size)
                .background(style.color, CircleShape),
        )
        // The area takes a few pixels more than the dot, so that a small zoom leaves it reachable.
        val handleArea = Rect(anchor * zoom + shift, sizePx * zoom / 2 + 4f)
        // The area is re-registered whenever it moves or the handle changes. onDispose runs what
        // registerHandleArea returned, both before each new registration and when the node leaves
        // composition. As an example, an 8-pixel dot at zoom 0.5 gets a radius of 8 × 0.5 / 2 + 4
        // = 6.
        DisposableEffect(connectionController, node.id, handle, handleArea) {
            onDispose(connectionController.registerHandleArea(node.id, handle, handleArea))
        }
        // The hit area is the oval inscribed in the square handleArea, which makes it a circle
        // around the anchor in canvas pixels.
        Box(
            modifier = Modifier
                .canvasPixelArea(viewport, Path().apply { addOval(handleArea) })
                .pointerInput(connectionController, node.id, handle) {
                    awaitPointerEventScope {
                        // The keys leave out the handle's position, so moving the node does not
                        // restart a connection drag.
                        connectionDragGesture(
                            connectionController = connectionController,
                            node = node,
                            handle = handle,
                            onConnectStart = { currentOnConnectStart?.invoke() },
                            isValidConnection = { currentIsValidConnection(it) },
                            onConnect = { currentOnConnect?.invoke(it) },
                            onConnectEnd = { currentOnConnectEnd?.invoke() },
                        )
                    }
                },
        )
    }
}
