/*
 * Turns raw touch points into cleaner strokes in two stages: liveSmoothAppend extends the growing
 * list one sample at a time while drawing, and beautify reworks the finished list. Both treat a
 * point as a corner when the turning angle between neighbouring segments reaches CORNER_ANGLE, and
 * leave corners unsmoothed. beautify chains exponential smoothing, recursive Ramer–Douglas–Peucker
 * simplification and a rebuild that densifies curved runs between corners, then restores the exact
 * first and last input points.
 */
package com.tellatia.app.practice

import androidx.compose.ui.geometry.Offset
import kotlin.math.hypot

/** Stroke beautification: EMA smooth → RDP simplify → resample. */
object StrokeBeautifier {

    /** Lightweight pass while the user is still drawing — prevents wobble without over-smoothing. */
    /** alpha: lower = smoother. */
    fun liveSmoothAppend(previous: List<Offset>, newPoint: Offset, alpha: Float = 0.4f): List<Offset> {
        // An empty history starts the stroke with the new point unchanged.
        val last = previous.lastOrNull() ?: return listOf(newPoint)
        if (previous.size >= 2) {
            val prev = previous[previous.size - 2]
            // On a sharp turn the raw point is kept so the corner is not pulled inward.
            if (turningAngle(prev, last, newPoint) >= CORNER_ANGLE) {
                return previous + newPoint
            }
        }
        // Moves alpha of the way from the last point toward the new one, e.g. last (0,0), new
        // (10,0), alpha 0.4 gives (4,0).
        val smoothed = Offset(
            last.x + (newPoint.x - last.x) * alpha,
            last.y + (newPoint.y - last.y) * alpha
        )
        // Smoothed steps under 0.55 px are dropped, and the list is returned as it was.
        if (hypot((smoothed.x - last.x).toDouble(), (smoothed.y - last.y).toDouble()) < 0.55) return previous
        return previous + smoothed
    }

    /** After finger lift: EMA smooth → RDP → corner-preserving resample, keeping the original endpoints. */
    fun beautify(points: List<Offset>, rdpEpsilon: Float = 1.8f): List<Offset> {
        if (points.size < 2) return points
        val start = points.first()
        val end = points.last()
        var pathPts = emaSmooth(points, alpha = 0.22f, refinePass = false)
        pathPts = rdpSimplify(pathPts, rdpEpsilon)
        if (pathPts.size < 2) return listOf(start, end)
        pathPts = rebuildPreservingCorners(pathPts, spacing = 1.25f)
        val out = pathPts.toMutableList()
        // Smoothing lags behind the final sample, so both ends are overwritten with the raw touch
        // points.
        out[0] = start
        out[out.lastIndex] = end
        return out
    }

    /** Keep sharp corners; snap near-straight runs to linear (no wavy beziers). */
    private fun rebuildPreservingCorners(points: List<Offset>, spacing: Float): List<Offset> {
        val corners = cornerIndices(points)
        // With fewer than two corners the whole list is densified as one run.
        if (corners.size < 2) return densifyLinear(points, 0, points.lastIndex, spacing)

        val result = ArrayList<Offset>()
        result.add(points[corners[0]])
        for (i in 0 until corners.lastIndex) {
            val a = corners[i]
            val b = corners[i + 1]
            if (b <= a) continue
            // A run that stays within STRAIGHT_DEVIATION of its chord collapses to a single
            // segment ending at the next corner; other runs follow the polyline, and drop(1) skips
            // the corner point already added.
            if (isStraight(points, a, b)) {
                result.add(points[b])
            } else {
                val seg = densifyLinear(points, a, b, spacing)
                result.addAll(seg.drop(1))
            }
        }
        return result
    }

    private fun cornerIndices(points: List<Offset>): List<Int> {
        // With fewer than three points there is no interior angle to test.
        if (points.size < 3) return listOf(0, points.lastIndex)
        val corners = mutableListOf(0)
        for (i in 1 until points.lastIndex) {
            val angle = turningAngle(points[i - 1], points[i], points[i + 1])
            if (angle >= CORNER_ANGLE) corners.add(i)
        }
        corners.add(points.lastIndex)
        return corners.distinct()
    }

    private fun isStraight(points: List<Offset>, a: Int, b: Int): Boolean {
        if (b - a <= 1) return true
        val pa = points[a]
        val pb = points[b]
        for (i in a + 1 until b) {
            if (perpendicularDistance(points[i], pa, pb) > STRAIGHT_DEVIATION) return false
        }
        return true
    }

    private fun densifyLinear(points: List<Offset>, start: Int, end: Int, spacing: Float): List<Offset> {
        if (end <= start) return listOf(points[start])
        val out = ArrayList<Offset>()
        out.add(points[start])
        for (i in start until end) {
            val a = points[i]
            val b = points[i + 1]
            val len = hypot(b.x - a.x, b.y - a.y)
            // A 5 px segment at spacing 1.25 gives 4 steps at t = 0.25, 0.5, 0.75, 1; the floor of
            // 1 still emits the end of a zero-length segment.
            val steps = (len / spacing).toInt().coerceAtLeast(1)
            for (s in 1..steps) {
                val t = s.toFloat() / steps
                out.add(Offset(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t))
            }
        }
        return out
    }

    private fun emaSmooth(points: List<Offset>, alpha: Float, refinePass: Boolean): List<Offset> {
        if (points.isEmpty()) return points
        val out = ArrayList<Offset>(points.size)
        var prev = points.first()
        out.add(prev)
        for (i in 1 until points.size) {
            val pt = points[i]
            // Corners are taken as-is so smoothing doesn't round them off
            if (i >= 2 && turningAngle(points[i - 2], points[i - 1], pt) >= CORNER_ANGLE) {
                prev = pt
                out.add(prev)
                continue
            }
            prev = Offset(
                prev.x + (pt.x - prev.x) * alpha,
                prev.y + (pt.y - prev.y) * alpha
            )
            out.add(prev)
        }
        if (!refinePass) return out
        return out
    }

    private fun rdpSimplify(points: List<Offset>, epsilon: Float): List<Offset> {
        if (points.size < 3) return points
        var maxDist = 0f
        var index = 0
        val start = points.first()
        val end = points.last()
        // Finds the interior point farthest from the chord between the endpoints.
        for (i in 1 until points.lastIndex) {
            val d = perpendicularDistance(points[i], start, end)
            if (d > maxDist) {
                maxDist = d
                index = i
            }
        }
        return if (maxDist > epsilon) {
            val left = rdpSimplify(points.subList(0, index + 1), epsilon)
            val right = rdpSimplify(points.subList(index, points.size), epsilon)
            // The split point ends the left half and starts the right, so one copy is dropped.
            left.dropLast(1) + right
        } else {
            listOf(start, end)
        }
    }

    private fun perpendicularDistance(p: Offset, a: Offset, b: Offset): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        // A zero-length chord falls back to the plain distance from a.
        if (dx == 0f && dy == 0f) return hypot((p.x - a.x).toDouble(), (p.y - a.y).toDouble()).toFloat()
        // t projects p onto the infinite line through a and b without clamping, so this is
        // distance to the line, not the segment.
        val t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / (dx * dx + dy * dy)
        val proj = Offset(a.x + t * dx, a.y + t * dy)
        return hypot((p.x - proj.x).toDouble(), (p.y - proj.y).toDouble()).toFloat()
    }

    private fun turningAngle(a: Offset, b: Offset, c: Offset): Float {
        val v1x = b.x - a.x
        val v1y = b.y - a.y
        val v2x = c.x - b.x
        val v2y = c.y - b.y
        // Lengths are floored at 0.001 so repeated points avoid division by zero; a zero-length
        // vector then gives dot 0 and an angle of π/2, which counts as a corner.
        val n1 = hypot(v1x.toDouble(), v1y.toDouble()).toFloat().coerceAtLeast(0.001f)
        val n2 = hypot(v2x.toDouble(), v2y.toDouble()).toFloat().coerceAtLeast(0.001f)
        val dot = (v1x / n1) * (v2x / n2) + (v1y / n1) * (v2y / n2)
        // Clamping keeps rounding error from pushing acos out of range; results run from 0 for
        // straight on to π for a full reversal.
        return kotlin.math.acos(dot.coerceIn(-1f, 1f).toDouble()).toFloat()
    }

    /**
     * 0.42 rad is about 24 degrees.
     */
    private const val CORNER_ANGLE = 0.42f // radians — ignore tiny zigzags
    private const val STRAIGHT_DEVIATION = 2.2f // px — 直线段：不画波浪
}
