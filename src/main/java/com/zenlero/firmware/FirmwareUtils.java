/*
 * Fetches, downloads and unpacks firmware images for a device. postRequest asks the firmware
 * server for the latest stable image and returns either the raw JSON array or an error-code
 * string. The path and date helpers read the first array element, and downloadFirmware saves the
 * file at that path into a directory. getZipFromPBI then checks the image header and XOR-decodes
 * the payload into a .zip beside it, and unpackZip extracts that archive and returns the path of a
 * .bin entry. Apart from postRequest, each step returns an empty string on failure, so a result
 * should be checked for "" before it is passed on.
 */
package com.zenlero.firmware;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.zenlero.cloudmanager.utils.AppSettings;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirmwareUtils {

    //error codes
    public static final int FW_ERROR_SUCCESS = 0;
    public static final int FW_ERROR_NOT_FOUND = 2;
    /**
     * Codes 1001 to 1004 are the ones postRequest puts in its error string in place of a server
     * response.
     */
    public static final int ERROR_NO_INTERNET_CONNECTION = 1001;
    public static final int ERROR_400_HTTP_RESPONSE_CODE = 1002;
    public static final int EMPTY_RESPONSE_BODY = 1003;
    public static final int REST_METHOD_NOT_FIND = 1004;
    public static final int FW_ERROR_UNKNOWN_ERROR = 8;

    /**
     * The header is 24 bytes, but only these 20 leading bytes are compared; of the rest, only the
     * last byte is used, and it is logged as the version.
     */
    private static final byte[] PBI_HEADER = "Zenlero Binary Image".getBytes();

    private static final String TAG = "FirmwareUtils";
    private static final String GET_FW_URL = "api/firmwares/public/info/latest";
    /**
     * Filled by getFwCanonicalName; UDID 7, board "b1", modules "m" and stamp "s1" yield
     * "U.7.B.b1.C.m.S.s1".
     */
    private static final String FW_FORMAT = "U.%d.B.%s.C.%s.S.%s";
    private static final String GET_METHOD_HTTP = "GET";
    private static final String POST_METHOD_HTTP = "POST";
    private static final int MS_IN_SECOND = 1000;
    /**
     * Both timeouts are multiplied by MS_IN_SECOND because HttpURLConnection takes milliseconds:
     * 65000 ms to connect and 60000 ms per read.
     */
    private static final int CONNECTION_TIME_OUT_IN_SEC = 65;
    private static final int READ_TIME_OUT_IN_SEC = 60;
    private static final int HTTP_RESPONSE_CODE_OK = 200;
    private final Context mContext;

    public FirmwareUtils(Context context) {
        mContext = context;
    }


    /**
     * Synchronized, so only one request per instance runs at a time. Returns the body when the
     * server answers 200 with text starting with '['. Otherwise it returns a short string carrying
     * one of the 1001–1004 codes, which the JSON helpers below turn into an empty result.
     */
    public synchronized String postRequest(int udid, String fwBoard, String fwStamp, String vendorName) {
        String response;

        // The device code leaves out the modules part that FW_FORMAT has, and the query asks only
        // for stable PBI files of the given vendor; the values are inserted as given.
        String requestBody = String.format("?code=U.%d.B.%s.S.%s&fileTypes=PBI&stableOnly=true&vendorName=%s", udid, fwBoard, fwStamp, vendorName);

        // Checked first so that no connection is attempted while offline.
        if (!isNetworkConnected()) {
            return "{\"error_code\" = " + ERROR_NO_INTERNET_CONNECTION + "}";
        }

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        try {
            // The server URL from settings is joined directly to the API path, so it must end with
            // a slash.
            URL url = new URL(AppSettings.Companion.getInstance(mContext).getFirmwareServerURL() + GET_FW_URL + requestBody);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setReadTimeout(READ_TIME_OUT_IN_SEC * MS_IN_SECOND);
            urlConnection.setConnectTimeout(CONNECTION_TIME_OUT_IN_SEC * MS_IN_SECOND);
            urlConnection.setRequestMethod(GET_METHOD_HTTP);

            // getResponseCode sends the GET and blocks for up to the timeouts; any code other than
            // 200 becomes 1002.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HTTP_RESPONSE_CODE_OK) {
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line endings, so a newline is added after each line; a
                    // non-empty body therefore ends with '\n'.
                    stringBuilder.append(line).append('\n');
                }
                response = stringBuilder.toString();

                // a valid answer is a JSON array
                if (response.isEmpty() || response.charAt(0) != '[') {
                    // An empty body, or one not starting with '[', is reported as 1003.
                    response = "{\"error_code\" = " + EMPTY_RESPONSE_BODY + "}";
                }
            } else {
                response = "{\"error_code\" = " + ERROR_400_HTTP_RESPONSE_CODE + "}";
            }

        } catch (IOException e) {
            // Any IOException, including a malformed URL or a timeout, maps to 1004.
            response = "{\"error_code\" = " + REST_METHOD_NOT_FIND + "}";
        } finally {
            // Runs on every path, so the reader and the connection are released even after a
            // failure.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
        Log.d(TAG, "request body:" + requestBody + " response : " + response);
        return response;

    }

    /**
     * A missing ConnectivityManager or no active network counts as offline.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Returns the "url" of the first array element, or "" when the response is an error string, an
     * empty array or lacks the field, since every failure is caught.
     */
    public String getFirmwarePathFromJson(String response) {
        String path = "";
        try {
            JSONArray jsonArray = new JSONArray(response);
            path = jsonArray.getJSONObject(0).getString("url");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return path;
    }

    /**
     * Same lookup as getFirmwarePathFromJson, for the "date" field, with "" on any failure.
     */
    public String getFirmwareDateFromJson(String response) {
        String date = "";
        try {
            JSONArray jsonArray = new JSONArray(response);
            date = jsonArray.getJSONObject(0).getString("date");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return date;
    }

    /**
     * Saves the resource at path into dir and returns the local file path, or "" on any exception.
     * The file name is the last '/' segment of path: "a/b/fw.pbi" with dir "/data/x" gives
     * "/data/x/fw.pbi". An existing file of that name is overwritten.
     */
    public String downloadFirmware (String path, String dir) {
        int count;
        InputStream input = null;
        OutputStream output = null;
        try {
            Log.e(TAG, "Downloading");
            URL url = new URL(path);
            URLConnection connection = url.openConnection();
            connection.connect();
            connection.getContentLength();

            // download the file
            input = new BufferedInputStream(url.openStream(),
                    8192);

            String[] pathInfo = path.split("/");
            String pathToFW = dir + "/" + pathInfo[pathInfo.length-1];
            Log.e(TAG, "Downloading create and open file " + pathToFW + " " + dir);
            File fileToDir = new File(dir);
            // The mkdirs result is ignored; if the directory cannot be made, the FileOutputStream
            // below throws and the method returns "".
            fileToDir.mkdirs();
            File file = new File(pathToFW);
            file.createNewFile();

            // Output stream
            Log.e(TAG, "Before FileOutputStream" + pathToFW);
            output = new FileOutputStream(pathToFW);
            Log.e(TAG, "After creation file " + pathToFW);
            // Data is copied in 1 KB chunks from an 8 KB buffered stream until read returns -1.
            byte data[] = new byte[1024];

            Log.e(TAG, "writing firmware");
            while ((count = input.read(data)) != -1) {
                // writing data to file
                output.write(data, 0, count);
            }
            Log.e(TAG, "writing complete");

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();

            return pathToFW;
        } catch (Exception e) {
            Log.e("FirmwareLoader", e.toString());
        } finally {
            // Covers the exception path, where the explicit closes above were skipped.
            closeQuietly(output);
            closeQuietly(input);
        }
        return "";
    }

    /**
     * Extracts every entry of the ZIP at path into the ZIP's own directory. Returns the path of
     * the .bin entry (the last one if there are several), or "" when there is none or on any
     * IOException.
     */
    public String unpackZip(String path)
    {
        InputStream is = null;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        String binPath = "";

        String filename;
        // The trailing '/' lets entry names be appended directly, both here and in resolveInside.
        String outDir = (new File(path)).getParent();
        outDir += "/";
        try {
            is = new FileInputStream(path);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();

                // Names that resolve outside outDir, such as "../x", are rejected before anything
                // is written for that entry; the whole extraction then returns "".
                File target = resolveInside(outDir, filename);

                if (ze.isDirectory()) {
                    target.mkdirs();
                    continue;
                }

                Log.e(TAG, filename.substring(Math.max(0, filename.length()-4)));
                if(filename.endsWith(".bin")) {
                    binPath = outDir + filename;
                }

                // Opened for each entry and closed before the next one; the finally clause closes
                // it if a write fails.
                fout = new FileOutputStream(target);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }
            zis.close();

        }	catch(IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            closeQuietly(fout);
            closeQuietly(zis);
            closeQuietly(is);
        }

        return binPath;
    }

    /**
     * Closes a possibly null stream; an IOException from close is only logged, so it does not
     * replace the method's result.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Canonical paths resolve '..' and symbolic links before the prefix test. The separator is
     * appended so that base "/out" does not accept "/outside/f". The base itself is allowed, as
     * for a "./" entry.
     */
    private static File resolveInside(String baseDir, String name) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(baseDir + name).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
            throw new IOException("Zip entry is outside of the target directory: " + name);
        }
        return target;
    }

    //generates firmware ID to store in device:
    //U.UDID.B.BOARDNAME.C.MODULES.S.STAMP
    public String getFwCanonicalName(String fw_info) {
        // Returns "" when the JSON is malformed, any of the four fields is missing, or UDID cannot
        // be read as an int.
        int udid;
        String fwBoard;
        String fwModules;
        String fwStamp;
        try {
            JSONObject jsonObject = new JSONObject(fw_info);
            udid = jsonObject.getInt("UDID");
            fwBoard = jsonObject.getString("FIRMWARE_BOARD");
            fwModules = jsonObject.getString("FIRMWARE_MODULES");
            fwStamp = jsonObject.getString("FIRMWARE_STAMP");
            return String.format(FW_FORMAT, udid, fwBoard, fwModules, fwStamp);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return "";
        }
    }

    //converts a PBI file (obfuscated ZIP format) into a ZIP file next to it
    //and returns the path of the written ZIP file
    public String getZipFromPBI(String pbi_path) {
        // Only the last extension is replaced: "fw/image.pbi" becomes "fw/image.zip".
        String zip_path = pbi_path.replaceFirst("\\.[^.]+$", ".zip"); // same path with .zip extension
        FileInputStream fin = null;
        FileOutputStream fos = null;
        try {
            fin = new FileInputStream(pbi_path);    //open file from path
            // Layout read here: 24 header bytes, then a 16-byte key, then the encoded payload to
            // the end of the file.
            byte[] header = new byte[24];                           //create buffer for header
            byte[] key = new byte[16];                              //create buffer for key
            byte[] buffer = new byte[4096];                         //create buffer for image

            //read 24 header bytes from start of file
            if(fin.read(header) != header.length) {
                Log.e(TAG, "PBI File is broken!");
                return "";
            }

            //validate header
            boolean valid = true;
            // Only the first PBI_HEADER.length bytes must match; header[23] is logged as the
            // version.
            for(int i = 0; i < PBI_HEADER.length; i++) {
                if(header[i] != PBI_HEADER[i]) {
                    valid = false;
                    break;
                }
            }

            if(!valid) {
                Log.e(TAG, "PBI File is broken!");
                return "";
            }

            Log.e(TAG, "PBI version is: " + header[header.length - 1]);

            //read 16 byte of key
            fin.read(key);

            //create output stream
            fos = new FileOutputStream(zip_path);

            //data decoding
            int sz = 0;
            int total = 0;
            // Each byte is XORed with key[i % 16], where i is its index within the current read,
            // so the key restarts with every chunk. With full 4096-byte reads, a multiple of 16,
            // this is the same as one key running over the whole payload.
            while ((sz = fin.read(buffer)) != -1) {
                total += sz;
                Log.e(TAG, sz + " " + total);
                for(int i = 0; i < sz; i++) {
                    byte b = buffer[i];
                    b ^= key[i % key.length];
                    buffer[i] = b;
                }

                fos.write(buffer, 0, sz);
            }

            Log.e(TAG, "Written " + total + " bytes");

            fos.flush();
            fos.close();
            fin.close();
        } catch (Exception e) {
            Log.e("FirmwareUtils", e.toString());
            return "";
        } finally {
            // Closes both files when an exception skipped the explicit closes; a partly written
            // .zip stays on disk.
            closeQuietly(fos);
            closeQuietly(fin);
        }

        return zip_path;
    }

}
