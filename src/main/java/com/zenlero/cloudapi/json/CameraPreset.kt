package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * In a grid of 4 cells, camera_position runs from 0 to 3. An unset position defaults to 0.
 */
class CameraPreset : Serializable {

    @Expose
    @SerializedName("camera_id")
    var camera_id: Long = 0L

    /** Номер положения (элемента отображения в сетке): от 0 до (n-1), где n-число элементов сетки */
    @Expose
    @SerializedName("camera_position")
    var camera_position: Int = 0

}
