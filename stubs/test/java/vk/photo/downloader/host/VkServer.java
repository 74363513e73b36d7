// Replacement for the VK API server (it cannot be reached from here): a local HTTPS tunnel proxy that the
// JVM's https.proxyHost/https.proxyPort settings point at, answering api.vk.com's methods from a photos
// folder, and a plain local HTTP server for the photo files.
// Folder layout: <photos>/<owner id>/name.txt ("First Last"), one folder per album (its name the title),
// the album's photos its .jpg files in name order; a file "deactivated" in the owner folder makes photo
// calls answer "Access denied: user deactivated". Album and photo ids count up from 1 per owner.
package vk.photo.downloader.host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.net.ssl.HttpsURLConnection;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class VkServer extends Dispatcher {

    private static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final File photos;
    private final MockWebServer api = new MockWebServer();
    private final MockWebServer files = new MockWebServer();

    public VkServer(File photos) throws Exception {
        this.photos = photos;
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("api.vk.com").build();
        api.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        api.setDispatcher(this);
        api.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        System.setProperty("https.proxyHost", api.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(api.getPort()));
        files.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                File file = new File(photos, String.join("/", request.getRequestUrl().pathSegments()));
                try {
                    return new MockResponse().setHeader("Content-Type", "image/jpeg")
                            .setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(404);
                }
            }
        });
        files.start();
    }

    public void stop() throws Exception {
        api.shutdown();
        files.shutdown();
    }

    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (request.getMethod().equals("CONNECT")) {
            return peek();
        }
        // The SDK sends the parameters form-encoded in the body.
        HttpUrl parameters = HttpUrl.get("http://localhost/?" + request.getBody().readUtf8());
        String method = request.getRequestUrl().pathSegments().get(1);
        JSONObject answer = new JSONObject();
        try {
            try {
                answer.put("response", answer(method, parameters));
            } catch (ApiError e) {
                // Unlike VK, whose errors list each parameter of the request in request_params,
                // this lists only the method.
                answer.put("error", new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage())
                        .put("request_params", new JSONArray().put(new JSONObject().put("key", "method").put("value", method))));
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500);
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString());
    }

    private Object answer(String method, HttpUrl parameters) throws Exception {
        switch (method) {
            case "stats.trackVisitor":
                return 1;
            // Unlike VK, which accepts only tokens it has issued, any numeric access_token is
            // accepted here as that user's own id.
            case "users.get":
                // The token is the user id that the sign-in stand-in saved.
                int user = Integer.parseInt(parameters.queryParameter("access_token"));
                String[] name = read(owner(user), "name.txt").trim().split(" ", 2);
                return new JSONArray().put(new JSONObject().put("id", user).put("first_name", name[0]).put("last_name", name.length > 1 ? name[1] : ""));
            // Unlike VK's photos.getAlbums, which honours offset, count and album_ids, this always
            // answers with every album folder of the owner, numbered from 1 in name order.
            case "photos.getAlbums": {
                File owner = photoOwner(parameters.queryParameter("owner_id"));
                JSONArray items = new JSONArray();
                File[] albums = albums(owner);
                for (int i = 0; i < albums.length; i++) {
                    File[] jpegs = jpegs(albums[i]);
                    JSONObject album = new JSONObject().put("id", i + 1).put("owner_id", Integer.parseInt(owner.getName()))
                            .put("title", albums[i].getName()).put("size", jpegs.length);
                    if ("1".equals(parameters.queryParameter("need_covers")) && jpegs.length > 0) {
                        album.put("thumb_src", url(jpegs[0]));
                    }
                    items.put(album);
                }
                return new JSONObject().put("count", items.length()).put("items", items);
            }
            case "photos.get": {
                File owner = photoOwner(parameters.queryParameter("owner_id"));
                int albumId = Integer.parseInt(parameters.queryParameter("album_id"));
                if (albumId < 1 || albumId > albums(owner).length) {
                    throw new ApiError(200, "Access denied");
                }
                List<JSONObject> all = new ArrayList<>();
                for (JSONObject photo : photos(owner)) {
                    if (photo.getInt("album_id") == albumId) {
                        all.add(photo);
                    }
                }
                if ("1".equals(parameters.queryParameter("rev"))) {
                    java.util.Collections.reverse(all);
                }
                int offset = parameters.queryParameter("offset") == null ? 0 : Integer.parseInt(parameters.queryParameter("offset"));
                int count = parameters.queryParameter("count") == null ? 50 : Integer.parseInt(parameters.queryParameter("count"));
                JSONArray items = new JSONArray();
                for (int i = offset; i < Math.min(all.size(), offset + count); i++) {
                    items.put(all.get(i));
                }
                return new JSONObject().put("count", all.size()).put("items", items);
            }
            case "photos.getById": {
                JSONArray items = new JSONArray();
                // Each owner's photos are listed once, however many of them the request names.
                java.util.Map<String, List<JSONObject>> owners = new java.util.HashMap<>();
                for (String pair : parameters.queryParameter("photos").split(",")) {
                    String[] ids = pair.trim().split("_");
                    if (!owners.containsKey(ids[0])) {
                        owners.put(ids[0], photos(photoOwner(ids[0])));
                    }
                    for (JSONObject photo : owners.get(ids[0])) {
                        if (photo.getInt("id") == Integer.parseInt(ids[1])) {
                            items.put(photo);
                        }
                    }
                }
                return items;
            }
            default:
                throw new ApiError(3, "Unknown method passed");
        }
    }

    private File owner(int id) throws ApiError {
        File owner = new File(photos, String.valueOf(id));
        if (!owner.isDirectory()) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: owner_id not found");
        }
        return owner;
    }

    private File photoOwner(String id) throws ApiError {
        File owner = owner(Integer.parseInt(id));
        if (new File(owner, "deactivated").exists()) {
            throw new ApiError(18, "Access denied: user deactivated");
        }
        return owner;
    }

    private static File[] albums(File owner) {
        File[] albums = owner.listFiles(File::isDirectory);
        Arrays.sort(albums);
        return albums;
    }

    private static File[] jpegs(File album) {
        File[] jpegs = album.listFiles((dir, name) -> name.endsWith(".jpg"));
        Arrays.sort(jpegs);
        return jpegs;
    }

    /**
     * Every photo of the owner, album by album, with ids counting up from 1.
     */
    private List<JSONObject> photos(File owner) throws Exception {
        List<JSONObject> photos = new ArrayList<>();
        File[] albums = albums(owner);
        for (int a = 0; a < albums.length; a++) {
            for (File jpeg : jpegs(albums[a])) {
                int[] size = size(jpeg);
                photos.add(new JSONObject().put("id", photos.size() + 1).put("album_id", a + 1)
                        .put("owner_id", Integer.parseInt(owner.getName())).put("width", size[0]).put("height", size[1])
                        .put("text", jpeg.getName().substring(0, jpeg.getName().length() - 4))
                        .put("date", jpeg.lastModified() / 1000).put("photo_604", url(jpeg)));
            }
        }
        return photos;
    }

    /**
     * A file that is no image has no size, as a broken upload.
     */
    private static int[] size(File jpeg) {
        try (ImageInputStream in = ImageIO.createImageInputStream(jpeg)) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            return new int[]{reader.getWidth(0), reader.getHeight(0)};
        } catch (Exception e) {
            return new int[]{0, 0};
        }
    }

    private String url(File jpeg) {
        HttpUrl.Builder url = files.url("/").newBuilder();
        for (java.nio.file.Path part : photos.toPath().relativize(jpeg.toPath())) {
            url.addPathSegment(part.toString());
        }
        return url.build().toString();
    }

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }
}
