/*
 * Three horizontal animation directions: left, right, or none at all.
 */
package com.zenlero.cloudmanager.utils

enum class AnimationDirection(){
    LEFT,RIGHT,NONE
}
