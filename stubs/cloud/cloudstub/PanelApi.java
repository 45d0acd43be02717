// Stands in for the app cloud's Satel panel endpoints (restProtected/satel/*) with a simulated panel per device.
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

class PanelApi {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    PanelApi(CloudServer srv) {
        srv.routes.put("restProtected/satel/getDeviceState", c -> {
            CloudState.Device d = c.device();
            if (d.panel == null) {
                JsonObject out = new JsonObject();
                out.addProperty("error_code", 4200);
                out.addProperty("error_description", "no external device configured");
                return out;
            }
            JsonObject out = CloudServer.ok();
            out.addProperty("error_description", "");
            out.add("satelConfig", config(d.panel));
            return out;
        });
        srv.routes.put("restProtected/satel/armDevice", c -> {
            int mode = Math.max(1, Math.min(4, c.i("arm_mode")));   // the app sends its arm types 1..4, shown back as armedMode 1..4
            return set(c, "partitions", c.panelFor().partitions, mode, "armed mode " + mode);
        });
        srv.routes.put("restProtected/satel/disarmDevice", c -> set(c, "partitions", c.panelFor().partitions, 0, "disarmed"));
        srv.routes.put("restProtected/satel/bypassZones", c -> set(c, "zones", c.panelFor().zones, 7, "bypassed"));
        srv.routes.put("restProtected/satel/unBypassZones", c -> set(c, "zones", c.panelFor().zones, 0, "unbypassed"));
        srv.routes.put("restProtected/satel/isolateZones", c -> set(c, "zones", c.panelFor().zones, 10, "isolated"));
        srv.routes.put("restProtected/satel/outputSwitch", c -> {
            CloudState.Panel p = c.panelFor();
            int id = c.i("output_id");
            if (id < 1 || id > p.outputs.length) throw new CloudServer.Fail(2001);
            p.outputs[id - 1] = p.outputs[id - 1] == 0 ? 1 : 0;
            log(p, 3, "output " + id + (p.outputs[id - 1] == 0 ? " off" : " on"));
            return CloudServer.ok();
        });
        srv.routes.put("restProtected/satel/getDeviceEvents", c -> {
            CloudState.Panel p = c.panelFor();
            JsonArray events = new JsonArray();
            long count = c.l("events_count") <= 0 ? Long.MAX_VALUE : c.l("events_count");
            for (int i = p.events.size() - 1 - (int) c.l("start_event"); i >= 0 && events.size() < count; i--) events.add(p.events.get(i));
            JsonObject wrap = new JsonObject();
            wrap.add("events", events);
            JsonObject out = CloudServer.ok();
            out.add("satelEvents", wrap);
            return out;
        });
    }

    /** Sets the state of the listed partitions or zones after checking the user code. */
    private static JsonObject set(CloudServer.Call c, String key, int[] states, int value, String what) {
        CloudState.Panel p = c.panelFor();
        if (!c.s("user_code").equals(p.userCode)) throw new CloudServer.Fail(4201);
        JsonArray ids = c.in.getAsJsonArray(key);
        if (ids == null || ids.isEmpty()) throw new CloudServer.Fail(2001);
        for (JsonElement e : ids) if (e.getAsInt() < 1 || e.getAsInt() > states.length) throw new CloudServer.Fail(2001);
        for (JsonElement e : ids) {
            states[e.getAsInt() - 1] = value;
            log(p, key.equals("zones") ? 2 : 1, key.substring(0, key.length() - 1) + " " + e.getAsInt() + " " + what);
        }
        return CloudServer.ok();
    }

    private static void log(CloudState.Panel p, int eventClass, String text) {
        JsonObject e = new JsonObject();
        e.addProperty("event_class", eventClass);
        e.addProperty("id", p.events.size() + 1);
        e.addProperty("timestamp", LocalDateTime.now().format(DATE));
        e.addProperty("description", text);
        p.events.add(e);
    }

    private static JsonObject config(CloudState.Panel p) {
        JsonObject o = new JsonObject();
        o.addProperty("outputsCounter", p.outputs.length);
        o.addProperty("partitionsCounter", p.partitions.length);
        o.addProperty("zonesCounter", p.zones.length);
        int armed = 0;
        for (int m : p.partitions) if (m > 0) armed++;
        o.addProperty("armedState", armed == 0 ? 0 : armed == p.partitions.length ? 2 : 1);
        o.add("partitions", list(p.partitions, "armedMode", "partitionId", "partitionName", "Partition "));
        o.add("zones", list(p.zones, "state", "zoneId", "zoneName", "Zone "));
        o.add("outputs", list(p.outputs, "state", "outputId", "outputName", "Output "));
        JsonArray troubles = new JsonArray();
        p.troubles.forEach(troubles::add);
        o.add("troubles", troubles);
        return o;
    }

    private static JsonArray list(int[] states, String stateKey, String idKey, String nameKey, String name) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < states.length; i++) {
            JsonObject o = new JsonObject();
            o.addProperty(stateKey, states[i]);
            o.addProperty(idKey, i + 1);
            o.addProperty(nameKey, name + (i + 1));
            a.add(o);
        }
        return a;
    }
}
