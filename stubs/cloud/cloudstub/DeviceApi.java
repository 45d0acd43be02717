// Stands in for the app cloud's device endpoints: devices, time zones, probe, relay broker, reboot, monitoring, Satel panels.
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

class DeviceApi {
    private final CloudState st;
    private final Map<String, Long> relays = new HashMap<>(); // conn_id -> hwid
    /** How long a rebooted device stays offline. */
    private final long rebootMillis = Long.getLong("cloud.rebootMillis", 5000);
    /** Where accessDevice sends the app for a device (the device stand-ins listen there). */
    private final String relayHost = System.getProperty("cloud.relayHost", "127.0.0.1");

    DeviceApi(CloudServer srv) {
        st = srv.state;
        srv.routes.put("restProtected/addUserDevice", this::addDevice);
        srv.routes.put("restProtected/addUserVirtualDevice", this::addVirtual);
        srv.routes.put("restProtected/updateUserDevice", this::updateDevice);
        srv.routes.put("restProtected/deleteUserDevice", this::deleteDevice);
        srv.routes.put("restProtected/updateDeviceInfo", c -> {
            CloudState.Device d = c.device();
            d.device_udid = c.i("device_udid");
            d.device_type = c.i("device_type");
            st.setChannels(d, c.i("device_channels"));
            CloudState.Hardware h = st.hardware(d.device_hwid, d.device_udid, d.device_type);
            h.udid = d.device_udid;
            h.type = d.device_type;
            return CloudServer.ok();
        });
        srv.routes.put("restProtected/getTimeZoneForDevice", c -> {
            CloudState.Device d = c.device();
            JsonArray zones = new JsonArray();
            for (String z : new TreeSet<>(ZoneId.getAvailableZoneIds())) {
                JsonObject o = new JsonObject();
                o.addProperty("tzname", z);
                zones.add(o);
            }
            JsonObject out = CloudServer.ok();
            out.addProperty("device_tzname", d.device_tzname);
            out.add("timezones", zones);
            return out;
        });
        srv.routes.put("restProtected/setTimeZoneForDevice", c -> {
            setZone(c.device(), c.s("device_tzname"));
            return CloudServer.ok();
        });
        srv.routes.put("restProtected/getAllowCloudConfiguration", c -> {
            JsonObject out = CloudServer.ok();
            out.addProperty("allow_cloud_configuration", c.device().allowCloudConfiguration);
            return out;
        });
        srv.routes.put("restProtected/setAllowCloudConfiguration", c -> {
            c.device().allowCloudConfiguration = c.b("allow_cloud_configuration");
            return CloudServer.ok();
        });
        srv.routes.put("probeDevice", this::probe);
        srv.routes.put("probeDeviceMacAddress", c -> {
            for (CloudState.Hardware h : st.hardware.values())
                if (!h.serial.isEmpty() && h.serial.equalsIgnoreCase(c.s("device_serial"))) {
                    JsonObject out = CloudServer.ok();
                    out.addProperty("device_hwid", h.hwid);
                    return out;
                }
            throw new CloudServer.Fail(4000);
        });
        srv.routes.put("access/accessDevice", this::access);
        srv.routes.put("access/accessDeviceClose", c -> {
            Long hwid = relays.get(c.s("connection_id"));
            if (hwid == null || hwid != c.l("device_hwid")) throw new CloudServer.Fail(2001);
            relays.remove(c.s("connection_id"));
            return CloudServer.ok();
        });
        srv.routes.put("restProtected/rebootDevice", c -> {
            CloudState.Device d = c.device();
            if (!st.online(d)) throw new CloudServer.Fail(4001);
            st.hardware(d.device_hwid, d.device_udid, d.device_type).offlineUntil = System.currentTimeMillis() + rebootMillis;
            return CloudServer.ok();
        });
        srv.routes.put("restProtected/getAvailableMonitoringStations", c -> catalogue("monitoring"));
        srv.routes.put("restProtected/getDeviceMonitoringSettings", c -> settings(c.device().monitoring, "monitoringEnabled", "monitoringConfig"));
        srv.routes.put("restProtected/setDeviceMonitoringSettings", c -> {
            c.device().monitoring = typed(c.in.getAsJsonObject("data"));
            return CloudServer.ok();
        });
        srv.routes.put("restProtected/deleteDeviceMonitoringSettings", c -> {
            c.device().monitoring = null;
            return CloudServer.ok();
        });
        srv.routes.put("restProtected/getAvailableExternalDevices", c -> catalogue("external"));
        srv.routes.put("restProtected/getExternalDevicesSettings", c -> settings(c.device().external, "externalDeviceEnabled", "deviceConfig"));
        srv.routes.put("restProtected/setExternalDevicesSettings", c -> {
            CloudState.Device d = c.device();
            d.external = typed(c.in.getAsJsonObject("data"));
            if (d.panel == null) d.panel = new CloudState.Panel();
            String pin = Json.s(d.external.getAsJsonObject("configurationSettings"), "devicePinCode");
            d.panel.userCode = pin.isEmpty() ? "1234" : pin;
            return CloudServer.ok();
        });
        srv.routes.put("restProtected/deleteExternalDevicesSettings", c -> {
            CloudState.Device d = c.device();
            d.external = null;
            d.panel = null;
            return CloudServer.ok();
        });
        new PanelApi(srv);
    }

    private JsonObject addDevice(CloudServer.Call c) {
        long hwid = c.l("device_hwid");
        CloudState.Group g = c.group(c.l("cameras_group_id"));
        if (hwid == 0) throw new CloudServer.Fail(2001);
        if (st.devices.containsKey(hwid)) throw new CloudServer.Fail(st.devices.get(hwid).owner.equals(c.me()) ? 2001 : 4003);
        CloudState.Device d = st.addDevice(c.me(), g.id, hwid, c.s("device_name"), c.i("device_udid"), c.i("device_type"), c.i("device_channels"));
        d.device_login = c.s("device_login");
        d.device_password = c.s("device_password");
        if (!c.s("device_tzname").isEmpty()) setZone(d, c.s("device_tzname"));
        return CloudServer.ok();
    }

    /** A stream URL only; it gets a made-up hwid (locally administered MAC range) that edit and delete address it by. */
    private JsonObject addVirtual(CloudServer.Call c) {
        CloudState.Group g = c.group(c.l("cameras_group_id"));
        if (c.s("stream").isEmpty()) throw new CloudServer.Fail(2001);
        long hwid;
        do {
            hwid = 0x020000000000L | st.newId();
        } while (st.devices.containsKey(hwid));
        CloudState.Device d = st.addDevice(c.me(), g.id, hwid, c.s("device_name"), 8, 0, 1);
        d.is_camera_virtual = true;
        d.stream = c.s("stream");
        return CloudServer.ok();
    }

    private JsonObject updateDevice(CloudServer.Call c) {
        CloudState.Device d = c.device();
        d.groupId = c.group(c.l("cameras_group_id")).id;
        d.device_login = c.s("device_login");
        d.device_password = c.s("device_password");
        d.device_name = c.s("device_name");
        d.device_udid = c.i("device_udid");
        d.device_type = c.i("device_type");
        d.stream = c.s("stream");
        st.setChannels(d, c.i("device_channels"));
        return CloudServer.ok();
    }

    private JsonObject deleteDevice(CloudServer.Call c) {
        CloudState.Device d = c.device();
        for (CloudState.Camera cam : d.device_cameras) {
            st.cameras.remove(cam.camera_id);
            st.shares.removeIf(s -> s.cameraId == cam.camera_id);
            for (CloudState.View v : st.views.values()) v.cameras.removeIf(cp -> cp[0] == cam.camera_id);
        }
        st.devices.remove(d.device_hwid);
        return CloudServer.ok();
    }

    private static void setZone(CloudState.Device d, String zone) {
        if (!ZoneId.getAvailableZoneIds().contains(zone)) throw new CloudServer.Fail(2001);
        d.device_tzname = zone;
        d.device_timezone = ZonedDateTime.of(LocalDateTime.now(), ZoneId.of(zone)).getOffset().getTotalSeconds();
    }

    private JsonObject probe(CloudServer.Call c) {
        CloudState.Hardware h = st.hardware.get(c.l("device_hwid"));
        if (h == null) throw new CloudServer.Fail(4000);
        JsonObject out = CloudServer.ok();
        out.addProperty("device_type", h.type);
        out.addProperty("device_model", h.model);
        out.addProperty("device_udid", h.udid);
        out.addProperty("firmware_stamp", h.firmwareStamp);
        out.addProperty("firmware_date", h.firmwareDate);
        out.addProperty("firmware_board", h.firmwareBoard);
        out.addProperty("cloud_protocol", h.protocol);
        out.addProperty("cloud_module_name", h.moduleName);
        out.addProperty("cloud_module_is_latest", h.moduleLatest);
        return out;
    }

    /** Opens a relay connection to a registered, online device; no session needed. */
    private JsonObject access(CloudServer.Call c) {
        CloudState.Hardware h = st.hardware.get(c.l("device_hwid"));
        if (h == null) throw new CloudServer.Fail(4000);
        if (!h.online || h.offlineUntil > System.currentTimeMillis()) throw new CloudServer.Fail(4001);
        String conn = st.token();
        relays.put(conn, h.hwid);
        JsonObject out = CloudServer.ok();
        out.addProperty("server_addr", relayHost);
        out.addProperty("server_port", h.relayPort != 0 ? h.relayPort : (int) c.l("device_port"));
        out.addProperty("conn_id", conn);
        return out;
    }

    /** {data:{<flag>, <config>}}; config always carries configurationType, as the app's deserializers need. */
    private static JsonObject settings(JsonObject config, String flag, String key) {
        JsonObject data = new JsonObject();
        data.addProperty(flag, config != null);
        data.add(key, config != null ? config : JsonParser.parseString("{\"configurationType\":\"\",\"configurationSettings\":{}}"));
        JsonObject out = CloudServer.ok();
        out.add("data", data);
        return out;
    }

    private static JsonObject typed(JsonObject item) {
        if (item == null || Json.s(item, "configurationType").isEmpty()) throw new CloudServer.Fail(2001);
        return item.deepCopy();
    }

    /** The catalogues the cloud offers: monitoring stations by country, external devices by name. */
    private static JsonObject catalogue(String which) {
        JsonObject out = CloudServer.ok();
        if (which.equals("external")) {
            out.add("data", JsonParser.parseString("[{\"deviceName\":\"Satel ETHM-1\",\"deviceSettings\":{\"configurationType\":\"satel\","
                    + "\"configurationSettings\":{\"storeDevicePinCode\":false,\"deviceAddress\":\"\",\"devicePort\":\"7094\","
                    + "\"deviceName\":\"ETHM-1\",\"deviceCodePage\":\"windows-1250\",\"devicePinCode\":\"\"}}}]"));
            return out;
        }
        JsonArray countries = new JsonArray();
        String[][] stations = {{"Poland", "Evalink", "evalink", "{\"companyId\":\"\",\"deviceId\":\"\",\"bearer\":\"\"}"},
                {"Poland", "Patriot", "patriot", "{\"user\":\"\",\"password\":\"\",\"clientNo\":\"\",\"serverURL\":\"\"}"},
                {"Israel", "Shrakrak", "shrakrak", "{\"serverURL\":\"\",\"clientNumber\":0}"},
                {"Other", "OI", "oi", "{\"serverURL\":\"\",\"clientNumber\":\"\"}"},
                {"Other", "HTTP", "http", "{\"serverURL\":\"\"}"},
                {"Other", "E-mail", "smtp", "{\"auth\":true,\"useSSL\":true,\"host\":\"\",\"port\":\"465\",\"mailSender\":\"\",\"userPassword\":\"\",\"subject\":\"\",\"mailReceiver\":\"\"}"},
                {"Other", "Listener", "listener", "{\"serverURL\":\"\",\"tenantindicator\":\"\",\"baseindicator\":\"\"}"}};
        for (String[] s : stations) {
            JsonObject country = null;
            for (JsonElement e : countries) if (Json.s(e.getAsJsonObject(), "countryName").equals(s[0])) country = e.getAsJsonObject();
            if (country == null) {
                country = new JsonObject();
                country.addProperty("countryName", s[0]);
                country.add("monitoringStations", new JsonArray());
                countries.add(country);
            }
            JsonObject settings = JsonParser.parseString(s[3]).getAsJsonObject();
            settings.addProperty("sendAllAlarms", false);
            settings.addProperty("notificationsSuppressed", false);
            settings.addProperty("templateSetId", 0);
            JsonObject item = new JsonObject();
            item.addProperty("configurationType", s[2]);
            item.add("configurationSettings", settings);
            JsonObject station = new JsonObject();
            station.addProperty("stationName", s[1]);
            station.add("stationSettings", item);
            country.getAsJsonArray("monitoringStations").add(station);
        }
        out.add("data", countries);
        return out;
    }
}
