/*
 * Drives ReactFlow with two default-sized nodes and drags between their handle positions on screen
 * to check the connect callbacks. Every callback appends to log, so each assertion checks both
 * which callbacks fired and in what order. The valid field feeds isValidConnection and can be
 * flipped between drags. show must run before drag, because drag acts on the root that setContent
 * builds.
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
import dev.branebex.composeflow.model.Connection
import dev.branebex.composeflow.model.Node
import dev.branebex.composeflow.model.XYPosition
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class ConnectionTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Holds strings for start, end and clicks alongside the Connection objects from onConnect,
     * hence the element type Any.
     */
    private val log = mutableListOf<Any>()
    /**
     * The isValidConnection lambda reads this field at call time, so changing it between drags
     * takes effect without recomposing.
     */
    private var valid = true

    // a's Source handle sits at (150, 120), b's Target handle at (400, 120).
    private val source = Offset(150f, 120f)
    private val target = Offset(400f, 120f)

    private fun show() = rule.setContent {
        Box(Modifier.size(800.dp, 600.dp)) {
            ReactFlow(
                nodes = listOf(Node("a", XYPosition(0.0, 100.0)), Node("b", XYPosition(400.0, 100.0))),
                edges = emptyList(),
                fitView = false,
                onConnectStart = { log += "start" },
                isValidConnection = { valid },
                onConnect = { log += it },
                onConnectEnd = { log += "end" },
                onNodeClick = { log += "click ${it.id}" },
            )
        }
    }

    private fun drag(from: Offset, to: Offset) {
        // Passing through the midpoint gives the gesture two moves before it lifts.
        rule.onRoot().performTouchInput { down(from); moveTo((from + to) / 2f); moveTo(to); up() }
        rule.waitForIdle()
    }

    @Test
    fun dragFromSourceToTargetConnects() {
        show()
        drag(source, target)
        // Connection("a", "b") leaves both handle ids null, which matches the default handles,
        // whose ids are null.
        assertEquals(listOf("start", Connection("a", "b"), "end"), log)
    }

    @Test
    fun targetEndConnectsTheSameWayAndNoConnectionWithoutAValidHandle() {
        show()
        // Starting on b's Target handle still yields a to b, because completeConnection puts the
        // other node first when the drag began on a Target handle.
        drag(target, source)
        assertEquals(listOf("start", Connection("a", "b"), "end"), log)
        log.clear()
        valid = false
        drag(source, target)
        valid = true
        drag(source, Offset(300f, 400f))
        // With valid false, the connection is built but never reaches onConnect. Ending at (300,
        // 400) lies over no handle. Each drag still logs start and end.
        assertEquals(listOf("start", "end", "start", "end"), log)
    }
}
