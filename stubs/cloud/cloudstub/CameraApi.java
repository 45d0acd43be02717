// Stands in for the app cloud's camera services: alarms, schedules, plans and pay-now, cloud links, snapshots, archive, media URLs.
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;

class CameraApi {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** Plan catalogues: {id, recorded days, mainstream 0/1, price}. */
    static final long[][] RECORDING = {{1, 7, 0, 100}, {2, 7, 1, 150}, {3, 30, 0, 300}, {4, 30, 1, 450}};
    static final long[][] STREAMING = {{11, 0, 0, 100}, {12, 0, 1, 200}};
    private static final long SEGMENT_MS = 600_000;
    private final CloudState st;
    private final Set<String> archiveJobs = new HashSet<>();

    CameraApi(CloudServer srv) {
        st = srv.state;
        srv.routes.put("restProtected/getCameraAlarmsSettings", c -> alarms(c.camera(c.l("camera_id"), false)));
        srv.routes.put("restProtected/updateCameraAlarmsSettings", this::updateAlarms);
        srv.routes.put("restProtected/copyCameraAlarmsSettings", c -> {
            CloudState.Camera from = c.camera(c.l("source_camera_id"), false);
            for (long id : Json.longs(c.in, "destination_cameras_ids")) {
                CloudState.Camera to = c.camera(id, false);
                to.camera_is_armed = from.camera_is_armed;
                to.motionSensitivity = from.motionSensitivity;
                to.notificationFrequency = from.notificationFrequency;
                to.notifications = notifications(from).deepCopy();
                to.alarmPresets.clear();
                for (JsonObject p : from.alarmPresets) to.alarmPresets.add(preset(p, to));
            }
            return CloudServer.ok();
        });
        for (String kind : new String[] {"Alarm", "Recording"}) {
            boolean alarm = kind.equals("Alarm");
            srv.routes.put("restProtected/add" + kind + "SchedulerPreset", c -> {
                CloudState.Camera cam = c.camera(c.l("camera_id"), false);
                JsonObject p = preset(c.in, cam);
                (alarm ? cam.alarmPresets : cam.recordingPresets).add(p);
                JsonObject out = CloudServer.ok();
                out.addProperty("preset_id", Json.l(p, "preset_id"));
                return out;
            });
            srv.routes.put("restProtected/update" + kind + "SchedulerPreset", c -> {
                List<JsonObject> list = presetList(c, alarm);
                JsonObject old = findPreset(list, c.l("preset_id"));
                CloudState.Camera cam = st.cameras.get(Json.l(old, "camera_id"));
                JsonObject p = preset(c.in, cam);
                p.addProperty("preset_id", Json.l(old, "preset_id"));
                list.set(list.indexOf(old), p);
                return CloudServer.ok();
            });
            srv.routes.put("restProtected/delete" + kind + "SchedulerPreset", c -> {
                List<JsonObject> list = presetList(c, alarm);
                list.remove(findPreset(list, c.l("preset_id")));
                return CloudServer.ok();
            });
        }
        srv.routes.put("restProtected/getRecordingSchedulerPreset", c -> {
            CloudState.Camera cam = c.camera(c.l("camera_id"), false);
            JsonObject out = CloudServer.ok();
            out.addProperty("is_scheduled_recording", cam.scheduledRecording);
            out.add("recording_schedule", Json.array(cam.recordingPresets));
            return out;
        });
        srv.routes.put("restProtected/setRecordingSchedulerPreset", c -> {
            c.camera(c.l("camera_id"), false).scheduledRecording = c.b("is_scheduled_recording");
            return CloudServer.ok();
        });
        srv.routes.put("restProtected/getAvailableRecordingPlansForCameras", c -> plans(c, "recording", RECORDING, false));
        srv.routes.put("restProtected/getAvailableStreamingPlansForCameras", c -> plans(c, "streaming", STREAMING, false));
        srv.routes.put("restProtected/getCurrentRecordingPlansForCameras", c -> plans(c, "recording", RECORDING, true));
        srv.routes.put("restProtected/getCurrentStreamingPlansForCameras", c -> plans(c, "streaming", STREAMING, true));
        srv.routes.put("restProtected/payNowRecordingPlan", c -> payNow(c, RECORDING, c.l("recording_plan_id")));
        srv.routes.put("restProtected/payNowStreamingPlan", c -> payNow(c, STREAMING, c.l("streaming_plan_id")));
        srv.routes.put("restProtected/cancelRecordingPlan", c -> {
            CloudState.Camera cam = c.camera(c.l("camera_id"), false);
            cam.recordingPlan = 0;
            cam.camera_has_cloud_recording = cam.camera_has_cloud_snapshots = false;
            return CloudServer.ok();
        });
        srv.routes.put("restProtected/cancelStreamingPlan", c -> {
            c.camera(c.l("camera_id"), false).streamingPlan = 0;
            return CloudServer.ok();
        });
        srv.routes.put("restProtected/getCloudLinkURLs", c -> links(c, false));
        srv.routes.put("restProtected/updateCloudLinkSecurityKey", c -> links(c, true));
        srv.routes.put("restProtected/getPrivateStream", c -> {
            CloudState.Camera cam = c.camera(c.l("camera_id"), true);
            JsonObject out = CloudServer.ok();
            out.addProperty("streamURL", cam.device.is_camera_virtual ? cam.device.stream : c.base + "media/live/" + cam.camera_id + "/stream.m3u8");
            return out;
        });
        srv.routes.put("restProtected/getSnapshotsURLbefore", c -> snapshots(c, LocalDateTime.MIN, date(c.s("date")).minusNanos(1), true));
        srv.routes.put("restProtected/getSnapshotsURLafter", c -> snapshots(c, date(c.s("date")).plusNanos(1), LocalDateTime.MAX, false));
        srv.routes.put("restProtected/getVideoPlaybackURL", this::playback);
        srv.routes.put("restProtected/downloadVideoArchive", c -> {
            CloudState.Camera cam = c.camera(c.l("camera_id"), true);
            if (!cam.camera_has_cloud_recording) throw new CloudServer.Fail(2000);
            LocalDateTime from = date(c.s("date_from")), to = date(c.s("date_to"));
            String key = cam.camera_id + "/" + from + "/" + to + "/" + c.b("is_only_motion");
            // the first request starts preparing the file; the app asks again until it is ready
            if (archiveJobs.add(key)) throw new CloudServer.Fail(4101);
            JsonObject out = CloudServer.ok();
            out.addProperty("filename", c.base + "media/archive/" + cam.camera_id + "/" + epoch(from) + "-" + epoch(to) + ".mp4");
            return out;
        });
        srv.pages.put("media", this::media);
        srv.pages.put("link", (c, parts) -> {
            for (CloudState.Camera cam : st.cameras.values())
                if (parts.length > 2 && parts[1].equals(cam.securityCode))
                    return parts[2].endsWith(".m3u8") ? media(c, new String[] {"media", "live", "" + cam.camera_id, "stream.m3u8"})
                            : new Object[] {"text/html; charset=utf-8", CloudServer.utf8("<html><body><video src='/media/live/" + cam.camera_id + "/stream.m3u8'></video></body></html>")};
            throw new CloudServer.Fail(404);
        });
    }

    static LocalDateTime date(String s) {
        return LocalDateTime.parse(s, DATE);
    }

    static long epoch(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private JsonArray notifications(CloudState.Camera cam) {
        if (cam.notifications == null)
            cam.notifications = JsonParser.parseString("[{\"camera_event_type_id\":1,\"camera_event_type_name\":\"CAM_MOTION_EVENT\",\"EMAIL\":false,\"PUSH\":true},"
                    + "{\"camera_event_type_id\":2,\"camera_event_type_name\":\"CAM_OFFLINE_EVENT\",\"EMAIL\":false,\"PUSH\":false}]").getAsJsonArray();
        return cam.notifications;
    }

    private JsonObject alarms(CloudState.Camera cam) {
        JsonObject out = CloudServer.ok();
        out.addProperty("is_armed", cam.camera_is_armed);
        out.addProperty("motion_sensitivity", cam.motionSensitivity);
        out.addProperty("notification_frequency", cam.notificationFrequency);
        out.add("notification_settings", notifications(cam));
        out.add("schedule_presets", Json.array(cam.alarmPresets));
        return out;
    }

    private JsonObject updateAlarms(CloudServer.Call c) {
        CloudState.Camera cam = c.camera(c.l("camera_id"), false);
        if (c.l("motion_sensitivity") < 0 || c.l("motion_sensitivity") > 100) throw new CloudServer.Fail(2001);
        cam.camera_is_armed = c.b("is_armed");
        cam.motionSensitivity = c.l("motion_sensitivity");
        cam.notificationFrequency = c.i("notification_frequency");
        JsonArray sent = c.in.getAsJsonArray("notification_settings");
        if (sent != null)
            for (JsonElement e : sent)
                for (JsonElement n : notifications(cam))
                    if (Json.l(n.getAsJsonObject(), "camera_event_type_id") == Json.l(e.getAsJsonObject(), "camera_event_type_id")) {
                        n.getAsJsonObject().addProperty("EMAIL", Json.b(e.getAsJsonObject(), "EMAIL"));
                        n.getAsJsonObject().addProperty("PUSH", Json.b(e.getAsJsonObject(), "PUSH"));
                    }
        return CloudServer.ok();
    }

    /** A new preset for a camera from a SchedulePreset; missing parts mean every day, all day. */
    private JsonObject preset(JsonObject in, CloudState.Camera cam) {
        long start = Json.l(in, "shift_start"), end = Json.get(in, "shift_end") == null ? 86399 : Json.l(in, "shift_end");
        JsonArray days = in.has("days") && !in.getAsJsonArray("days").isEmpty() ? in.getAsJsonArray("days").deepCopy() : Json.array(List.of(1, 2, 3, 4, 5, 6, 7));
        if (start < 0 || end > 86399 || start > end) throw new CloudServer.Fail(2001);
        for (JsonElement d : days) if (d.getAsInt() < 1 || d.getAsInt() > 7) throw new CloudServer.Fail(2001);
        JsonObject p = new JsonObject();
        p.addProperty("preset_id", st.newId());
        p.addProperty("camera_id", cam.camera_id);
        p.addProperty("shift_start", start);
        p.addProperty("shift_end", end);
        p.add("days", days);
        return p;
    }

    /** The list of the signed-in account's camera that holds the preset named in the request. */
    private List<JsonObject> presetList(CloudServer.Call c, boolean alarm) {
        for (CloudState.Camera cam : st.cameras.values())
            if (cam.device.owner.equals(c.me())) {
                List<JsonObject> list = alarm ? cam.alarmPresets : cam.recordingPresets;
                for (JsonObject p : list) if (Json.l(p, "preset_id") == c.l("preset_id")) return list;
            }
        throw new CloudServer.Fail(2001);
    }

    private static JsonObject findPreset(List<JsonObject> list, long id) {
        for (JsonObject p : list) if (Json.l(p, "preset_id") == id) return p;
        throw new CloudServer.Fail(2001);
    }

    private static JsonObject plan(String kind, long[] p) {
        JsonObject o = new JsonObject();
        o.addProperty(kind + "_plan_id", p == null ? 0 : p[0]);
        o.addProperty(kind + "_plan_recorded_days", p == null ? 0 : p[1]);
        o.addProperty(kind + "_plan_mainstream", p != null && p[2] == 1);
        o.addProperty(kind + "_plan_price", p == null ? 0 : p[3]);
        return o;
    }

    private static long[] find(long[][] catalogue, long id) {
        for (long[] p : catalogue) if (p[0] == id) return p;
        return null;
    }

    /** The catalogue (available) or each camera's plan (current) for the cameras asked about. */
    private JsonObject plans(CloudServer.Call c, String kind, long[][] catalogue, boolean current) {
        JsonArray items = new JsonArray();
        for (long id : Json.longs(c.in, "cameras_ids")) {
            CloudState.Camera cam = c.camera(id, false);
            if (!current) continue;
            boolean rec = kind.equals("recording");
            long planId = rec ? cam.recordingPlan : cam.streamingPlan;
            JsonObject o = plan(kind, find(catalogue, planId));
            o.addProperty("camera_id", cam.camera_id);
            o.addProperty("camera_has_cloud_" + kind, planId != 0);
            if (!rec) {
                JsonObject l = link(c, cam, false);
                for (String k : new String[] {"streaming_url_web", "streaming_url_html", "streaming_url_player"}) o.addProperty(k, planId != 0 ? Json.s(l, k) : "");
            }
            items.add(o);
        }
        if (!current) for (long[] p : catalogue) items.add(plan(kind, p));
        JsonObject out = CloudServer.ok();
        out.add(kind + "_plans", items);
        return out;
    }

    /** Pays a plan from the account's balance; without enough money (billing answers unpaid) nothing changes. */
    private JsonObject payNow(CloudServer.Call c, long[][] catalogue, long planId) {
        CloudState.Camera cam = c.camera(c.l("camera_id"), false);
        long[] p = find(catalogue, planId);
        if (p == null) throw new CloudServer.Fail(2001);
        CloudState.Account a = c.acc;
        long price = p[3];
        if (a.realAmount + a.virtualAmount + a.agentAmount < price) throw new CloudServer.Fail(2000);
        long fromVirtual = Math.min(price, a.virtualAmount);
        a.virtualAmount -= fromVirtual;
        long fromReal = Math.min(price - fromVirtual, a.realAmount);
        a.realAmount -= fromReal;
        a.agentAmount -= price - fromVirtual - fromReal;
        if (catalogue == RECORDING) {
            cam.recordingPlan = planId;
            cam.camera_has_cloud_recording = cam.camera_has_cloud_snapshots = true;
            cam.recordingSince = LocalDateTime.now().withNano(0);
        } else {
            cam.streamingPlan = planId;
        }
        return CloudServer.ok();
    }

    private JsonObject link(CloudServer.Call c, CloudState.Camera cam, boolean renew) {
        if (cam.securityCode == null || renew) cam.securityCode = st.token().substring(0, 12);
        String url = c.base + "link/" + cam.securityCode + "/";
        JsonObject o = new JsonObject();
        o.addProperty("camera_id", cam.camera_id);
        o.addProperty("streaming_url_web", url + "web");
        o.addProperty("streaming_url_html", url + "embed.html");
        o.addProperty("streaming_url_player", url + "stream.m3u8");
        o.addProperty("security_code", cam.securityCode);
        o.addProperty("camera_has_cloud_link_premium", cam.streamingPlan != 0);
        return o;
    }

    private JsonObject links(CloudServer.Call c, boolean renew) {
        JsonArray items = new JsonArray();
        for (long id : Json.longs(c.in, "cameras_ids")) items.add(link(c, c.camera(id, false), renew));
        JsonObject out = CloudServer.ok();
        out.add("cloud_links", items);
        return out;
    }

    /** Up to 20 snapshots in [from, to], nearest to the anchor first (newest first when paging backwards). */
    private JsonObject snapshots(CloudServer.Call c, LocalDateTime from, LocalDateTime to, boolean newestFirst) {
        CloudState.Camera cam = c.camera(c.l("camera_id"), true);
        List<CloudState.Snapshot> found = new ArrayList<>();
        for (CloudState.Snapshot s : cam.snapshots) if (!s.date.isBefore(from) && !s.date.isAfter(to)) found.add(s);
        Comparator<CloudState.Snapshot> byDate = Comparator.comparing(s -> s.date);
        found.sort(newestFirst ? byDate.reversed() : byDate);
        JsonArray items = new JsonArray();
        for (CloudState.Snapshot s : found.subList(0, Math.min(20, found.size()))) {
            JsonObject d = new JsonObject();
            d.addProperty("source", s.source);
            d.addProperty("data", s.data);
            JsonObject o = new JsonObject();
            o.addProperty("id", s.id);
            o.addProperty("create_date", s.date.format(DATE));
            o.addProperty("description", d.toString());
            o.addProperty("snapshot_url", c.base + "media/snap/" + cam.camera_id + "/" + s.id + ".jpg");
            items.add(o);
        }
        JsonObject out = CloudServer.ok();
        out.add("data", items);
        return out;
    }

    /** Ten-minute segments recorded since the plan was paid, within the range asked; motion where a snapshot fell. */
    private JsonObject playback(CloudServer.Call c) {
        CloudState.Camera cam = c.camera(c.l("camera_id"), true);
        JsonArray items = new JsonArray();
        if (cam.camera_has_cloud_recording && cam.recordingSince != null) {
            LocalDateTime from = date(c.s("date_from")), to = date(c.s("date_to")), now = LocalDateTime.now();
            if (from.isBefore(cam.recordingSince)) from = cam.recordingSince;
            if (to.isAfter(now)) to = now;
            long sinceMs = epoch(cam.recordingSince) * 1000;
            long t = sinceMs + Math.max(0, (epoch(from) * 1000 - sinceMs) / SEGMENT_MS * SEGMENT_MS);
            for (; t < epoch(to) * 1000 && items.size() < 1000; t += SEGMENT_MS) {
                LocalDateTime start = LocalDateTime.ofEpochSecond(t / 1000, 0, ZoneId.systemDefault().getRules().getOffset(now));
                long duration = Math.min(SEGMENT_MS, Duration.between(start, now).toMillis());
                boolean motion = false;
                for (CloudState.Snapshot s : cam.snapshots) motion |= !s.date.isBefore(start) && s.date.isBefore(start.plusSeconds(duration / 1000));
                if (c.b("is_only_motion") && !motion) continue;
                JsonObject o = new JsonObject();
                o.addProperty("video_url", c.base + "media/rec/" + cam.camera_id + "/" + t / 1000 + ".mp4");
                o.addProperty("video_date", start.format(DATE));
                o.addProperty("duration", duration);
                o.addProperty("is_motion", motion);
                o.addProperty("id", t / 1000);
                items.add(o);
            }
        }
        JsonObject out = CloudServer.ok();
        out.add("data", items);
        return out;
    }

    /** media/{snap|rec|archive|live}/{camera}/{file}: a grey JPEG for snapshots, empty video for the rest. */
    private Object[] media(CloudServer.Call c, String[] parts) throws Exception {
        if (parts.length < 4 || !st.cameras.containsKey(Long.parseLong(parts[2]))) throw new CloudServer.Fail(404);
        if (parts[1].equals("snap")) {
            BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            int grey = (int) (Long.parseLong(parts[3].replace(".jpg", "")) % 200) + 30;
            for (int y = 0; y < 90; y++) for (int x = 0; x < 160; x++) img.setRGB(x, y, grey * 0x010101);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return new Object[] {"image/jpeg", out.toByteArray()};
        }
        if (parts[3].endsWith(".m3u8")) return new Object[] {"application/vnd.apple.mpegurl", CloudServer.utf8("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-ENDLIST\n")};
        return new Object[] {"video/mp4", new byte[0]};
    }
}
