/*
 * Exposes the state's panBy as a plain function taking x and y offsets.
 */
package dev.branebex.composeflow.compose

import dev.branebex.composeflow.runtime.ReactFlowState

internal class ReactFlowPanBy(
    private val state: ReactFlowState,
) : (Double, Double) -> Unit {
    override fun invoke(
        dx: Double,
        dy: Double,
    ) {
        state.panBy(dx, dy)
    }
}
