/*
 * Stand-in for the app's backend API (test and local-run server, not shipped with the app):
 * one request with its parameters merged from the query, a JSON body, a form or a multipart body.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class Call {

    final String method;
    final String path;
    final JSONObject params = new JSONObject();
    /** The JSON body when it is an object, else null. */
    JSONObject body;
    final Map<String, Part> files = new HashMap<>();
    /** The envelope's msg: empty for reads, set by actions. */
    String msg = "";
    /** The body as sent, "" when none. */
    final String rawBody;
    private final HttpExchange exchange;

    static final class Part {
        String contentType;
        byte[] data;
    }

    Call(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        this.path = exchange.getRequestURI().getPath();
        putForm(exchange.getRequestURI().getRawQuery());

        byte[] raw = readAll(exchange.getRequestBody());
        rawBody = new String(raw, StandardCharsets.UTF_8);
        String type = header("Content-Type").toLowerCase();
        if (raw.length == 0) {
            return;
        }
        if (type.startsWith("multipart/form-data")) {
            String boundary = header("Content-Type").replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
            putMultipart(raw, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            putForm(new String(raw, StandardCharsets.UTF_8));
        } else {
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                body = JSON.parseObject(text);
                params.putAll(body);
            }
        }
    }

    String header(String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    String token() {
        return header("access-token");
    }

    String str(String name) {
        Object value = params.get(name);
        return value == null ? "" : String.valueOf(value);
    }

    int integer(String name, int fallback) {
        try {
            return Integer.parseInt(str(name).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    double number(String name) {
        try {
            return Double.parseDouble(str(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Server time minus the client-request-time header, 0 when it is absent or unreadable.
     */
    long timeDiff() {
        try {
            return System.currentTimeMillis()
                    - new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(header("client-request-time")).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private void putForm(String form) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private void putMultipart(byte[] raw, byte[] delimiter) {
        int start = indexOf(raw, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(raw, delimiter, partStart);
            if (next < 0) {
                break;
            }
            byte[] part = Arrays.copyOfRange(raw, partStart, next - 2);
            int split = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (split >= 0) {
                String headers = new String(part, 0, split, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(part, split + 4, part.length);
                String name = headers.replaceAll("(?is).*\\bname=\"([^\"]*)\".*", "$1");
                if (headers.toLowerCase().contains("filename=")) {
                    Part file = new Part();
                    file.contentType = headers.matches("(?is).*content-type:.*")
                            ? headers.replaceAll("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1").trim()
                            : "application/octet-stream";
                    file.data = data;
                    files.put(name, file);
                } else {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
