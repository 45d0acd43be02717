/*
 * Models one streaming plan read from cloud JSON: its id, whether it uses the main stream, its
 * price and how many days it records.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Declared open, so subclasses can add fields to a plan.
 */
open class StreamingPlan{
    @Expose
    @SerializedName("streaming_plan_id")
    var streaming_plan_id: Long = 0
        private set
    @Expose
    @SerializedName("streaming_plan_mainstream")
    var streaming_plan_mainstream: Boolean = false
        private set
    @Expose
    @SerializedName("streaming_plan_price")
    var streaming_plan_price: Long = 0
        private set
    @Expose
    @SerializedName("streaming_plan_recorded_days")
    var streaming_plan_recorded_days: Long = 0
        private set
}
