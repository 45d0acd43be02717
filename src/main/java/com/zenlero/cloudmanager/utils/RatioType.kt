/*
 * Names two aspect ratios, each keyed by a fixed integer id; fromId maps an id back to its
 * constant and throws NoSuchElementException for any id not listed.
 */
package com.zenlero.cloudmanager.utils

import java.util.NoSuchElementException

enum class RatioType(val id : Int) {
    W16H9(0),
    W1H1(1);

    companion object {
        fun fromId(id: Int) : RatioType {
            for (item in RatioType.values()) {
                if (item.id == id) {
                    return item
                }
            }
            throw NoSuchElementException("Array contains no element matching the predicate.")
        }
    }
}
