package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Текущий план стриминга для камеры. */
class CurrentStreamingPlan : StreamingPlan() {

    /**
     * Gson also fills StreamingPlan's fields, and a repeated key makes it throw. The read-only URL
     * fields are still set by reflection and stay empty when absent.
     */
    @Expose
    @SerializedName("camera_has_cloud_streaming")
    var camera_has_cloud_streaming: Boolean = false
        private set

    @Expose
    @SerializedName("camera_id")
    var camera_id: Long = 0L
        private set

    /** Ссылка для отображения потока */
    @Expose
    @SerializedName("streaming_url_web")
    val streaming_url_web: String = ""

    /** Ссылка для отображения потока на теле сайта */
    @Expose
    @SerializedName("streaming_url_html")
    val streaming_url_html: String = ""

    /** Ссылка на страничку web-плеера для просмотра онлайн трансляции */
    @Expose
    @SerializedName("streaming_url_player")
    val streaming_url_player: String = ""

}
