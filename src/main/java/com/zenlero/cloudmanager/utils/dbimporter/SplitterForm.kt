package com.zenlero.cloudmanager.utils.dbimporter

import org.json.JSONObject

/**
 * A split-screen grid read from JSON: {"rows":R, "cols":C, "set":[{"x":..,"y":..,"w":..,"h":..}]}.
 * Each cell of set gives its column x, row y and its size w x h in grid cells.
 */
class SplitterForm(json: String) {
    class SplitterGeometry(var x: Int, var y: Int, var w: Int, var h: Int)

    var rows: Int
    var cols: Int
    val geometry = ArrayList<SplitterGeometry>()

    init {
        val obj = JSONObject(json)
        rows = obj.getInt("rows")
        cols = obj.getInt("cols")
        val set = obj.getJSONArray("set")
        for (i in 0 until set.length()) {
            val cell = set.getJSONObject(i)
            geometry.add(SplitterGeometry(cell.getInt("x"), cell.getInt("y"), cell.getInt("w"), cell.getInt("h")))
        }
    }

    /**
     * Turns the grid a quarter: rows become columns, and every cell's x/y and w/h swap.
     */
    fun rotate() {
        rows = cols.also { cols = rows }
        for (cell in geometry) {
            cell.x = cell.y.also { cell.y = cell.x }
            cell.w = cell.h.also { cell.h = cell.w }
        }
    }
}
