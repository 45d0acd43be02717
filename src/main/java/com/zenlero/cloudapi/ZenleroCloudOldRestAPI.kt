/*
 * Declares, as a Retrofit service interface, every HTTP call this client can make to one remote
 * service, grouped by path prefix into rest/, restProtected/, restProtected/satel/ and a few calls
 * at the host root. Every method except getVideoPlaybackM3U is a POST with a form-encoded body
 * holding a single field named json. That field's value is the request object turned into a string
 * by the string converter registered on the Retrofit instance, or by toString() if none is
 * registered. A method only builds a Call: nothing is sent until the caller runs execute() or
 * enqueue(), and a Call can run only once, so a repeat needs clone(). Paths that begin with a
 * slash resolve from the host root, while paths without one resolve under the base URL's path, so
 * the two forms reach the same endpoint only when the base URL has no path.
 */
package com.zenlero.cloudapi

import com.zenlero.cloudapi.json.AddAlarmSchedulerPresetResponse
import com.zenlero.cloudapi.json.AddCameraGroupRequest
import com.zenlero.cloudapi.json.AddCameraGroupResponse
import com.zenlero.cloudapi.json.AddRecordingSchedulerPresetResponse
import com.zenlero.cloudapi.json.AddSharedAccessForCameraRequest
import com.zenlero.cloudapi.json.AddUserDeviceRequest
import com.zenlero.cloudapi.json.AddUserViewPresetRequest
import com.zenlero.cloudapi.json.AddUserVirtualDeviceRequest
import com.zenlero.cloudapi.json.ApiVersionRequest
import com.zenlero.cloudapi.json.CameraIdRequest
import com.zenlero.cloudapi.json.CheckActivationKeyQuickRequest
import com.zenlero.cloudapi.json.CopyCameraAlarmsSettingsRequest
import com.zenlero.cloudapi.json.DeleteCameraGroupRequest
import com.zenlero.cloudapi.json.DeleteSharedAccessForCameraRequest
import com.zenlero.cloudapi.json.DeleteUserViewPresetRequest
import com.zenlero.cloudapi.json.DeviceHwidRequest
import com.zenlero.cloudapi.json.DownloadVideoArchiveRequest
import com.zenlero.cloudapi.json.DownloadVideoArchiveResponse
import com.zenlero.cloudapi.json.EmptyRequest
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.json.GetAllSharedAccessForCameraRequest
import com.zenlero.cloudapi.json.GetAllSharedAccessForCameraResponse
import com.zenlero.cloudapi.json.GetAllowCloudConfigurationResponse
import com.zenlero.cloudapi.json.GetAvailableExternalDevicesResponse
import com.zenlero.cloudapi.json.GetAvailableRecordingPlansForCamerasRequest
import com.zenlero.cloudapi.json.GetAvailableRecordingPlansForCamerasResponse
import com.zenlero.cloudapi.json.GetAvailableStreamingPlansForCamerasRequest
import com.zenlero.cloudapi.json.GetAvailableStreamingPlansForCamerasResponse
import com.zenlero.cloudapi.json.GetCameraAlarmsSettingsResponse
import com.zenlero.cloudapi.json.GetCloudLinkURLsRequest
import com.zenlero.cloudapi.json.GetCloudLinkURLsResponse
import com.zenlero.cloudapi.json.GetCurrentRecordingPlansForCamerasRequest
import com.zenlero.cloudapi.json.GetCurrentRecordingPlansForCamerasResponse
import com.zenlero.cloudapi.json.GetCurrentStreamingPlansForCamerasRequest
import com.zenlero.cloudapi.json.GetCurrentStreamingPlansForCamerasResponse
import com.zenlero.cloudapi.json.GetCustomerBalanceResponse
import com.zenlero.cloudapi.json.GetDeviceEventsRequest
import com.zenlero.cloudapi.json.GetDeviceEventsResponse
import com.zenlero.cloudapi.json.GetDeviceListDirContentRequest
import com.zenlero.cloudapi.json.GetDeviceMonitoringStationsResponse
import com.zenlero.cloudapi.json.GetDeviceStateResponse
import com.zenlero.cloudapi.json.GetEmailByHashRequest
import com.zenlero.cloudapi.json.GetEmailByHashResponse
import com.zenlero.cloudapi.json.GetExternalDevicesSettingsResponse
import com.zenlero.cloudapi.json.GetPrivateStreamRequest
import com.zenlero.cloudapi.json.GetPrivateStreamResponse
import com.zenlero.cloudapi.json.GetRecordingSchedulerPresetResponse
import com.zenlero.cloudapi.json.GetSecurePaymentLinkRequest
import com.zenlero.cloudapi.json.GetSecurePaymentLinkResponse
import com.zenlero.cloudapi.json.GetSharedAccessForCameraRequest
import com.zenlero.cloudapi.json.GetSharedAccessForCameraResponse
import com.zenlero.cloudapi.json.GetSnapshotsURL1WayDateRequest
import com.zenlero.cloudapi.json.GetSnapshotsURLRequest
import com.zenlero.cloudapi.json.GetSnapshotsURLResponse
import com.zenlero.cloudapi.json.GetTimeZoneForDeviceResponse
import com.zenlero.cloudapi.json.GetUserDeviceListDirContentResponse
import com.zenlero.cloudapi.json.GetUserViewPresetByIdResponse
import com.zenlero.cloudapi.json.GetVideoPlaybackURLRequest
import com.zenlero.cloudapi.json.GetVideoPlaybackURLResponse
import com.zenlero.cloudapi.json.OutputSwitchRequest
import com.zenlero.cloudapi.json.PayNowRecordingPlanRequest
import com.zenlero.cloudapi.json.PayNowStreamingPlanRequest
import com.zenlero.cloudapi.json.ProbeDeviceMacAddressRequest
import com.zenlero.cloudapi.json.ProbeDeviceMacAddressResponse
import com.zenlero.cloudapi.json.ProbeDeviceResponse
import com.zenlero.cloudapi.json.ReactivateAccountQuickRequest
import com.zenlero.cloudapi.json.RegistrationRequest
import com.zenlero.cloudapi.json.RestorePinCodeRequest
import com.zenlero.cloudapi.json.SatelArmDeviceRequest
import com.zenlero.cloudapi.json.SatelDisarmDeviceRequest
import com.zenlero.cloudapi.json.SchedulePreset
import com.zenlero.cloudapi.json.SecurityLoginRequest
import com.zenlero.cloudapi.json.SecurityLoginResponse
import com.zenlero.cloudapi.json.SetAllowCloudConfigurationRequest
import com.zenlero.cloudapi.json.SetExternalDeviceSettingsRequest
import com.zenlero.cloudapi.json.SetRecordingSchedulerPresetRequest
import com.zenlero.cloudapi.json.SetTimeZoneForDeviceRequest
import com.zenlero.cloudapi.json.SimpleEmailRequest
import com.zenlero.cloudapi.json.UpdateCameraAlarmsSettingsRequest
import com.zenlero.cloudapi.json.UpdateCameraGroupRequest
import com.zenlero.cloudapi.json.UpdateDeviceInfoRequest
import com.zenlero.cloudapi.json.UpdateSharedAccessForCameraRequest
import com.zenlero.cloudapi.json.UpdateSharedAccessNameForCameraRequest
import com.zenlero.cloudapi.json.UpdateUserDeviceRequest
import com.zenlero.cloudapi.json.UpdateUserViewPresetRequest
import com.zenlero.cloudapi.json.ZonesRequest
import com.zenlero.cloudapi.json.monitoring_services.GetAvailableMonitoringStationsResponse
import com.zenlero.cloudapi.json.monitoring_services.SetDeviceMonitoringSettingsRequest
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Retrofit.create turns this interface into a runtime proxy that reads each method's annotations
 * to build the request. A missing HTTP annotation, or a parameter without a Retrofit annotation,
 * is reported when that method is first handled, not at compile time.
 */
interface ZenleroCloudOldRestAPI {
    /**
     * The leading slash sends this to the host root, unlike the rest/ calls further down, which
     * resolve under the base URL. This is one of only a few calls here whose reply has its own
     * type instead of ErrorResponse.
     */
    @POST("/rest/securityLogin")
    @FormUrlEncoded
    fun login(
        @Field("json")
        request: SecurityLoginRequest
    ): Call<SecurityLoginResponse>

    /**
     * This and cancelStreamingPlan send the same CameraIdRequest shape, so the path alone decides
     * which plan is cancelled. The reply is decoded as the generic ErrorResponse, as it is for
     * most write calls in this interface.
     */
    @POST("restProtected/cancelRecordingPlan")
    @FormUrlEncoded
    fun cancelRecordingPlan(
        @Field("json")
        request: CameraIdRequest
    ): Call<ErrorResponse>

    @POST("restProtected/cancelStreamingPlan")
    @FormUrlEncoded
    fun cancelStreamingPlan(
        @Field("json")
        request: CameraIdRequest
    ): Call<ErrorResponse>

    /**
     * Fetches one shared-access entry, while getAllSharedAccessForCamera below fetches the whole
     * set. Each has its own request and response types, so the two are not interchangeable.
     */
    @POST("restProtected/getSharedAccessForCamera")
    @FormUrlEncoded
    fun getSharedAccessForCamera(
        @Field("json")
        request: GetSharedAccessForCameraRequest
    ): Call<GetSharedAccessForCameraResponse>

    @POST("restProtected/getAllSharedAccessForCamera")
    @FormUrlEncoded
    fun getAllSharedAccessForCamera(
        @Field("json")
        request: GetAllSharedAccessForCameraRequest
    ): Call<GetAllSharedAccessForCameraResponse>

    /**
     * Adding, updating, renaming and deleting shared access each take a separate request type, and
     * all four decode the reply as ErrorResponse.
     */
    @POST("restProtected/addSharedAccessForCamera")
    @FormUrlEncoded
    fun addSharedAccessForCamera(
        @Field("json")
        request: AddSharedAccessForCameraRequest
    ): Call<ErrorResponse>

    /**
     * The recording preset calls for update, add and delete all send a whole SchedulePreset. Only
     * add decodes its reply into a dedicated type; the other two get ErrorResponse back.
     */
    @POST("restProtected/updateRecordingSchedulerPreset")
    @FormUrlEncoded
    fun updateRecordingSchedulerPreset(
        @Field("json")
        request: SchedulePreset
    ): Call<ErrorResponse>

    /**
     * Returns AddRecordingSchedulerPresetResponse, which holds anything the caller needs back
     * after creation that update and delete do not supply.
     */
    @POST("restProtected/addRecordingSchedulerPreset")
    @FormUrlEncoded
    fun addRecordingSchedulerPreset(
        @Field("json")
        request: SchedulePreset
    ): Call<AddRecordingSchedulerPresetResponse>

    @POST("restProtected/deleteRecordingSchedulerPreset")
    @FormUrlEncoded
    fun deleteRecordingSchedulerPreset(
        @Field("json")
        request: SchedulePreset
    ): Call<ErrorResponse>

    /**
     * The alarm preset calls mirror the recording preset calls and use the same SchedulePreset
     * type. The same object can therefore be posted to either family, and only the path picks
     * which one it changes.
     */
    @POST("restProtected/updateAlarmSchedulerPreset")
    @FormUrlEncoded
    fun updateAlarmSchedulerPreset(
        @Field("json")
        request: SchedulePreset
    ): Call<ErrorResponse>

    /**
     * The counterpart of addRecordingSchedulerPreset for alarm presets, with its own reply type,
     * AddAlarmSchedulerPresetResponse.
     */
    @POST("restProtected/addAlarmSchedulerPreset")
    @FormUrlEncoded
    fun addAlarmSchedulerPreset(
        @Field("json")
        request: SchedulePreset
    ): Call<AddAlarmSchedulerPresetResponse>

    @POST("restProtected/deleteAlarmSchedulerPreset")
    @FormUrlEncoded
    fun deleteAlarmSchedulerPreset(
        @Field("json")
        request: SchedulePreset
    ): Call<ErrorResponse>

    /**
     * Writes alarm settings for a camera. getCameraAlarmsSettings reads them back using only a
     * CameraIdRequest, and copyCameraAlarmsSettings has its own request type.
     */
    @POST("restProtected/updateCameraAlarmsSettings")
    @FormUrlEncoded
    fun updateCameraAlarmsSettings(
        @Field("json")
        request: UpdateCameraAlarmsSettingsRequest
    ): Call<ErrorResponse>

    /**
     * Among the camera group calls, only addCamerasGroup returns a dedicated response. Update and
     * delete return ErrorResponse.
     */
    @POST("restProtected/deleteCamerasGroup")
    @FormUrlEncoded
    fun deleteCamerasGroup(
        @Field("json")
        request: DeleteCameraGroupRequest
    ): Call<ErrorResponse>

    @POST("restProtected/deleteSharedAccessForCamera")
    @FormUrlEncoded
    fun deleteSharedAccessForCamera(
        @Field("json")
        request: DeleteSharedAccessForCameraRequest
    ): Call<ErrorResponse>


    @POST("restProtected/updateSharedAccessForCamera")
    @FormUrlEncoded
    fun updateSharedAccessForCamera(
        @Field("json")
        request: UpdateSharedAccessForCameraRequest
    ): Call<ErrorResponse>

    @POST("restProtected/updateSharedAccessNameForCamera")
    @FormUrlEncoded
    fun updateSharedAccessNameForCamera(
        @Field("json")
        request: UpdateSharedAccessNameForCameraRequest
    ): Call<ErrorResponse>

    /**
     * Sends a CopyCameraAlarmsSettingsRequest. Which cameras it copies between depends on the
     * fields of that type.
     */
    @POST("restProtected/copyCameraAlarmsSettings")
    @FormUrlEncoded
    fun copyCameraAlarmsSettings(
        @Field("json")
        request: CopyCameraAlarmsSettingsRequest
    ): Call<ErrorResponse>

    @POST("restProtected/updateCamerasGroup")
    @FormUrlEncoded
    fun updateCamerasGroup(
        @Field("json")
        request: UpdateCameraGroupRequest
    ): Call<ErrorResponse>

    /**
     * Its reply is decoded as AddCameraGroupResponse rather than ErrorResponse.
     */
    @POST("restProtected/addCamerasGroup")
    @FormUrlEncoded
    fun addCamerasGroup(
        @Field("json")
        request: AddCameraGroupRequest
    ): Call<AddCameraGroupResponse>

    @POST("restProtected/updateDeviceInfo")
    @FormUrlEncoded
    fun updateDeviceInfo(
        @Field("json")
        request: UpdateDeviceInfoRequest
    ): Call<ErrorResponse>

    /**
     * Asks for a playback address inside a POST body. getVideoPlaybackM3U below instead carries
     * its parameters in the URL path of a GET.
     */
    @POST("restProtected/getVideoPlaybackURL")
    @FormUrlEncoded
    fun getVideoPlaybackURL(
        @Field("json")
        request: GetVideoPlaybackURLRequest
    ): Call<GetVideoPlaybackURLResponse>

    @GET("restProtected/getVideoPlaybackM3U/camera_id={camera_id}/date_from={date_from}/date_to={date_to}/cache={cache}.m3u")
    fun getVideoPlaybackM3U(
        @Path("camera_id")
        cameraID: Long,
        @Path("date_from")
        dateFrom: String,
        @Path("date_to")
        dateTo: String,
        @Path("cache")
        cache: Boolean = false
    ): Call<String>

    /**
     * Requests an archive download. The reply type, DownloadVideoArchiveResponse, is separate from
     * the one used for playback URLs.
     */
    @POST("restProtected/downloadVideoArchive")
    @FormUrlEncoded
    fun downloadVideoArchive(
        @Field("json")
        request: DownloadVideoArchiveRequest
    ): Call<DownloadVideoArchiveResponse>

    /**
     * Shares CameraIdRequest with the cancel-plan calls and getRecordingSchedulerPreset.
     */
    @POST("restProtected/getCameraAlarmsSettings")
    @FormUrlEncoded
    fun getCameraAlarmsSettings(
        @Field("json")
        request: CameraIdRequest
    ): Call<GetCameraAlarmsSettingsResponse>

    /**
     * Unlike getAvailableExternalDevices, this method gives EmptyRequest no default, so callers
     * must pass one explicitly.
     */
    @POST("restProtected/getCustomerBalance")
    @FormUrlEncoded
    fun getCustomerBalance(
        @Field("json")
        request: EmptyRequest
    ): Call<GetCustomerBalanceResponse>

    /**
     * This and payNowStreamingPlan each take their own request type and both decode the reply as
     * ErrorResponse.
     */
    @POST("restProtected/payNowRecordingPlan")
    @FormUrlEncoded
    fun payNowRecordingPlan(
        @Field("json")
        request: PayNowRecordingPlanRequest
    ): Call<ErrorResponse>

    @POST("restProtected/payNowStreamingPlan")
    @FormUrlEncoded
    fun payNowStreamingPlan(
        @Field("json")
        request: PayNowStreamingPlanRequest
    ): Call<ErrorResponse>

    /**
     * There are four plan lookups: current and available, each for recording and streaming. Each
     * has a distinct request and response pair, so a result from one cannot be parsed as another.
     */
    @POST("restProtected/getCurrentRecordingPlansForCameras")
    @FormUrlEncoded
    fun getCurrentRecordingPlansForCameras(
        @Field("json")
        request: GetCurrentRecordingPlansForCamerasRequest
    ): Call<GetCurrentRecordingPlansForCamerasResponse>

    @POST("restProtected/getCurrentStreamingPlansForCameras")
    @FormUrlEncoded
    fun getCurrentStreamingPlansForCameras(
        @Field("json")
        request: GetCurrentStreamingPlansForCamerasRequest
    ): Call<GetCurrentStreamingPlansForCamerasResponse>

    @POST("restProtected/getAvailableRecordingPlansForCameras")
    @FormUrlEncoded
    fun getAvailableRecordingPlansForCameras(
        @Field("json")
        request: GetAvailableRecordingPlansForCamerasRequest
    ): Call<GetAvailableRecordingPlansForCamerasResponse>

    @POST("restProtected/getAvailableStreamingPlansForCameras")
    @FormUrlEncoded
    fun getAvailableStreamingPlansForCameras(
        @Field("json")
        request: GetAvailableStreamingPlansForCamerasRequest
    ): Call<GetAvailableStreamingPlansForCamerasResponse>

    /**
     * The rest/ calls from here through registration have no leading slash, so they resolve under
     * the base URL's path rather than the host root, unlike login.
     */
    @POST("rest/checkActivationKeyQuick")
    @FormUrlEncoded
    fun checkActivationKeyQuick(
        @Field("json")
        request: CheckActivationKeyQuickRequest
    ): Call<ErrorResponse>

    /**
     * Sends an ApiVersionRequest and gets only an ErrorResponse back.
     */
    @POST("rest/checkApiVersion")
    @FormUrlEncoded
    fun checkApiVersion(
        @Field("json")
        request: ApiVersionRequest
    ): Call<ErrorResponse>

    @POST("rest/reactivateAccountQuick")
    @FormUrlEncoded
    fun reactivateAccountQuick(
        @Field("json")
        request: ReactivateAccountQuickRequest
    ): Call<ErrorResponse>

    /**
     * Takes only a SimpleEmailRequest. restorePinCode, further down, sits under restProtected/ and
     * uses its own request type.
     */
    @POST("rest/restorePasswordQuick")
    @FormUrlEncoded
    fun restorePasswordQuick(
        @Field("json")
        request: SimpleEmailRequest
    ): Call<ErrorResponse>

    @POST("rest/registration")
    @FormUrlEncoded
    fun registration(
        @Field("json")
        request: RegistrationRequest
    ): Call<ErrorResponse>

    /**
     * Returns a GetPrivateStreamResponse for the stream described by the request.
     */
    @POST("restProtected/getPrivateStream")
    @FormUrlEncoded
    fun getPrivateStream(
        @Field("json")
        request: GetPrivateStreamRequest
    ): Call<GetPrivateStreamResponse>

    /**
     * Add and update use their own request types. deleteUserDevice is keyed only by
     * DeviceHwidRequest, the same type that many device calls below use.
     */
    @POST("restProtected/addUserDevice")
    @FormUrlEncoded
    fun addUserDevice(
        @Field("json")
        request: AddUserDeviceRequest
    ): Call<ErrorResponse>

    @POST("restProtected/updateUserDevice")
    @FormUrlEncoded
    fun updateUserDevice(
        @Field("json")
        request: UpdateUserDeviceRequest
    ): Call<ErrorResponse>

    @POST("restProtected/deleteUserDevice")
    @FormUrlEncoded
    fun deleteUserDevice(
        @Field("json")
        request: DeviceHwidRequest
    ): Call<ErrorResponse>

    /**
     * Registers a virtual device with its own request type and gets an ErrorResponse back.
     */
    @POST("restProtected/addUserVirtualDevice")
    @FormUrlEncoded
    fun addUserVirtualDevice(
        @Field("json")
        request: AddUserVirtualDeviceRequest
    ): Call<ErrorResponse>

    /**
     * Kotlin callers may omit the argument and get a new EmptyRequest. Java callers see no default
     * and must pass one.
     */
    @POST("/restProtected/getAvailableExternalDevices")
    @FormUrlEncoded
    fun getAvailableExternalDevices(
        @Field("json")
        request: EmptyRequest = EmptyRequest()
    ): Call<GetAvailableExternalDevicesResponse>

    /**
     * The get, set and delete external-device settings calls. Get and delete are keyed by
     * DeviceHwidRequest, while set sends a full SetExternalDeviceSettingsRequest.
     */
    @POST("/restProtected/getExternalDevicesSettings")
    @FormUrlEncoded
    fun getExternalDevicesSettings(
        @Field("json")
        request: DeviceHwidRequest
    ): Call<GetExternalDevicesSettingsResponse>

    @POST("/restProtected/setExternalDevicesSettings")
    @FormUrlEncoded
    fun setExternalDevicesSettings(
        @Field("json")
        request: SetExternalDeviceSettingsRequest
    ): Call<ErrorResponse>

    @POST("/restProtected/deleteExternalDevicesSettings")
    @FormUrlEncoded
    fun deleteExternalDevicesSettings(
        @Field("json")
        request: DeviceHwidRequest
    ): Call<ErrorResponse>

    /**
     * getSnapshotsURLbefore and getSnapshotsURLafter decode into the same GetSnapshotsURLResponse,
     * so one parser handles all three.
     */
    @POST("/restProtected/getSnapshotsURL")
    @FormUrlEncoded
    fun getSnapshotsURL(
        @Field("json")
        request: GetSnapshotsURLRequest
    ): Call<GetSnapshotsURLResponse>

    /**
     * Its request type is named differently from its reply type,
     * GetUserDeviceListDirContentResponse.
     */
    @POST("/restProtected/getUserDeviceListDirContent")
    @FormUrlEncoded
    fun getUserDeviceListDirContent(
        @Field("json")
        request: GetDeviceListDirContentRequest
    ): Call<GetUserDeviceListDirContentResponse>

    /**
     * Has no leading slash, while getRecordingSchedulerPreset below has one. If the base URL has a
     * path, the two resolve to different prefixes.
     */
    @POST("restProtected/setRecordingSchedulerPreset")
    @FormUrlEncoded
    fun setRecordingSchedulerPreset(
        @Field("json")
        request: SetRecordingSchedulerPresetRequest
    ): Call<ErrorResponse>

    /**
     * Reads a camera's preset assignment using only a CameraIdRequest, and decodes it into
     * GetRecordingSchedulerPresetResponse.
     */
    @POST("/restProtected/getRecordingSchedulerPreset")
    @FormUrlEncoded
    fun getRecordingSchedulerPreset(
        @Field("json")
        request: CameraIdRequest
    ): Call<GetRecordingSchedulerPresetResponse>

    /**
     * Returns a GetSecurePaymentLinkResponse built from the given request.
     */
    @POST("restProtected/getSecurePaymentLink")
    @FormUrlEncoded
    fun getSecurePaymentLink(
        @Field("json")
        request: GetSecurePaymentLinkRequest
    ): Call<GetSecurePaymentLinkResponse>

    @POST("/restProtected/restorePinCode")
    @FormUrlEncoded
    fun restorePinCode(
        @Field("json")
        request: RestorePinCodeRequest
    ): Call<ErrorResponse>

    /**
     * The get and set calls for cloud configuration permission. Get is keyed by DeviceHwidRequest,
     * and set sends SetAllowCloudConfigurationRequest.
     */
    @POST("/restProtected/getAllowCloudConfiguration")
    @FormUrlEncoded
    fun getAllowCloudConfiguration(
        @Field("json")
        request: DeviceHwidRequest
    ): Call<GetAllowCloudConfigurationResponse>

    @POST("/restProtected/setAllowCloudConfiguration")
    @FormUrlEncoded
    fun setAllowCloudConfiguration(
        @Field("json")
        request: SetAllowCloudConfigurationRequest
    ): Call<ErrorResponse>

    /**
     * The monitoring settings types come from the monitoring_services package. The get call below
     * decodes into GetDeviceMonitoringStationsResponse, a type from the main json package.
     */
    @POST("/restProtected/setDeviceMonitoringSettings")
    @FormUrlEncoded
    fun setDeviceMonitoringSettings(
        @Field("json")
        request: SetDeviceMonitoringSettingsRequest
    ): Call<ErrorResponse>

    /**
     * Keyed only by DeviceHwidRequest, so it can only target a whole device's monitoring settings.
     */
    @POST("/restProtected/deleteDeviceMonitoringSettings")
    @FormUrlEncoded
    fun deleteDeviceMonitoringSettings(
        @Field("json")
        request: DeviceHwidRequest
    ): Call<ErrorResponse>

    @POST("/restProtected/getDeviceMonitoringSettings")
    @FormUrlEncoded
    fun getDeviceMonitoringSettings(
        @Field("json")
        request: DeviceHwidRequest
    ): Call<GetDeviceMonitoringStationsResponse>

    /**
     * Like getAvailableExternalDevices, it gives EmptyRequest a Kotlin default.
     */
    @POST("/restProtected/getAvailableMonitoringStations")
    @FormUrlEncoded
    fun getAvailableMonitoringStations(
        @Field("json")
        request: EmptyRequest = EmptyRequest()
    ): Call<GetAvailableMonitoringStationsResponse>

    /**
     * Both time zone calls lack a leading slash, like the other rest/ and restProtected/ calls
     * without one.
     */
    @POST("restProtected/getTimeZoneForDevice")
    @FormUrlEncoded
    fun getTimeZoneForDevice(
        @Field("json")
        request: DeviceHwidRequest
    ): Call<GetTimeZoneForDeviceResponse>

    @POST("restProtected/setTimeZoneForDevice")
    @FormUrlEncoded
    fun setTimeZoneForDevice(
        @Field("json")
        request: SetTimeZoneForDeviceRequest
    ): Call<ErrorResponse>

    @FormUrlEncoded
    @POST("/restProtected/addUserViewPreset")
    fun addUserViewPreset(
        @Field("json")
        request: AddUserViewPresetRequest
    ): Call<ErrorResponse>

    @FormUrlEncoded
    @POST("/restProtected/updateUserViewPreset")
    fun updateUserViewPreset(
        @Field("json")
        request: UpdateUserViewPresetRequest
    ): Call<ErrorResponse>

    @FormUrlEncoded
    @POST("/restProtected/deleteUserViewPreset")
    fun deleteUserViewPreset(
        @Field("json")
        request: DeleteUserViewPresetRequest
    ): Call<ErrorResponse>

    /**
     * Reuses DeleteUserViewPresetRequest, so a lookup sends the same shape as a delete, and only
     * the path separates them.
     */
    @FormUrlEncoded
    @POST("/restProtected/getUserViewPresetById")
    fun getUserViewPresetById(
        @Field("json")
        request: DeleteUserViewPresetRequest
    ): Call<GetUserViewPresetByIdResponse>

    /**
     * The before and after snapshot calls share GetSnapshotsURL1WayDateRequest, so the path alone
     * sets the direction of the search.
     */
    @FormUrlEncoded
    @POST("/restProtected/getSnapshotsURLbefore")
    fun getSnapshotsURLbefore(
        @Field("json")
        request: GetSnapshotsURL1WayDateRequest
    ): Call<GetSnapshotsURLResponse>

    @FormUrlEncoded
    @POST("/restProtected/getSnapshotsURLafter")
    fun getSnapshotsURLafter(
        @Field("json")
        request: GetSnapshotsURL1WayDateRequest
    ): Call<GetSnapshotsURLResponse>

    /**
     * Sends only an EmptyRequest by default. Which account is affected is not named in the body.
     */
    @FormUrlEncoded
    @POST("/restProtected/deleteUserAccount")
    fun deleteUserAccount(
        @Field("json")
        request: EmptyRequest = EmptyRequest()
    ): Call<ErrorResponse>

    /**
     * Keyed by DeviceHwidRequest, the same type used for the device lookups. The path is all that
     * makes this a reboot.
     */
    @FormUrlEncoded
    @POST("/restProtected/rebootDevice")
    fun rebootDevice(
        @Field("json")
        request: DeviceHwidRequest
    ): Call<ErrorResponse>

    /**
     * Sends a GetEmailByHashRequest and decodes the reply as GetEmailByHashResponse.
     */
    @FormUrlEncoded
    @POST("/restProtected/getEmailByHash")
    fun getEmailByHash(
        @Field("json")
        request: GetEmailByHashRequest
    ): Call<GetEmailByHashResponse>

    /**
     * Uses the same request and response types as getCloudLinkURLs, so one response handler can
     * serve both calls.
     */
    @FormUrlEncoded
    @POST("/restProtected/updateCloudLinkSecurityKey")
    fun updateCloudLinkSecurityKey(
        @Field("json")
        request: GetCloudLinkURLsRequest
    ): Call<GetCloudLinkURLsResponse>

    @FormUrlEncoded
    @POST("/restProtected/getCloudLinkURLs")
    fun getCloudLinkURLs(
        @Field("json")
        request: GetCloudLinkURLsRequest
    ): Call<GetCloudLinkURLsResponse>

    /**
     * The calls under restProtected/satel/ form a separate group, and this one sends an
     * OutputSwitchRequest.
     */
    @FormUrlEncoded
    @POST("/restProtected/satel/outputSwitch")
    fun outputSwitch(
        @Field("json")
        request: OutputSwitchRequest
    ): Call<ErrorResponse>

    /**
     * Keyed by DeviceHwidRequest and decoded as GetDeviceStateResponse.
     */
    @FormUrlEncoded
    @POST("/restProtected/satel/getDeviceState")
    fun getDeviceState(
        @Field("json")
        request: DeviceHwidRequest
    ): Call<GetDeviceStateResponse>

    /**
     * This and probeDeviceMacAddress sit at the host root, outside both the rest/ and
     * restProtected/ prefixes.
     */
    @FormUrlEncoded
    @POST("/probeDevice")
    fun probeDevice(
        @Field("json")
        request: DeviceHwidRequest
    ): Call<ProbeDeviceResponse>

    @FormUrlEncoded
    @POST("/probeDeviceMacAddress")
    fun probeDeviceMacAddress(
        @Field("json")
        request: ProbeDeviceMacAddressRequest
    ): Call<ProbeDeviceMacAddressResponse>

    /**
     * Arm and disarm each have their own request type, and both decode the reply as ErrorResponse.
     */
    @FormUrlEncoded
    @POST("/restProtected/satel/armDevice")
    fun satelArmDevice(
        @Field("json")
        request: SatelArmDeviceRequest
    ): Call<ErrorResponse>

    @FormUrlEncoded
    @POST("/restProtected/satel/disarmDevice")
    fun satelDisarmDevice(
        @Field("json")
        request: SatelDisarmDeviceRequest
    ): Call<ErrorResponse>

    /**
     * The only satel call that returns a dedicated list type, GetDeviceEventsResponse.
     */
    @FormUrlEncoded
    @POST("/restProtected/satel/getDeviceEvents")
    fun getDeviceEvents(
        @Field("json")
        request: GetDeviceEventsRequest
    ): Call<GetDeviceEventsResponse>

    /**
     * bypassZones, unBypassZones and isolateZones all send the same ZonesRequest, so the path
     * alone picks the action applied to the listed zones.
     */
    @FormUrlEncoded
    @POST("/restProtected/satel/bypassZones")
    fun bypassZones(
        @Field("json")
        request: ZonesRequest
    ): Call<ErrorResponse>

    @FormUrlEncoded
    @POST("/restProtected/satel/unBypassZones")
    fun unBypassZones(
        @Field("json")
        request: ZonesRequest
    ): Call<ErrorResponse>

    @FormUrlEncoded
    @POST("/restProtected/satel/isolateZones")
    fun isolateZones(
        @Field("json")
        request: ZonesRequest
    ): Call<ErrorResponse>
}
