/*
 * Stand-in for the app's backend API (test and local-run server, not shipped with the app):
 * shared helpers for dates, lists, random ids and the generated images and APK files.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Util {

    private static final Pattern RELATIVE = Pattern.compile("now([+-]\\d+)([smhd])");
    private static final SecureRandom RANDOM = new SecureRandom();

    private Util() {
    }

    /** Orders records newest first by their create_time. */
    static final Comparator<JSONObject> NEWEST_FIRST = new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject a, JSONObject b) {
            return b.getString("create_time").compareTo(a.getString("create_time"));
        }
    };

    static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static String now() {
        return format(System.currentTimeMillis());
    }

    /**
     * Replaces every string "now+5h", "now-2d", "now-30m" ... in the tree by that date, so deadlines
     * in the seed lie in the future whenever it is loaded.
     */
    static void resolveDates(Object node, long now) {
        if (node instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) node).entrySet()) {
                String date = relative(e.getValue(), now);
                if (date != null) {
                    e.setValue(date);
                } else {
                    resolveDates(e.getValue(), now);
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.size(); i++) {
                String date = relative(array.get(i), now);
                if (date != null) {
                    array.set(i, date);
                } else {
                    resolveDates(array.get(i), now);
                }
            }
        }
    }

    private static String relative(Object value, long now) {
        if (!(value instanceof String)) {
            return null;
        }
        Matcher m = RELATIVE.matcher((String) value);
        if (!m.matches()) {
            return null;
        }
        long unit = "s".equals(m.group(2)) ? 1000L : "m".equals(m.group(2)) ? 60000L
                : "h".equals(m.group(2)) ? 3600000L : 86400000L;
        return format(now + Long.parseLong(m.group(1)) * unit);
    }

    /**
     * One page of a list: {content, more, more_params:{page: next}}; the page number comes from
     * the "page" parameter (1 when absent).
     */
    static JSONObject page(List<?> all, Call call, int size) {
        int page = Math.max(1, call.integer("page", 1));
        int from = Math.min(all.size(), (page - 1) * size);
        int to = Math.min(all.size(), from + size);
        JSONObject result = list(new ArrayList<Object>(all.subList(from, to)));
        if (to < all.size()) {
            result.put("more", true);
            JSONObject more = new JSONObject();
            more.put("page", String.valueOf(page + 1));
            result.put("more_params", more);
        }
        return result;
    }

    static JSONObject list(Collection<?> content) {
        JSONObject result = new JSONObject();
        result.put("content", new JSONArray(new ArrayList<Object>(content)));
        result.put("more", false);
        return result;
    }

    /** The first object of the list whose field holds the value, or null. */
    static JSONObject find(Iterable<JSONObject> list, String field, String value) {
        List<JSONObject> found = where(list, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The objects of the list whose field holds the value, in the list's order. */
    static List<JSONObject> where(Iterable<JSONObject> list, String field, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : list) {
            if (Objects.equals(item.getString(field), value)) {
                found.add(item);
            }
        }
        return found;
    }

    static String random(int hexChars) {
        StringBuilder builder = new StringBuilder();
        while (builder.length() < hexChars) {
            builder.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return builder.toString();
    }

    static String digits(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(RANDOM.nextInt(10));
        }
        return builder.toString();
    }

    /**
     * Great-circle distance in meters.
     */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String yuan(int cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    /**
     * A small solid-colour PNG, colour derived from the path.
     */
    static byte[] png(String path) {
        int size = 120;
        int rgb = path.hashCode() & 0xFFFFFF;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0; y < size; y++) {
            int row = y * (1 + size * 3);
            for (int x = 0; x < size; x++) {
                raw[row + 1 + x * 3] = (byte) (rgb >> 16);
                raw[row + 2 + x * 3] = (byte) (rgb >> 8);
                raw[row + 3 + x * 3] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();

        ByteBuffer header = ByteBuffer.allocate(13);
        header.putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(out, "IHDR", header.array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(name, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    /**
     * A few hundred KB of bytes that depend only on the file name.
     */
    static byte[] apk(String name) {
        // The length is 307200 bytes plus the low 14 bits of the name's hash, so it lies between
        // 307200 and 323583 bytes and is the same for the same name on every run.
        byte[] data = new byte[300 * 1024 + (name.hashCode() & 0x3FFF)];
        // The content is seeded pseudo-random noise rather than a ZIP archive, so it is not a
        // valid APK that Android could install; only its size and its repeatability for one name
        // match a download.
        new Random(name.hashCode()).nextBytes(data);
        return data;
    }
}
