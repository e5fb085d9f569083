/*
 * Renders a pannable, zoomable graph of nodes and edges as one composable that takes the node and
 * edge lists from the caller and reports edits back through change callbacks rather than altering
 * the lists. A shared ReactFlowState holds the viewport, canvas size and selected ids, and it is
 * provided to descendants through a composition local along with a connection controller, so node
 * boxes and overlays read the same state. Layers stack from bottom to top: the background, a pane
 * that takes taps and drags, a world layer scaled and shifted by the viewport that holds edges,
 * edge hit areas, labels and nodes, and then the controls, the minimap and the caller's overlay.
 * Effects fit the view to the nodes until the user moves it, copy the lists' selected flags into
 * the state, and forward later selection changes to onSelectionChange.
 */
package dev.branebex.composeflow.compose

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.branebex.composeflow.compose.components.FlowBackground
import dev.branebex.composeflow.compose.components.FlowControls
import dev.branebex.composeflow.compose.components.FlowNodeBox
import dev.branebex.composeflow.compose.components.MiniMap
import dev.branebex.composeflow.compose.interaction.FlowViewportGestureConfig
import dev.branebex.composeflow.compose.interaction.LocalFlowViewportPlatformBridge
import dev.branebex.composeflow.compose.interaction.FlowViewportPlatformGestureEffect
import dev.branebex.composeflow.compose.interaction.SelectionBoxState
import dev.branebex.composeflow.compose.interaction.flowPointerViewportGestures
import dev.branebex.composeflow.compose.interaction.flowViewportPointerTracking
import dev.branebex.composeflow.compose.interaction.flowWheelAndTrackpadViewportGestures
import dev.branebex.composeflow.compose.interaction.rememberFlowViewportInteractionState
import dev.branebex.composeflow.compose.interaction.zoomAroundCanvasCenter
import dev.branebex.composeflow.compose.primitives.EdgeHitAreaOverlay
import dev.branebex.composeflow.compose.primitives.EdgePathStyle
import dev.branebex.composeflow.compose.primitives.EdgeRenderStyle
import dev.branebex.composeflow.compose.primitives.HandleRenderStyle
import dev.branebex.composeflow.compose.primitives.NodeProps
import dev.branebex.composeflow.compose.primitives.NodeRenderStyle
import dev.branebex.composeflow.compose.primitives.anchorFor
import dev.branebex.composeflow.compose.primitives.drawConnectionLine
import dev.branebex.composeflow.compose.primitives.drawFlowEdge
import dev.branebex.composeflow.compose.theme.FlowSizing
import dev.branebex.composeflow.compose.theme.flowBorder
import dev.branebex.composeflow.compose.theme.flowCanvasBackground
import dev.branebex.composeflow.compose.theme.flowPanelSurface
import dev.branebex.composeflow.compose.theme.flowSelection
import dev.branebex.composeflow.compose.theme.flowText
import dev.branebex.composeflow.model.BackgroundVariant
import dev.branebex.composeflow.model.Connection
import dev.branebex.composeflow.model.Edge
import dev.branebex.composeflow.model.EdgeChange
import dev.branebex.composeflow.model.EdgeSelectionChange
import dev.branebex.composeflow.model.FitViewOptions
import dev.branebex.composeflow.model.Handle
import dev.branebex.composeflow.model.HandleType
import dev.branebex.composeflow.model.Node
import dev.branebex.composeflow.model.NodeChange
import dev.branebex.composeflow.model.NodeSelectionChange
import dev.branebex.composeflow.runtime.LocalConnectionController
import dev.branebex.composeflow.runtime.LocalReactFlowState
import dev.branebex.composeflow.runtime.ReactFlowState
import dev.branebex.composeflow.runtime.rememberConnectionController
import dev.branebex.composeflow.runtime.rememberReactFlowState
import kotlinx.coroutines.flow.drop
import kotlin.math.roundToInt

/**
 * The caller owns selection. Pane taps and selection drags only emit NodeSelectionChange and
 * EdgeSelectionChange values through onNodesChange and onEdgesChange, and the screen changes only
 * when the caller passes updated lists back. minZoom and maxZoom bound both the gestures and the
 * zoom buttons.
 */
@Composable
fun ReactFlow(
    nodes: List<Node>,
    edges: List<Edge>,
    modifier: Modifier = Modifier,
    state: ReactFlowState = LocalReactFlowState.current ?: rememberReactFlowState(),
    nodeTypes: Map<String, @Composable (BoxScope.(NodeProps) -> Unit)> = emptyMap(),
    onNodesChange: ((List<NodeChange>) -> Unit)? = null,
    onEdgesChange: ((List<EdgeChange>) -> Unit)? = null,
    onConnect: ((Connection) -> Unit)? = null,
    onNodeClick: ((Node) -> Unit)? = null,
    onEdgeClick: ((Edge) -> Unit)? = null,
    isValidConnection: ((Connection) -> Boolean)? = null,
    onConnectStart: (() -> Unit)? = null,
    onConnectEnd: (() -> Unit)? = null,
    onDelete: ((List<Node>, List<Edge>) -> Unit)? = null,
    onSelectionChange: ((List<Node>, List<Edge>) -> Unit)? = null,
    fitView: Boolean = true,
    fitViewOptions: FitViewOptions = FitViewOptions(),
    showBackground: Boolean = true,
    backgroundVariant: BackgroundVariant = BackgroundVariant.Dots,
    showControls: Boolean = true,
    showMiniMap: Boolean = false,
    minZoom: Double = 0.25,
    maxZoom: Double = 2.0,
    panOnDrag: Boolean = true,
    selectionOnDrag: Boolean = false,
    snapToGrid: Boolean = false,
    snapGrid: Pair<Double, Double>? = Pair(15.0, 15.0),
    autoPanOnNodeDrag: Boolean = true,
    defaultNodeWidth: Dp = FlowSizing.defaultNodeWidth,
    defaultNodeHeight: Dp = FlowSizing.defaultNodeHeight,
    nodeRenderStyle: (Node) -> NodeRenderStyle = { NodeRenderStyle() },
    edgeRenderStyle: (Edge) -> EdgeRenderStyle = { EdgeRenderStyle() },
    edgePathStyle: EdgePathStyle = EdgePathStyle.Bezier,
    handleRenderStyle: (Node, Handle) -> HandleRenderStyle = { _, _ -> HandleRenderStyle() },
    onPaneClick: (() -> Unit)? = null,
    overlay: @Composable BoxScope.(ReactFlowState) -> Unit = {},
    viewportOverlay: @Composable BoxScope.(ReactFlowState) -> Unit = {}
) {
    // This is kept as local state as well as in the state object, so the fit effect restarts when
    // the size changes. It stays IntSize.Zero until the first size pass, which keeps fitting off
    // until then.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    val interactionState = rememberFlowViewportInteractionState()
    val platformBridge = LocalFlowViewportPlatformBridge.current
    // Keyed on the zoom bounds, so the gesture handlers get a new config only when those bounds
    // change.
    val viewportGestureConfig = remember(minZoom, maxZoom) {
        FlowViewportGestureConfig(minZoom = minZoom, maxZoom = maxZoom)
    }
    val density = LocalDensity.current
    // Model node sizes are in pixels. These Dp defaults are converted with the current density and
    // are used for any node whose width or height is null.
    val defaultNodeWidthPx = with(density) { defaultNodeWidth.toPx().toDouble() }
    val defaultNodeHeightPx = with(density) { defaultNodeHeight.toPx().toDouble() }

    // Restarts whenever the nodes, canvas size, fit flag, options or user-modified flag change, so
    // the view refits as nodes are added. This continues until a pan or zoom sets
    // userModifiedViewport, and the fit button clears that flag again.
    LaunchedEffect(nodes, canvasSize, fitView, fitViewOptions, interactionState.userModifiedViewport) {
        // Skips the zero-sized first pass and an empty graph, since neither has bounds to fit.
        if (fitView && canvasSize.width > 0 && canvasSize.height > 0 && nodes.isNotEmpty() && !interactionState.userModifiedViewport) {
            state.fitView(
                nodes = nodes,
                defaultNodeWidthPx = defaultNodeWidthPx,
                defaultNodeHeightPx = defaultNodeHeightPx,
                fitViewOptions = fitViewOptions
            )
        }
    }

    LaunchedEffect(nodes, edges) {
        // Mirrors the lists' selected flags into the state each time either list changes;
        // linkedSetOf keeps the ids in list order.
        state.setSelectedNodeIds(nodes.filter { it.selected }.mapTo(linkedSetOf()) { it.id })
        state.setSelectedEdgeIds(edges.filter { it.selected }.mapTo(linkedSetOf()) { it.id })
    }

    // onSelectionChange hears of each change of the state's selected ids, with the selected items.
    val currentSelectionInputs by rememberUpdatedState(Triple(nodes, edges, onSelectionChange))
    // Keyed on state alone, so the collector outlives list changes; rememberUpdatedState above
    // lets it read the newest lists and callback without restarting.
    LaunchedEffect(state) {
        // snapshotFlow emits only when the pair of id sets differs from its last value, and
        // drop(1) skips the value present at start, so the callback never fires for the initial
        // selection.
        snapshotFlow { state.selectedNodeIds to state.selectedEdgeIds }.drop(1).collect { (nodeIds, edgeIds) ->
            val (currentNodes, currentEdges, onChange) = currentSelectionInputs
            // Ids with no matching item in the current lists drop out here, and the reported items
            // follow list order, not set order.
            onChange?.invoke(currentNodes.filter { it.id in nodeIds }, currentEdges.filter { it.id in edgeIds })
        }
    }

    val focusRequester = remember { FocusRequester() }
    // Focus is requested once, when the canvas first enters composition.
    LaunchedEffect(focusRequester) { focusRequester.requestFocus() }

    val connectionController = rememberConnectionController()
    val selectionBoxState = remember { SelectionBoxState() }

    // Descendants such as node boxes reach the state and connection controller through these
    // locals instead of parameters.
    CompositionLocalProvider(
        LocalReactFlowState provides state,
        LocalConnectionController provides connectionController
    ) {
        // Receives the same state, interaction state and zoom config as the gesture modifiers
        // below, so all of them act on one viewport.
        FlowViewportPlatformGestureEffect(
            state = state,
            interactionState = interactionState,
            gestureConfig = viewportGestureConfig,
            bridge = platformBridge
        )

        BoxWithConstraints(
            modifier = modifier
                .fillMaxSize()
                .background(flowCanvasBackground)
                .onSizeChanged {
                    // The local copy drives the fit effect and node auto-pan, while the state
                    // keeps its own copy for its methods.
                    canvasSize = it
                    state.setCanvasSize(it)
                }
                .onGloballyPositioned {
                    // Records the canvas's top-left corner in window coordinates on each layout
                    // pass, in the interaction state shared with the gesture modifiers.
                    interactionState.updateCanvasOriginInWindow(it.positionInWindow())
                }
                .flowViewportPointerTracking(interactionState)
                .flowWheelAndTrackpadViewportGestures(state, interactionState, viewportGestureConfig, platformBridge)
                .onPreviewKeyEvent(DeleteKeyHandler(onDelete, nodes, edges))
                // The canvas takes focus when shown and when the pane is tapped, so that it sees keys.
                .focusRequester(focusRequester)
                .focusable()
        ) {
            // Drawn outside the clipped box below; it gets the viewport so its pattern can follow
            // pans and zooms.
            if (showBackground) {
                FlowBackground(modifier = Modifier.fillMaxSize(), viewport = state.viewport, variant = backgroundVariant)
            }

            // clipToBounds keeps panned or zoomed content from drawing past the canvas edges.
            Box(modifier = Modifier.fillMaxSize().clipToBounds()) {
                // Rebuilt only when the nodes list changes. If ids repeat, associateBy keeps the
                // last node with that id.
                val nodeById = remember(nodes) { nodes.associateBy { it.id } }

                // Pane background behind the graph: tapping it clears the selection and reports a pane click.
                val handlePaneTap: () -> Unit by rememberUpdatedState {
                    // Pulling focus back to the canvas lets delete keys work after focus was
                    // elsewhere.
                    focusRequester.requestFocus()
                    // Only items that are currently selected get a deselect change, so with
                    // nothing selected both callbacks receive empty lists.
                    onNodesChange?.invoke(nodes.filter { it.selected }.map { NodeSelectionChange(it.id, false) })
                    onEdgesChange?.invoke(edges.filter { it.selected }.map { EdgeSelectionChange(it.id, false) })
                    onPaneClick?.invoke()
                }
                // At the end of a selection drag, the visible nodes wholly inside the box (screen
                // pixels) are selected and the selected ones outside it are deselected.
                val handleSelectionEnd: (Rect) -> Unit by rememberUpdatedState { box ->
                    val viewport = state.viewport
                    // Hidden nodes are left out, so a hidden selected node stays selected. Screen
                    // rect = world * zoom + offset: a node at (100, 50) with zoom 2 and viewport
                    // (10, 20) has left 210 and top 120, and with null width and a 150 px default
                    // its right edge is 510.
                    val changes = nodes.filter { !it.hidden }.mapNotNull { node ->
                        val left = node.position.x * viewport.zoom + viewport.x
                        val top = node.position.y * viewport.zoom + viewport.y
                        val right = left + (node.width ?: defaultNodeWidthPx) * viewport.zoom
                        val bottom = top + (node.height ?: defaultNodeHeightPx) * viewport.zoom
                        // Containment must be whole, so a node only partly inside the box is not
                        // selected and, if it was selected, is deselected.
                        val inside = left >= box.left && top >= box.top && right <= box.right && bottom <= box.bottom
                        when {
                            // Unselectable nodes inside the box yield no change, and an already
                            // selected node inside yields a repeated true change.
                            inside && node.selectable -> NodeSelectionChange(node.id, true)
                            !inside && node.selected -> NodeSelectionChange(node.id, false)
                            else -> null
                        }
                    }
                    // The callback is skipped when no node changes.
                    if (changes.isNotEmpty()) onNodesChange?.invoke(changes)
                }
                // The lambdas call the delegated handlers, which read their State on each call, so
                // gestures always run the newest remembered handler.
                val paneModifier = Modifier
                    .fillMaxSize()
                    .flowPointerViewportGestures(
                        state, interactionState, viewportGestureConfig,
                        onTap = { handlePaneTap() },
                        panOnDrag = panOnDrag,
                        selectionOnDrag = selectionOnDrag,
                        selectionBoxState = selectionBoxState,
                        onSelectionEnd = { handleSelectionEnd(it) }
                    )
                // This empty box exists only to carry the pane gestures beneath the world layer.
                Box(modifier = paneModifier)

                // transformed canvas world layer (edges and nodes)
                Box(modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Reading the viewport inside this block updates the layer when the
                        // viewport changes. A world point (100, 50) with zoom 1.5 and offset (40,
                        // -20) appears at screen (190, 55).
                        translationX = state.viewport.x.toFloat()
                        translationY = state.viewport.y.toFloat()
                        scaleX = state.viewport.zoom.toFloat()
                        scaleY = state.viewport.zoom.toFloat()
                        // The top-left origin makes screen = world * zoom + offset exact. With the
                        // default centre origin, scaling would also shift content by an amount
                        // that depends on the canvas size.
                        transformOrigin = TransformOrigin(0f, 0f)
                    }
                ) {
                    // sortedWith is stable, so edges with equal zIndex keep their list order, and
                    // later edges draw on top.
                    val visibleEdges = edges.filter { !it.hidden }.sortedWith(EdgeZIndexComparator())
                    // Resolve each edge's render style once per composition and note whether any edge
                    // animates its flow.
                    val edgeStyles = visibleEdges.map { it to edgeRenderStyle(it) }
                    // When no edge animates, the Canvas below uses a fixed phase of 0.
                    val anyFlowAnimated = edgeStyles.any { it.second.flowAnimated }

                    // One infinite transition drives the marching dash of every animated edge. The phase is
                    // read only inside the Canvas's DrawScope below, so it animates at draw time without
                    // recomposing.
                    val edgeFlowAnimation = rememberInfiniteTransition(label = "edgeFlow")
                    // The phase runs linearly from 0 to 22 over 700 ms, about 31.4 units per
                    // second, and then restarts at 0.
                    val edgeFlowPhase by edgeFlowAnimation.animateFloat(
                        initialValue = 0f,
                        targetValue = 22f,
                        animationSpec = infiniteRepeatable(tween(700, easing = LinearEasing), RepeatMode.Restart),
                        label = "edgeFlowPhase"
                    )

                    // edges, the pending connection line and the selection box, all in one Canvas
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // The short-circuit means the animated value is not read when no edge
                        // animates, so the running transition does not trigger redraws for it.
                        val flowPhase = if (anyFlowAnimated) edgeFlowPhase else 0f

                        for ((edge, resolvedStyle) in edgeStyles) {
                            // Edges whose source or target id has no node are skipped. nodeById
                            // includes hidden nodes, so an edge to a hidden node still draws.
                            val source = nodeById[edge.source] ?: continue
                            val target = nodeById[edge.target] ?: continue
                            drawFlowEdge(
                                drawScope = this,
                                source = source,
                                target = target,
                                edge = edge,
                                renderStyle = resolvedStyle,
                                pathStyle = edgePathStyle,
                                defaultNodeWidth = defaultNodeWidthPx,
                                defaultNodeHeight = defaultNodeHeightPx,
                                flowPhasePx = flowPhase
                            )
                        }

                        // The pending connection line is drawn while the user drags from a handle.
                        if (connectionController.isConnecting) {
                            val srcNodeId = connectionController.sourceNodeId
                            val srcHandleId = connectionController.sourceHandleId
                            val srcHandleType = connectionController.sourceHandleType
                            val srcNode = srcNodeId?.let { nodeById[it] }
                            // Nothing is drawn until both the source node and the handle type are
                            // known.
                            if (srcNode != null && srcHandleType != null) {
                                val start = anchorFor(srcNode, srcHandleId, srcHandleType, defaultNodeWidthPx, defaultNodeHeightPx)
                                val screenEnd = connectionController.connectionLineEnd
                                // The controller's end point is in screen pixels and is mapped
                                // back to world space as (screen - offset) / zoom, because this
                                // Canvas sits inside the transformed layer. For example, screen
                                // (250, 120) with offset (50, 20) and zoom 2 gives world (100,
                                // 50).
                                val end = Offset(
                                    x = ((screenEnd.x - state.viewport.x) / state.viewport.zoom).toFloat(),
                                    y = ((screenEnd.y - state.viewport.y) / state.viewport.zoom).toFloat()
                                )
                                drawConnectionLine(this, start, end, edgePathStyle, flowSelection)
                            }
                        }

                        if (selectionBoxState.isSelecting) {
                            // The selection rect is in screen pixels and is converted to world
                            // units, so the layer transform puts it back where the pointer drew
                            // it.
                            val sel = selectionBoxState.selectionRect
                            val topLeft = Offset(
                                x = ((sel.left - state.viewport.x) / state.viewport.zoom).toFloat(),
                                y = ((sel.top - state.viewport.y) / state.viewport.zoom).toFloat()
                            )
                            val bottomRight = Offset(
                                x = ((sel.right - state.viewport.x) / state.viewport.zoom).toFloat(),
                                y = ((sel.bottom - state.viewport.y) / state.viewport.zoom).toFloat()
                            )
                            // This draws a faint fill at 8% alpha.
                            drawRect(
                                color = flowSelection.copy(alpha = 0.08f),
                                topLeft = topLeft,
                                size = Size(bottomRight.x - topLeft.x, bottomRight.y - topLeft.y)
                            )
                            // The outline is 1 world unit wide and scales with zoom, so at zoom 2
                            // it covers 2 screen pixels.
                            drawRect(
                                color = flowSelection.copy(alpha = 0.4f),
                                topLeft = topLeft,
                                size = Size(bottomRight.x - topLeft.x, bottomRight.y - topLeft.y),
                                style = Stroke(width = 1f)
                            )
                        }
                    }

                    // Invisible per-edge hit areas that report edge taps.
                    EdgeHitAreaOverlay(
                        edges = edges,
                        nodeById = nodeById,
                        defaultNodeWidth = defaultNodeWidthPx,
                        defaultNodeHeight = defaultNodeHeightPx,
                        onEdgeTap = onEdgeClick
                    )

                    // Gets the same filtered, sorted and styled list as the Canvas, so labels and
                    // lines agree.
                    FlowEdgeLabels(
                        edgeStyles = edgeStyles,
                        nodeById = nodeById,
                        defaultNodeWidth = defaultNodeWidthPx,
                        defaultNodeHeight = defaultNodeHeightPx
                    )

                    // nodes
                    nodes.filter { !it.hidden }.sortedWith(NodeZIndexComparator()).forEach { node ->
                        val customContent = nodeTypes[node.type]
                        // Binds the current node so that the per-handle style callback also
                        // receives its node.
                        val resolvedHandleStyle = { handle: Handle -> handleRenderStyle(node, handle) }
                        FlowNodeBox(
                            node = node,
                            customContent = customContent,
                            onNodeClick = onNodeClick,
                            onNodesChange = onNodesChange,
                            onConnect = onConnect,
                            viewport = state.viewport,
                            renderStyle = nodeRenderStyle(node),
                            handleRenderStyle = resolvedHandleStyle,
                            defaultNodeWidth = defaultNodeWidthPx,
                            defaultNodeHeight = defaultNodeHeightPx,
                            snapToGrid = snapToGrid,
                            snapGrid = snapGrid,
                            autoPanOnNodeDrag = autoPanOnNodeDrag,
                            canvasSize = canvasSize,
                            onAutoPan = ReactFlowPanBy(state),
                            isValidConnection = isValidConnection,
                            onConnectStart = onConnectStart,
                            onConnectEnd = onConnectEnd
                        )
                    }

                    // This overlay sits inside the transformed layer, so its content uses world
                    // coordinates, unlike overlay below, which is in screen space.
                    viewportOverlay(state)
                }

                // The zoom buttons mark the viewport as user-modified, which stops automatic
                // fitting. Zoom out uses the reciprocal factor, so one in and one out return to
                // the starting zoom unless a bound clamped either step. The fit button clears the
                // flag, so fitting resumes on later changes.
                if (showControls) {
                    FlowControls(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(FlowSizing.controlsPadding),
                        viewport = state.viewport,
                        onZoomIn = {
                            interactionState.markViewportAsUserModified()
                            zoomAroundCanvasCenter(state, viewportGestureConfig.controlZoomFactor, minZoom, maxZoom)
                        },
                        onZoomOut = {
                            interactionState.markViewportAsUserModified()
                            zoomAroundCanvasCenter(state, 1.0 / viewportGestureConfig.controlZoomFactor, minZoom, maxZoom)
                        },
                        onFitView = {
                            interactionState.clearUserModifiedViewport()
                            state.fitView(nodes, defaultNodeWidthPx, defaultNodeHeightPx, fitViewOptions)
                        }
                    )
                }

                if (showMiniMap) {
                    MiniMap(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(FlowSizing.minimapPadding),
                        nodes = nodes,
                        edges = edges,
                        defaultNodeWidth = defaultNodeWidthPx,
                        defaultNodeHeight = defaultNodeHeightPx
                    )
                }

                // Composed last, so it draws above the controls and minimap in screen coordinates.
                overlay(state)
            }
        }
    }
}

/**
 * Draws each edge's label centred between its source and target anchors, for edges that are
 * flow-animated, selected or nearly opaque (no interaction).
 */
@Composable
private fun FlowEdgeLabels(
    edgeStyles: List<Pair<Edge, EdgeRenderStyle>>,
    nodeById: Map<String, Node>,
    defaultNodeWidth: Double,
    defaultNodeHeight: Double
) {
    for ((edge, resolvedStyle) in edgeStyles) {
        // Null or blank labels are skipped.
        val text = edge.label?.takeIf { it.isNotBlank() } ?: continue
        // Alpha must be at least 0.9, so an unselected, non-animated edge with alpha 0.5 shows no
        // label.
        val isActive = resolvedStyle.flowAnimated || edge.selected || resolvedStyle.alpha >= 0.9f
        if (!isActive) continue
        val source = nodeById[edge.source] ?: continue
        val target = nodeById[edge.target] ?: continue
        val sourceAnchor = anchorFor(source, edge.sourceHandle, HandleType.Source, defaultNodeWidth, defaultNodeHeight)
        val targetAnchor = anchorFor(target, edge.targetHandle, HandleType.Target, defaultNodeWidth, defaultNodeHeight)
        // This is the midpoint of the straight line between the anchors, not a point on the drawn
        // path: anchors (0, 0) and (200, 100) give (100, 50).
        val midX = (sourceAnchor.point.x + targetAnchor.point.x) / 2f
        val midY = (sourceAnchor.point.y + targetAnchor.point.y) / 2f
        // The style colour overrides the theme text colour, and its alpha is always replaced with
        // 0.96.
        val labelColor = (resolvedStyle.color ?: flowText).copy(alpha = 0.96f)

        Box(
            modifier = Modifier
                .layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                    // Zero-size layout that places the label centred on (midX, midY).
                    layout(0, 0) {
                        placeable.place(
                            x = (midX - placeable.width / 2f).roundToInt(),
                            y = (midY - placeable.height / 2f).roundToInt()
                        )
                    }
                }
                .background(flowPanelSurface, RoundedCornerShape(99.dp))
                .border(1.dp, flowBorder, RoundedCornerShape(99.dp))
                .padding(horizontal = 7.dp, vertical = 2.dp)
        ) {
            // A single line keeps the label's height fixed, so the vertical centring above holds.
            Text(text = text, color = labelColor, fontSize = 8.5.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
        }
    }
}
