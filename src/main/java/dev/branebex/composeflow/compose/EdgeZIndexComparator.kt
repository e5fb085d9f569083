/*
 * Orders edges by ascending zIndex; equal zIndex values compare as ties.
 */
package dev.branebex.composeflow.compose

import dev.branebex.composeflow.model.Edge

class EdgeZIndexComparator : Comparator<Edge> {
    override fun compare(
        a: Edge,
        b: Edge,
    ): Int = compareValues(a.zIndex, b.zIndex)
}
