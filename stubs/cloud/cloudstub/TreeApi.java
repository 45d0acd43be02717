// Stands in for the app cloud's device tree endpoints: folder listing, folders, view presets, shared access.
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;

class TreeApi {
    private final CloudState st;

    TreeApi(CloudServer srv) {
        st = srv.state;
        srv.routes.put("restProtected/getUserDeviceListDirContent", this::list);
        srv.routes.put("restProtected/addCamerasGroup", this::addGroup);
        srv.routes.put("restProtected/updateCamerasGroup", this::updateGroup);
        srv.routes.put("restProtected/deleteCamerasGroup", this::deleteGroup);
        srv.routes.put("restProtected/addUserViewPreset", this::addView);
        srv.routes.put("restProtected/updateUserViewPreset", c -> {
            CloudState.View v = view(c);
            v.groupId = c.group(c.l("cameras_group_id")).id;
            v.name = c.s("name");
            return CloudServer.ok();
        });
        srv.routes.put("restProtected/deleteUserViewPreset", c -> {
            st.views.remove(view(c).id);
            return CloudServer.ok();
        });
        srv.routes.put("restProtected/getAllSharedAccessForCamera", c -> {
            CloudState.Camera cam = c.camera(c.l("camera_id"), false);
            JsonArray items = new JsonArray();
            for (CloudState.Share s : st.shares) if (s.cameraId == cam.camera_id) items.add(share(s, cam));
            JsonObject out = CloudServer.ok();
            out.add("shared_access", items);
            return out;
        });
        srv.routes.put("restProtected/addSharedAccessForCamera", this::addShare);
        srv.routes.put("restProtected/updateSharedAccessForCamera", c -> {
            CloudState.Camera cam = c.camera(c.l("camera_id"), false);
            fill(findShare(cam.camera_id, c.s("email")), c);
            return CloudServer.ok();
        });
        srv.routes.put("restProtected/deleteSharedAccessForCamera", c -> {
            CloudState.Camera cam = c.camera(c.l("camera_id"), true);
            String email = c.s("email");
            // the owner removes anyone's access; a grantee only its own
            if (!cam.device.owner.equals(c.me()) && !email.equalsIgnoreCase(c.acc.email)) throw new CloudServer.Fail(9000);
            st.shares.remove(findShare(cam.camera_id, email));
            return CloudServer.ok();
        });
        srv.routes.put("restProtected/updateSharedAccessNameForCamera", c -> {
            findShare(c.l("camera_id"), c.acc.email).name = c.s("camera_name");
            return CloudServer.ok();
        });
    }

    /** A folder's direct subfolders, devices and views, and at the root the cameras shared with the account. */
    private JsonObject list(CloudServer.Call c) {
        CloudState.Group g = c.group(c.l("group_id"));
        JsonArray groups = new JsonArray(), devices = new JsonArray(), views = new JsonArray(), shared = new JsonArray();
        for (CloudState.Group sub : st.groups.values())
            if (sub.parentId == g.id) {
                JsonObject o = new JsonObject();
                o.addProperty("id", sub.id);
                o.addProperty("root_camera_group_id", sub.parentId);
                o.addProperty("name", sub.name);
                groups.add(o);
            }
        for (CloudState.Device d : st.devices.values()) if (d.groupId == g.id && d.owner.equals(c.me())) devices.add(device(d, null));
        for (CloudState.View v : st.views.values())
            if (v.groupId == g.id) {
                JsonObject o = new JsonObject();
                o.addProperty("view_preset_id", v.id);
                o.addProperty("view_preset_name", v.name);
                JsonArray items = new JsonArray();
                for (long[] cp : v.cameras) {
                    CloudState.Camera cam = st.cameras.get(cp[0]);
                    if (cam == null) continue;
                    JsonObject item = new JsonObject();
                    item.addProperty("camera_position", cp[1]);
                    item.add("device", device(cam.device, cam));
                    items.add(item);
                }
                o.add("view_preset_devices", items);
                views.add(o);
            }
        if (g.parentId == 0)
            for (CloudState.Share s : st.shares) {
                CloudState.Camera cam = st.cameras.get(s.cameraId);
                if (cam == null || !s.email.equalsIgnoreCase(c.acc.email)) continue;
                JsonObject o = new JsonObject();
                o.addProperty("camera_id", cam.camera_id);
                o.addProperty("camera_name", s.name.isEmpty() ? cam.camera_name : s.name);
                o.addProperty("is_credentials_valid", cam.device.is_credentials_valid);
                o.addProperty("is_online", st.online(cam.device));
                o.addProperty("share_archive", s.archive);
                o.addProperty("share_live", s.live);
                o.addProperty("device_tzname", cam.device.device_tzname);
                shared.add(o);
            }
        JsonObject out = CloudServer.ok();
        out.addProperty("cameras_group_id", g.id);
        out.addProperty("cameras_group_root_id", g.parentId);
        out.addProperty("cameras_group_name", g.name);
        out.addProperty("cameras_group_full_path", path(g));
        out.add("cameras_groups", groups);
        out.add("user_devices", devices);
        out.add("view_presets", views);
        out.add("shared_access", shared);
        return out;
    }

    private String path(CloudState.Group g) {
        String p = "";
        for (; g != null && g.parentId != 0; g = st.groups.get(g.parentId)) p = "/" + g.name + p;
        return p.isEmpty() ? "/" : p;
    }

    /** A device as DeviceCloud; with only, just that camera (as in a view). */
    JsonObject device(CloudState.Device d, CloudState.Camera only) {
        JsonObject o = CloudState.GSON.toJsonTree(d).getAsJsonObject();
        o.addProperty("is_online", st.online(d));
        if (only != null) o.add("device_cameras", Json.array(List.of(only)));
        return o;
    }

    private JsonObject addGroup(CloudServer.Call c) {
        CloudState.Group parent = c.group(c.l("root_cameras_group_id"));
        String name = c.s("cameras_group_name").trim();
        checkName(parent.id, name, 0);
        CloudState.Group g = new CloudState.Group();
        g.id = st.newId();
        g.parentId = parent.id;
        g.name = name;
        g.owner = c.me();
        st.groups.put(g.id, g);
        JsonObject out = CloudServer.ok();
        out.addProperty("cameras_group_id", g.id);
        return out;
    }

    private void checkName(long parent, String name, long self) {
        if (name.isEmpty()) throw new CloudServer.Fail(2001);
        for (CloudState.Group o : st.groups.values())
            if (o.parentId == parent && o.id != self && o.name.equalsIgnoreCase(name)) throw new CloudServer.Fail(3002);
    }

    /** Renames and moves a folder; not the root, and never under itself. */
    private JsonObject updateGroup(CloudServer.Call c) {
        CloudState.Group g = c.group(c.l("cameras_group_id"));
        if (g.parentId == 0) throw new CloudServer.Fail(3001);
        CloudState.Group parent = c.group(c.l("root_cameras_group_id"));
        for (CloudState.Group p = parent; p != null; p = st.groups.get(p.parentId)) if (p.id == g.id) throw new CloudServer.Fail(3003);
        String name = c.s("cameras_group_name").trim();
        checkName(parent.id, name, g.id);
        g.parentId = parent.id;
        g.name = name;
        return CloudServer.ok();
    }

    /** Deletes a folder; what it held moves up to its parent. */
    private JsonObject deleteGroup(CloudServer.Call c) {
        CloudState.Group g = c.group(c.l("group_id"));
        if (g.parentId == 0) throw new CloudServer.Fail(3001);
        for (CloudState.Group sub : st.groups.values()) if (sub.parentId == g.id) sub.parentId = g.parentId;
        for (CloudState.Device d : st.devices.values()) if (d.groupId == g.id) d.groupId = g.parentId;
        for (CloudState.View v : st.views.values()) if (v.groupId == g.id) v.groupId = g.parentId;
        st.groups.remove(g.id);
        return CloudServer.ok();
    }

    private CloudState.View view(CloudServer.Call c) {
        CloudState.View v = st.views.get(c.l("view_preset_id"));
        if (v == null || !v.owner.equals(c.me())) throw new CloudServer.Fail(2001);
        return v;
    }

    private JsonObject addView(CloudServer.Call c) {
        CloudState.View v = new CloudState.View();
        v.groupId = c.group(c.l("cameras_group_id")).id;
        v.name = c.s("name");
        v.owner = c.me();
        for (JsonElement e : c.in.getAsJsonArray("cameras")) {
            JsonObject cp = e.getAsJsonObject();
            v.cameras.add(new long[] {c.camera(Json.l(cp, "camera_id"), true).camera_id, Json.l(cp, "camera_position")});
        }
        v.id = st.newId();
        st.views.put(v.id, v);
        return CloudServer.ok();
    }

    private CloudState.Share findShare(long camera, String email) {
        for (CloudState.Share s : st.shares) if (s.cameraId == camera && s.email.equalsIgnoreCase(email)) return s;
        throw new CloudServer.Fail(5002);
    }

    private JsonObject addShare(CloudServer.Call c) {
        CloudState.Camera cam = c.camera(c.l("camera_id"), false);
        CloudState.Account to = st.account(c.s("email"));
        if (to == null || to == c.acc) throw new CloudServer.Fail(5002);
        for (CloudState.Share s : st.shares) if (s.cameraId == cam.camera_id && s.email.equalsIgnoreCase(to.email)) throw new CloudServer.Fail(5003);
        CloudState.Share s = new CloudState.Share();
        s.cameraId = cam.camera_id;
        s.email = to.email;
        fill(s, c);
        st.shares.add(s);
        return CloudServer.ok();
    }

    private static void fill(CloudState.Share s, CloudServer.Call c) {
        s.note = c.s("note");
        s.live = c.b("share_live");
        s.archive = c.b("share_archive");
        s.archiveLimit = c.l("share_archive_limit");
    }

    private static JsonObject share(CloudState.Share s, CloudState.Camera cam) {
        JsonObject o = new JsonObject();
        o.addProperty("camera_id", s.cameraId);
        o.addProperty("share_archive", s.archive);
        o.addProperty("share_archive_limit", s.archiveLimit);
        o.addProperty("share_live", s.live);
        o.addProperty("email", s.email);
        o.addProperty("note", s.note);
        o.addProperty("camera_name", s.name.isEmpty() ? cam.camera_name : s.name);
        return o;
    }
}
