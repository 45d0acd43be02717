/*
 * Six constants whose ordinals follow declaration order, starting at Default.
 */
package com.zenlero.cloudmanager.devices

enum class FishEyeTypes {
    Default, Sphere, Cylinder, View2, View4, Cylinder_Out
}
