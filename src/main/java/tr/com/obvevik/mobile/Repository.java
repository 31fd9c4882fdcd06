/*
 * Fetches API JSON and product images from one fixed HTTPS origin and caches both on disk under a
 * market-v1 directory. API calls run on a two-thread pool and images on a three-thread pool.
 * Results are posted to the main thread and dropped once close has run. download does every
 * network request and checks each address and redirect hop with publicHttps. write stores cache
 * files through a temporary file. trim keeps the directory below 40 MiB, oldest files first.
 */
package tr.com.obvevik.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class Repository {
    static final String ORIGIN = "https://obvevik.com.tr";

    /**
     * Always invoked on the main thread; cached is true when the response came from the disk copy
     * after a network failure.
     */
    interface Callback {
        void done(JSONObject response, boolean cached);
    }

    private final ExecutorService api = Executors.newFixedThreadPool(2);
    private final ExecutorService images = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Bitmaps are weighed by byte count, so the cache holds up to 12 MiB of decoded pixels, not a
     * count of images.
     */
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final File directory;
    /**
     * Volatile because workers and posted callbacks read it after close runs on another thread.
     */
    private volatile boolean closed;

    Repository(File cacheRoot) {
        directory = new File(cacheRoot, "market-v1");
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs();
        images.execute(this::trim);
    }

    /**
     * Gives a 64-character lowercase hex SHA-256, used as a cache file name so any query or URL
     * maps to a safe, fixed-length name.
     */
    static String key(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte part : hash)
                builder.append(String.format(Locale.ROOT, "%02x", part & 0xff));
            return builder.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Throws as soon as the total goes past maxBytes, so a result of exactly maxBytes bytes is
     * still returned.
     */
    static byte[] read(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
            if (output.size() > maxBytes) throw new IOException("Response too large");
        }
        return output.toByteArray();
    }

    /**
     * Rejects non-https schemes, a missing host, user info, ports other than 443, localhost,
     * .local names, and hosts made only of digits, dots and colons.
     */
    static boolean publicHttps(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443 || host.equalsIgnoreCase("localhost")
                    || host.matches("[0-9.:]+") || host.endsWith(".local")) return false;
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    private byte[] download(String original, int maxBytes, String postBody) throws Exception {
        String current = original;
        // Allows up to 4 requests: three redirects and then a 200 succeed, while a fourth redirect
        // ends in the redirect-limit error.
        for (int redirects = 0; redirects < 4; redirects++) {
            if (!publicHttps(current)) throw new IOException("Unsafe address");
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            try {
                connection.setConnectTimeout(12_000);
                connection.setReadTimeout(18_000);
                // Redirects are followed by hand so each hop passes publicHttps and the origin
                // rule below.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", "ObveVikAndroid/1.1.0");
                connection.setRequestProperty("Accept", postBody == null ? "*/*" : "application/json");
                if (postBody != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(postBody.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                // Only requests without a body follow redirects; a 3xx answer to a POST falls
                // through to the error branch below.
                if (code >= 300 && code < 400 && postBody == null) {
                    URL next = new URL(new URL(current), connection.getHeaderField("Location"));
                    // Redirects may not leave the site once the request is on it
                    if (current.startsWith(ORIGIN + "/") && !next.toString().startsWith(ORIGIN + "/"))
                        throw new IOException("Unexpected redirect");
                    current = next.toString();
                    continue;
                }
                if (code != 200) {
                    // The server's JSON error field, read from at most 64 KiB, replaces this
                    // default message when it can be parsed.
                    String message = "Veriler şu anda alınamıyor.";
                    try (InputStream errorStream = connection.getErrorStream()) {
                        if (errorStream != null) {
                            JSONObject error = new JSONObject(new String(read(errorStream, 65536), StandardCharsets.UTF_8));
                            message = error.optString("error", message);
                        }
                    } catch (Exception ignored) {
                    }
                    throw new IOException(message);
                }
                try (InputStream input = connection.getInputStream()) {
                    return read(input, maxBytes);
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Redirect limit");
    }

    /**
     * Network first, caching the raw bytes per query; a failed cache write keeps the fresh answer.
     * On any other failure the cached copy is returned with cached true, or an object holding only
     * an error field if none is readable.
     */
    void get(String query, Callback callback) {
        if (closed) return;
        api.execute(() -> {
            // One cache file per distinct query string, named by its hash.
            File file = new File(directory, "json-" + key(query));
            JSONObject response;
            boolean fallback = false;
            try {
                byte[] bytes = download(ORIGIN + "/zm_mobile_api.php?" + query, 2097152, null);
                response = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                try {
                    // Runs only after the body parsed as JSON, so an invalid response never
                    // replaces a good cached copy.
                    write(file, bytes);
                } catch (IOException ignored) {
                }
            } catch (Exception error) {
                fallback = true;
                try (InputStream input = new FileInputStream(file)) {
                    response = new JSONObject(new String(read(input, 2097152), StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                    response = new JSONObject();
                    try {
                        response.put("error", error.getMessage() == null ? "Bağlantı kurulamadı." : error.getMessage());
                    } catch (Exception ignoredAgain) {
                    }
                }
            }
            JSONObject finalResponse = response;
            boolean fromCache = fallback;
            main.post(() -> {
                if (!closed) callback.done(finalResponse, fromCache);
            });
        });
    }

    void location(double latitude, double longitude, Callback callback) {
        if (closed) return;
        api.execute(() -> {
            JSONObject response;
            try {
                // Coordinates go in through Double.toString. This request is never cached, and any
                // failure gives a fixed error message with cached false.
                String payload = "{\"latitude\":" + latitude + ",\"longitude\":" + longitude + "}";
                response = new JSONObject(new String(download(
                        ORIGIN + "/zm_mobile_api.php?action=location", 65536, payload), StandardCharsets.UTF_8));
            } catch (Exception error) {
                response = new JSONObject();
                try {
                    response.put("error", "Konumdan il belirlenemedi. Listeden seçebilirsiniz.");
                } catch (Exception ignored) {
                }
            }
            JSONObject finalResponse = response;
            main.post(() -> {
                if (!closed) callback.done(finalResponse, false);
            });
        });
    }

    /**
     * Synchronized so two workers cannot write the same temp file at once. The rename means
     * readers see either the old file or the complete new one; if the rename fails, the temp file
     * is deleted and the cache stays unchanged.
     */
    private synchronized void write(File file, byte[] bytes) throws IOException {
        File partial = new File(directory, file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(partial)) {
            output.write(bytes);
        }
        if (!partial.renameTo(file)) //noinspection ResultOfMethodCallIgnored
            partial.delete();
    }

    void image(ImageView view, String original) {
        // Paths starting with a slash are resolved against the origin.
        String source = original.startsWith("/") ? ORIGIN + original : original;
        // The tag records the latest request for this view, so a slower earlier load for a
        // recycled view is not shown.
        view.setTag(source);
        view.setImageDrawable(new Icons.Symbol("package", 0xffe7cfda));
        // SVG and rejected addresses keep the placeholder.
        if (!publicHttps(source) || source.endsWith(".svg")) return;
        Bitmap cached = memory.get(source);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        if (closed) return;
        images.execute(() -> {
            File file = new File(directory, "img-" + key(source));
            Bitmap bitmap = null;
            try {
                byte[] bytes;
                if (file.isFile()) {
                    try (InputStream input = new FileInputStream(file)) {
                        bytes = read(input, 4 * 1024 * 1024);
                    }
                } else {
                    bytes = download(source, 4 * 1024 * 1024, null);
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // Rejects data that does not decode to sane dimensions before any pixels are
                // allocated.
                if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 20000 || bounds.outHeight > 20000)
                    throw new IOException("Not a product image");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Doubles the sample size until both sides fit 640: a 3000x2000 image goes 1, 2,
                // 4, 8, giving about 375x250.
                while (bounds.outWidth / options.inSampleSize > 640 || bounds.outHeight / options.inSampleSize > 640)
                    options.inSampleSize *= 2;
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (bitmap != null) {
                    memory.put(source, bitmap);
                    if (!file.exists()) write(file, bytes);
                }
            } catch (Exception error) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            Bitmap loaded = bitmap;
            main.post(() -> {
                if (!closed && source.equals(view.getTag()) && loaded != null) view.setImageBitmap(loaded);
            });
        });
    }

    private void trim() {
        File[] files = directory.listFiles();
        if (files == null) return;
        // Deletes oldest-modified first until the total is under 40 MiB; with 45 MiB and oldest
        // files of 3 and 4 MiB, both go, leaving 38 MiB.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long size = 0;
        for (File file : files) size += file.length();
        for (File file : files) {
            if (size < 40L * 1024 * 1024) return;
            size -= file.length();
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Permanent: closed is never reset, queued work is interrupted, posted results are removed,
     * and memory bitmaps are dropped.
     */
    void close() {
        closed = true;
        api.shutdownNow();
        images.shutdownNow();
        main.removeCallbacksAndMessages(null);
        memory.evictAll();
    }
}
