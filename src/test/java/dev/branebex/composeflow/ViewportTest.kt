/*
 * Checks viewport input and keyboard deletion against a shared ReactFlowState and FlowHost. It
 * covers the control buttons, the wheel, pane drags and taps, the delete keys, the selection box,
 * a platform pinch bridge, and the zoom helpers called directly. Node a and edge ab start
 * selected, so deletion and pane taps have a selection to act on. Each test gets a fresh state and
 * host.
 */
package dev.branebex.composeflow

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import dev.branebex.composeflow.compose.ReactFlow
import dev.branebex.composeflow.compose.interaction.FlowViewportPlatformBridge
import dev.branebex.composeflow.compose.interaction.LocalFlowViewportPlatformBridge
import dev.branebex.composeflow.compose.interaction.zoomAround
import dev.branebex.composeflow.compose.interaction.zoomAroundCanvasCenter
import dev.branebex.composeflow.model.Edge
import dev.branebex.composeflow.model.Node
import dev.branebex.composeflow.model.NodeSelectionChange
import dev.branebex.composeflow.model.Viewport
import dev.branebex.composeflow.model.XYPosition
import dev.branebex.composeflow.runtime.ReactFlowState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/**
 * The opt-in covers the mouse and key test input used below.
 */
@OptIn(ExperimentalTestApi::class)
class ViewportTest {
    @get:Rule
    val rule = createComposeRule()

    private val state = ReactFlowState()
    private val host = FlowHost(
        listOf(Node("a", XYPosition(100.0, 100.0), selected = true), Node("b", XYPosition(500.0, 400.0))),
        listOf(Edge("ab", "a", "b", selected = true)),
    )

    private fun show(fitView: Boolean = false, panOnDrag: Boolean = true, selectionOnDrag: Boolean = false, onPaneClick: () -> Unit = {}) {
        rule.setContent {
            Box(Modifier.size(800.dp, 600.dp)) {
                ReactFlow(
                    nodes = host.nodes, edges = host.edges, state = state, fitView = fitView,
                    onNodesChange = host.onNodesChange, onEdgesChange = host.onEdgesChange,
                    onDelete = { nodes, edges -> host.log += "delete ${nodes.map { it.id }} ${edges.map { it.id }}" },
                    onPaneClick = onPaneClick, panOnDrag = panOnDrag, selectionOnDrag = selectionOnDrag,
                )
            }
        }
    }

    /**
     * Unlike the other tests' drags, this one has a single move and does not wait for idle.
     */
    private fun drag(from: Offset, to: Offset) = rule.onRoot().performTouchInput { down(from); moveTo(to); up() }

    @Test
    fun controlsZoomWithinLimitsAndStopAutoFitUntilFit() {
        show(fitView = true)
        val fitted = state.viewport
        rule.onNodeWithText("+").performClick()
        // Each "+" multiplies the zoom by 1.2. Two "-" presses then give fitted × 1.2 / 1.2 / 1.2
        // = fitted / 1.2.
        assertEquals(fitted.zoom * 1.2, state.viewport.zoom, 1e-9)
        rule.onNodeWithText("-").performClick()
        rule.onNodeWithText("-").performClick()
        assertEquals(fitted.zoom / 1.2, state.viewport.zoom, 1e-9)
        // Auto-fit has stopped: a node change leaves the view alone.
        host.nodes = host.nodes + Node("c", XYPosition(1000.0, 800.0))
        rule.waitForIdle()
        assertEquals(fitted.zoom / 1.2, state.viewport.zoom, 1e-9)
        repeat(12) { rule.onNodeWithText("-").performClick() }
        // The fitted zoom is min(640 / 550, 480 / 340) ≈ 1.164, so one step down gives ≈ 0.97.
        // Twelve more divisions by 1.2 would give ≈ 0.109, which is held at 0.25.
        assertEquals(0.25, state.viewport.zoom, 0.0)
        rule.onNodeWithText("Fit").performClick()
        rule.waitForIdle()
        // The bounds, now 1050 wide, fit in 80% of the canvas again.
        assertEquals(640.0 / 1050, state.viewport.zoom, 1e-9)
    }

    @Test
    fun wheelZoomsAroundThePointer() {
        show()
        rule.onRoot().performMouseInput { moveTo(Offset(200f, 100f)); scroll(-2f) }
        rule.waitForIdle()
        // For two scroll units the expected 1.21 is 1.1 × 1.1.
        assertEquals(1.21, state.viewport.zoom, 1e-9)
        // The world point under the pointer stays there.
        assertEquals(200.0, 200 * 1.21 + state.viewport.x, 1e-6)
        assertEquals(100.0, 100 * 1.21 + state.viewport.y, 1e-6)
    }

    @Test
    fun paneDragPansOnlyWithPanOnDrag() {
        var panOnDrag by mutableStateOf(true)
        rule.setContent {
            Box(Modifier.size(800.dp, 600.dp)) {
                ReactFlow(nodes = host.nodes, edges = host.edges, state = state, fitView = false, panOnDrag = panOnDrag)
            }
        }
        drag(Offset(400f, 20f), Offset(450f, 50f))
        // (400, 20) lies on neither node, and the viewport offset follows the pointer's (50, 30)
        // move.
        assertEquals(Viewport(50.0, 30.0, 1.0), state.viewport)
        panOnDrag = false
        rule.waitForIdle()
        drag(Offset(400f, 20f), Offset(450f, 50f))
        assertEquals(Viewport(50.0, 30.0, 1.0), state.viewport)
    }

    @Test
    fun paneTapClearsTheSelectionAndReportsIt() {
        var paneClicks = 0
        show(onPaneClick = { paneClicks++ })
        // A tap on empty pane is expected to call onPaneClick once and to clear a's and ab's
        // selection through the host's change callbacks.
        rule.onRoot().performTouchInput { down(Offset(400f, 20f)); up() }
        rule.waitForIdle()
        assertEquals(1, paneClicks)
        assertTrue(host.nodes.none { it.selected } && host.edges.none { it.selected })
    }

    @Test
    fun deleteKeysHandOnTheSelectedDeletableItems() {
        // locked is selected but not deletable, so it must stay out of onDelete.
        host.nodes = host.nodes + Node("locked", XYPosition(0.0, 300.0), selected = true, deletable = false)
        show()
        rule.onRoot().performKeyInput { pressKey(Key.Delete) }
        rule.onRoot().performKeyInput { pressKey(Key.Backspace) }
        host.nodes = host.nodes.map { it.copy(selected = false) }
        host.edges = host.edges.map { it.copy(selected = false) }
        rule.waitForIdle()
        rule.onRoot().performKeyInput { pressKey(Key.Delete) }
        // Delete and Backspace each hand on a and ab. The log holds no node or edge changes, and
        // the press after clearing the selection adds nothing.
        assertEquals(listOf("delete [a] [ab]", "delete [a] [ab]"), host.log)
    }

    @Test
    fun selectionDragSelectsTheNodesInTheBox() {
        host.nodes = host.nodes.map { it.copy(selected = it.id == "b") }
        show(selectionOnDrag = true)
        // At the default viewport, the box (50..300, 50..200) contains all of a (100..250,
        // 100..140) and none of b. So a is selected, b is deselected, and the drag does not pan.
        drag(Offset(50f, 50f), Offset(300f, 200f))
        rule.waitForIdle()
        assertEquals(listOf(NodeSelectionChange("a", true), NodeSelectionChange("b", false)), host.log)
        assertEquals(Viewport(), state.viewport)
    }

    @Test
    fun bridgePinchZoomsAroundItsPosition() {
        var pinch: ((Double, Offset) -> Unit)? = null
        // The fake bridge keeps the zoom callback it is given so that the test can call it, and
        // clears it when the returned call runs.
        val bridge = object : FlowViewportPlatformBridge {
            override fun isTrackpadScroll(event: PointerEvent) = false
            override fun startPinchZoom(onZoom: (Double, Offset) -> Unit): () -> Unit {
                pinch = onZoom
                return { pinch = null }
            }
        }
        rule.setContent {
            CompositionLocalProvider(LocalFlowViewportPlatformBridge provides bridge) {
                ReactFlow(nodes = host.nodes, edges = host.edges, state = state, fitView = false)
            }
        }
        // runOnIdle lets composition register the callback first. pinch!! throws if startPinchZoom
        // was never called.
        rule.runOnIdle { pinch!!(1.5, Offset(100f, 100f)) }
        // The world point (100, 100) stays at screen (100, 100): x = 100 - 100 × 1.5 = -50, and
        // the same for y.
        assertEquals(Viewport(-50.0, -50.0, 1.5), state.viewport)
    }

    @Test
    fun zoomStaysWithinLimitsAndKeepsItsPivot() {
        // No composition runs here, so the canvas size is set by hand to give the helper a centre.
        state.setCanvasSize(IntSize(800, 600))
        state.viewport = Viewport(10.0, 20.0, 1.0)
        zoomAroundCanvasCenter(state, 1.5, 0.25, 2.0)
        // The world point at the centre, (390, 280), is still there.
        assertEquals(Viewport(400 - 390 * 1.5, 300 - 280 * 1.5, 1.5), state.viewport)
        zoomAround(state, Offset(0f, 0f), 10.0, 0.25, 2.0)
        // A factor of 10 would pass the maximum, so the zoom is held at 2.0.
        assertEquals(2.0, state.viewport.zoom, 0.0)
        zoomAround(state, Offset(0f, 0f), 0.01, 0.25, 2.0)
        // A factor of 0.01 would fall below the minimum, so the zoom is held at 0.25.
        assertEquals(0.25, state.viewport.zoom, 0.0)
    }
}
