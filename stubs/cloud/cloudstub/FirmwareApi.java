// Stands in for the firmware server (brand config FirmwareServerURL): the latest firmware for a device code, and its PBI image.
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class FirmwareApi {
    /** The device code the app sends: U.<udid>.B.<board>.S.<stamp>. */
    private static final Pattern CODE = Pattern.compile("U\\.(\\d+)\\.B\\.(.+)\\.S\\.(.*)");
    private static final byte[] PBI_HEADER = "Zenlero Binary Image".getBytes(StandardCharsets.US_ASCII);
    private final CloudState st;

    FirmwareApi(CloudServer srv) {
        st = srv.state;
        CloudServer.Page other = srv.pages.get("api");
        srv.pages.put("api", (c, parts) -> parts.length > 1 && parts[1].equals("firmwares") ? latest(c) : other.serve(c, parts));
        srv.pages.put("firmware", (c, parts) -> new Object[] {"application/octet-stream", pbi(st.firmwares.get(Integer.parseInt(parts[1])))});
    }

    /** api/firmwares/public/info/latest?code=..&fileTypes=PBI&stableOnly=..: a JSON array of the newest match, or empty. */
    private Object[] latest(CloudServer.Call c) {
        Matcher m = CODE.matcher(c.s("code"));
        CloudState.Firmware best = null;
        if (m.matches() && Arrays.asList(c.s("fileTypes").split(",")).contains("PBI"))
            for (CloudState.Firmware f : st.firmwares)
                if (f.udid == Integer.parseInt(m.group(1)) && f.board.equals(m.group(2)) && (f.stable || !c.s("stableOnly").equals("true"))
                        && (best == null || f.date.compareTo(best.date) > 0)) best = f;
        JsonArray out = new JsonArray();
        if (best != null) {
            JsonObject o = new JsonObject();
            int id = st.firmwares.indexOf(best);
            o.addProperty("url", c.base + "firmware/" + id + "/" + best.file.replaceFirst("\\.[^.]+$", "") + ".pbi");
            o.addProperty("date", best.date);
            o.addProperty("code", "U." + best.udid + ".B." + best.board + ".S." + best.date.replace("-", ""));
            o.addProperty("fileType", "PBI");
            out.add(o);
        }
        return new Object[] {"application/json", CloudServer.utf8(out.toString())};
    }

    /** The image as a PBI: a 24-byte header (its last byte the format version), a 16-byte key, then a ZIP of the file XORed with the key. */
    private static byte[] pbi(CloudState.Firmware f) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry(f.file));
            z.write(f.image);
            z.closeEntry();
        }
        byte[] header = Arrays.copyOf(PBI_HEADER, 24), key = new byte[16], body = zip.toByteArray();
        header[23] = 1;
        new SecureRandom().nextBytes(key);
        for (int i = 0; i < body.length; i++) body[i] ^= key[i % key.length];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header);
        out.write(key);
        out.write(body);
        return out.toByteArray();
    }
}
