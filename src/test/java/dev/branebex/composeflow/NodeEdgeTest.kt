/*
 * Checks node taps, node drags and edge taps through a FlowHost, so each reported change is fed
 * back before the next gesture continues. state is shared, so a test can set the viewport before
 * show and read it afterwards. drag splits each gesture over two input calls with waitForIdle
 * between them.
 */
package dev.branebex.composeflow

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import dev.branebex.composeflow.compose.ReactFlow
import dev.branebex.composeflow.model.Edge
import dev.branebex.composeflow.model.Node
import dev.branebex.composeflow.model.NodePositionChange
import dev.branebex.composeflow.model.Viewport
import dev.branebex.composeflow.model.XYPosition
import dev.branebex.composeflow.runtime.ReactFlowState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class NodeEdgeTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * JUnit builds a new test-class instance for each test, so every test starts from a default
     * Viewport.
     */
    private val state = ReactFlowState()

    private fun show(host: FlowHost, snapToGrid: Boolean = false) {
        rule.setContent {
            Box(Modifier.size(800.dp, 600.dp)) {
                ReactFlow(
                    nodes = host.nodes, edges = host.edges, state = state, fitView = false, snapToGrid = snapToGrid,
                    onNodesChange = host.onNodesChange, onNodeClick = host.onNodeClick,
                    onEdgeClick = { host.log += "edge ${it.id}" }, onPaneClick = { host.log += "pane" },
                )
            }
        }
    }

    // The caller recomposes halfway, with the node moved, while the pointer is still down.
    private fun drag(from: Offset, to: Offset) {
        rule.onRoot().performTouchInput { down(from); moveTo((from + to) / 2f) }
        rule.waitForIdle()
        rule.onRoot().performTouchInput { moveTo(to); up() }
        rule.waitForIdle()
    }

    @Test
    fun tapOnANodeClicksTheTopOne() {
        val host = FlowHost(listOf(Node("top", XYPosition(100.0, 100.0), zIndex = 1), Node("under", XYPosition(120.0, 110.0))))
        show(host)
        // A drag with equal ends is a tap. At the default 150 x 40 size, (200, 120) lies on both
        // top (100..250, 100..140) and under (120..270, 110..150), and zIndex 1 makes top the one
        // clicked.
        drag(Offset(200f, 120f), Offset(200f, 120f))
        assertEquals("click top", host.log.single())
    }

    @Test
    fun dragMovesTheNodeByThePointerOverTheZoomAndGoesOnFromThere() {
        val host = FlowHost(listOf(Node("a", XYPosition(50.0, 50.0)), Node("fixed", XYPosition(50.0, 150.0), draggable = false)))
        state.viewport = Viewport(zoom = 2.0)
        show(host)
        drag(Offset(150f, 140f), Offset(250f, 200f))
        val moves = host.log.filterIsInstance<NodePositionChange>()
        // Two changes arrive while dragging, one per move, and a final one with dragging false on
        // release.
        assertEquals(listOf(true, true, false), moves.map { it.dragging })
        // At zoom 2, a sits on screen at (100..400, 100..180). The pointer's (100, 60) px move is
        // (50, 30) world units, so (50, 50) becomes (100, 80).
        assertEquals(XYPosition(100.0, 80.0), host.node("a").position)
        // The second drag starts where the first ended: the node's top left is now at (200, 160).
        drag(Offset(250f, 200f), Offset(270f, 200f))
        // A 20 px move at zoom 2 is 10 world units, so x goes from 100 to 110.
        assertEquals(XYPosition(110.0, 80.0), host.node("a").position)
        drag(Offset(150f, 340f), Offset(250f, 400f))
        // On screen, fixed covers (100..400, 300..380), so the drag starts on it, but draggable =
        // false keeps it at (50, 150).
        assertEquals(XYPosition(50.0, 150.0), host.node("fixed").position)
    }

    @Test
    fun dragSnapsStaysInItsExtentAndAutoPansOnlyNearTheEdges() {
        val host = FlowHost(
            listOf(
                Node("snapped", XYPosition(150.0, 150.0)),
                Node("bounded", XYPosition(300.0, 300.0), extent = XYPosition(300.0, 300.0) to XYPosition(345.0, 345.0)),
                Node("edge", XYPosition(600.0, 450.0)),
            )
        )
        show(host, snapToGrid = true)
        // Steps of (5, 1) px add up before snapping to the 15 px grid: (180, 156) snaps to (180, 150).
        rule.onRoot().performTouchInput { down(Offset(200f, 170f)); repeat(6) { moveBy(Offset(5f, 1f)) }; up() }
        rule.waitForIdle()
        assertEquals(XYPosition(180.0, 150.0), host.node("snapped").position)
        drag(Offset(350f, 320f), Offset(550f, 520f))
        // bounded covers (300..450, 300..340). A (200, 200) drag would reach (500, 500), but its
        // extent caps it at (345, 345), which is also a multiple of the 15 px grid.
        assertEquals(XYPosition(345.0, 345.0), host.node("bounded").position)
        // The drag ends at (550, 520), more than 40 px from every edge of the 800 x 600 canvas, so
        // there is no auto-pan.
        assertEquals(Viewport(), state.viewport)
        // A pointer within 40 px of the right edge pans the view by 10 px.
        drag(Offset(650f, 470f), Offset(780f, 470f))
        // An x of -10 is what panBy(10.0, 0.0) gives from the default viewport, so the content
        // moves left.
        assertEquals(Viewport(-10.0, 0.0, 1.0), state.viewport)
    }

    @Test
    fun tapOnAnEdgeClicksItAndBesideItReachesThePane() {
        val host = FlowHost(
            listOf(Node("a", XYPosition(0.0, 100.0)), Node("b", XYPosition(400.0, 100.0))),
            listOf(Edge("ab", "a", "b")),
        )
        show(host)
        // The edge runs straight from (150, 120) to (400, 120).
        drag(Offset(275f, 122f), Offset(275f, 122f))
        // (275, 140) is 20 px below the edge line and off both nodes (a spans x 0..150, b spans x
        // 400..550), so the tap lands on the pane.
        drag(Offset(275f, 140f), Offset(275f, 140f))
        assertEquals(listOf("edge ab", "pane"), host.log)
    }
}
