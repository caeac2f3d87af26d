// Stand-in for the GXP Xplorer server (the app's remote host, which can't be had here), for tests
// and the start command. HTTPS on the loopback address only, state in memory seeded from
// data/server-data.json (the endpoints are listed in api()).
package gxpserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in GXP Xplorer server. {@link #start(int)} listens on 127.0.0.1 with the self-signed
 * "localhost" certificate of data/localhost-keystore.p12; a client JVM trusts it through
 * -Djavax.net.ssl.trustStore=stubs/server/gxpserver/data/localhost-truststore.p12
 * -Djavax.net.ssl.trustStorePassword=changeit. Tests change its data with the admin methods
 * (addProduct, addIncident, ...) and read back what the app sent (getUploads, getLastLocation, ...).
 */
public class GxpXplorerStandInServer {

    /** Where the data files live on the class path; the file system folder is the fallback. */
    private static final String DATA_RESOURCE = "/gxpserver/data/";
    private static final String DATA_DIR = System.getProperty("gxpserver.data.dir", "stubs/server/gxpserver/data");
    private static final String STORE_PASSWORD = "changeit";
    private static final String INVALID_TOKEN = "Access denied: could not validate the token";
    private static final List<String> MARKER_TYPES = Arrays.asList("SPOT", "CONFIRMATION", "FLAG", "ALERT");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile GxpXplorerStandInServer sCurrent;

    /** One stored multipart upload (report or user image) with its form fields. */
    public static class Upload {
        public final String path;
        public final String principal;
        public final Map<String, String> fields;
        public final String fileName;
        public final byte[] content;
        public final long time = System.currentTimeMillis();

        Upload(String path, String principal, Map<String, String> fields, String fileName, byte[] content) {
            this.path = path;
            this.principal = principal;
            this.fields = fields;
            this.fileName = fileName;
            this.content = content;
        }
    }

    /** A sync position: the query and page size, what the client has been sent, and when. */
    private static class SyncState {
        String query;
        String select;
        int limit;
        long seq;
        Set<String> known = new HashSet<>();
    }

    private final JsonObject mData;
    private String mVersion;
    private String mBuild;
    private List<String> mSupportedVersions;
    private List<String> mServices;
    private final String mCatalog;
    private final String mProvider;
    private final Map<String, JsonObject> mUsers = new LinkedHashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Set<String> mLoggedOut = new HashSet<>();
    private final Map<String, JsonObject> mItems = new LinkedHashMap<>();
    private final Map<String, byte[]> mItemContent = new HashMap<>();
    private final Map<String, SyncState> mSyncs = new HashMap<>();
    private final Map<String, String> mPublications = new HashMap<>();
    private final Map<String, JsonObject> mIncidents = new LinkedHashMap<>();
    private final Map<String, JsonObject> mMarkers = new LinkedHashMap<>();
    private final Map<String, JsonObject> mLocations = new LinkedHashMap<>();
    private final Map<String, byte[]> mUserImages = new HashMap<>();
    private final List<Upload> mUploads = new ArrayList<>();
    private final Map<String, String> mResetTokens = new LinkedHashMap<>();
    private final List<String> mResetEmails = new ArrayList<>();
    private final Map<String, Integer> mRequestCounts = new LinkedHashMap<>();
    private Failure mNextLoginFailure;
    private boolean mHlsWithoutPrimaries;
    private long mSeq;
    private int mMarkerCounter = 1000;
    private HttpsServer mServer;
    private ExecutorService mExecutor;
    private int mPort;

    /** A server seeded from data/server-data.json, serving the API version written there. */
    public GxpXplorerStandInServer() {
        mData = JsonParser.parseString(new String(readData("server-data.json"), StandardCharsets.UTF_8))
                .getAsJsonObject();
        mVersion = mData.get("version").getAsString();
        mBuild = mData.get("build").getAsString();
        mSupportedVersions = strings(mData.getAsJsonArray("supportedVersions"));
        mServices = strings(mData.getAsJsonArray("supportedServices"));
        mCatalog = mData.getAsJsonObject("catalog").get("resource").getAsString();
        mProvider = mData.getAsJsonObject("catalog").get("provider").getAsString();
        long now = System.currentTimeMillis();
        for (JsonElement element : mData.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject().deepCopy();
            mUsers.put(user.get("principal").getAsString(), user);
            if (user.has("location")) {
                JsonObject location = user.remove("location").getAsJsonObject();
                String[] point = location.get("point").getAsString().split(" ");
                setLocation(user, Double.parseDouble(point[0]), Double.parseDouble(point[1]),
                        location.get("altitude").getAsDouble(), location.get("accuracy").getAsLong(),
                        now - location.get("minutesAgo").getAsLong() * 60000L);
            }
            if (user.has("image")) {
                mUserImages.put(user.get("useruuid").getAsString(), readData(user.get("image").getAsString()));
            }
        }
        for (JsonElement element : mData.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            long time = now - item.remove("daysAgo").getAsLong() * 86400000L;
            storeItem(item, readData(item.get("file").getAsString()), time);
        }
        for (JsonElement element : mData.getAsJsonArray("incidents")) {
            JsonObject incident = element.getAsJsonObject().deepCopy();
            incident.addProperty("createdOn", date(now - incident.remove("daysAgo").getAsLong() * 86400000L, true));
            if (incident.has("archivedDaysAgo")) {
                incident.addProperty("archivedOn",
                        date(now - incident.remove("archivedDaysAgo").getAsLong() * 86400000L, true));
            }
            mIncidents.put(incident.get("incidentId").getAsString(), incident);
        }
        for (JsonElement element : mData.getAsJsonArray("markers")) {
            JsonObject marker = element.getAsJsonObject().deepCopy();
            JsonObject location = new JsonObject();
            location.add("point", marker.remove("point"));
            location.addProperty("dateTimeStamp", date(now - marker.remove("minutesAgo").getAsLong() * 60000L, false));
            marker.add("location", location);
            marker.addProperty("active", true);
            mMarkers.put(marker.get("markerid").getAsString(), marker);
        }
    }

    /** The last server started in this JVM, for code that holds no reference to it. */
    public static GxpXplorerStandInServer current() {
        return sCurrent;
    }

    /**
     * Starts listening on the loopback address.
     * @param port the port, 0 for any free one
     * @return the port listened on
     */
    public synchronized int start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new java.io.ByteArrayInputStream(readData("localhost-keystore.p12")), STORE_PASSWORD.toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        mServer.createContext("/", this::handle);
        mExecutor = Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "gxp-stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.start();
        mPort = mServer.getAddress().getPort();
        sCurrent = this;
        return mPort;
    }

    /** Stops listening; the state stays readable. */
    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    public int getPort() {
        return mPort;
    }

    /** What a user types as the server URL: localhost:PORT. */
    public String getServerAddress() {
        return "localhost:" + mPort;
    }

    public String getBaseUrl() {
        return "https://localhost:" + mPort;
    }

    /** Runs the server by hand: java gxpserver.GxpXplorerStandInServer [port]. */
    public static void main(String[] args) throws Exception {
        GxpXplorerStandInServer server = new GxpXplorerStandInServer();
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in GXP Xplorer server at https://localhost:" + port + " (API v" + server.mVersion + ")");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- settings for tests

    /** Sets the version /api/info reports and the versions it supports (and serves under /api/vX/). */
    public synchronized void setApiVersions(String version, String... supportedVersions) {
        mVersion = version;
        mSupportedVersions = new ArrayList<>(Arrays.asList(supportedVersions));
    }

    /** Sets the supportedServices list-systems reports ("opsview" and "marker" switch client paths). */
    public synchronized void setSupportedServices(String... services) {
        mServices = new ArrayList<>(Arrays.asList(services));
    }

    /** Sets a user's account state: active, locked or resetRequired. */
    public synchronized void setAccountState(String principal, String state) {
        mUsers.get(principal).addProperty("accountState", state);
    }

    /** Makes a token invalid, as a server-side expiry would. */
    public synchronized void expireToken(String token) {
        mTokens.remove(token);
    }

    public synchronized void expireAllTokens() {
        mTokens.clear();
    }

    /** Makes the next login answer with this status and JSON error message, e.g. 503 in maintenance. */
    public synchronized void failNextLogin(int status, String message) {
        mNextLoginFailure = new Failure(status, message);
    }

    /** Makes HLS publications answer with an empty primaries list, as a stream not yet packaged. */
    public synchronized void publishHlsWithoutPrimaries(boolean withoutPrimaries) {
        mHlsWithoutPrimaries = withoutPrimaries;
    }

    // ---------------------------------------------------------------- admin hooks: data changes

    /** Adds a catalog item (product or file) with the given content; returns its uuid. */
    public synchronized String addProduct(String identifier, String fileFormat, String tags, byte[] content,
                                          String spatialCoverage) {
        JsonObject item = new JsonObject();
        String uuid = UUID.randomUUID().toString();
        item.addProperty("uuid", uuid);
        item.addProperty("resource", "ds-" + uuid.substring(0, 8));
        item.addProperty("identifier", identifier);
        item.addProperty("fileFormat", fileFormat);
        item.addProperty("tags", tags);
        item.addProperty("creator", "admin");
        if (spatialCoverage != null) {
            item.addProperty("spatialCoverage", spatialCoverage);
        }
        storeItem(item, content, System.currentTimeMillis());
        return uuid;
    }

    /** Changes one field of an item (by uuid or resource); it shows as modified in the next sync. */
    public synchronized void modifyProduct(String id, String field, String value) {
        JsonObject item = findItem(id);
        item.addProperty(field, value);
        item.addProperty("_modified", System.currentTimeMillis());
        item.addProperty("_seq", ++mSeq);
    }

    /** Removes an item (by uuid or resource); it shows as deleted in the next sync. */
    public synchronized void deleteProduct(String id) {
        JsonObject item = findItem(id);
        mItems.remove(item.get("uuid").getAsString());
    }

    /** Adds an incident with a WKT polygon; status is ACTIVE or ARCHIVED. */
    public synchronized void addIncident(String incidentId, String name, String status, String polygonWkt) {
        JsonObject incident = new JsonObject();
        incident.addProperty("incidentId", incidentId);
        incident.addProperty("resource", "incident-res-" + incidentId);
        incident.addProperty("name", name);
        incident.addProperty("description", name);
        incident.addProperty("type", "OTHER");
        incident.addProperty("status", status);
        incident.addProperty("location", polygonWkt);
        incident.addProperty("creatorUUID", mUsers.values().iterator().next().get("useruuid").getAsString());
        incident.addProperty("createdOn", date(System.currentTimeMillis(), true));
        incident.add("participants", new JsonArray());
        mIncidents.put(incidentId, incident);
    }

    public synchronized void removeIncident(String incidentId) {
        mIncidents.remove(incidentId);
    }

    /** Moves another user, as their own device would report it. */
    public synchronized void setUserLocation(String principal, double lon, double lat) {
        setLocation(mUsers.get(principal), lon, lat, 0, 10, System.currentTimeMillis());
    }

    /** Places a marker as another user's device would (marker/create); returns its id. */
    public synchronized String addMarker(String principal, String type, String name, double lon, double lat) {
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("name", name);
        params.put("location_wkt", lon + " " + lat + " 0");
        return createMarker(mUsers.get(principal), params).get("markerid").getAsString();
    }

    /** Deletes a marker as another user's device would (marker/delete). */
    public synchronized void removeMarker(String markerId) {
        deleteMarker(markerId);
    }

    // ---------------------------------------------------------------- read-back for tests

    public synchronized List<Upload> getUploads() {
        return new ArrayList<>(mUploads);
    }

    /** The last location stored for a user as {lon, lat, alt}, or null. */
    public synchronized double[] getLastLocation(String principal) {
        JsonObject location = mLocations.get(mUsers.get(principal).get("useruuid").getAsString());
        return location == null ? null : new double[] {location.get("lon").getAsDouble(),
                location.get("lat").getAsDouble(), location.get("alt").getAsDouble()};
    }

    public synchronized List<JsonObject> getMarkers() {
        return mMarkers.values().stream().map(JsonObject::deepCopy).collect(Collectors.toList());
    }

    public synchronized boolean wasLoggedOut(String token) {
        return mLoggedOut.contains(token);
    }

    public synchronized boolean isTokenValid(String token) {
        return mTokens.containsKey(token);
    }

    /** A user's stored profile (without the password). */
    public synchronized JsonObject getUserProfile(String principal) {
        JsonObject user = mUsers.get(principal).deepCopy();
        user.remove("password");
        return user;
    }

    public synchronized boolean checkPassword(String principal, String password) {
        return mUsers.get(principal).get("password").getAsString().equals(password);
    }

    /** The reset token issued for the latest resetPassword of this email, or null. */
    public synchronized String getResetToken(String email) {
        String token = null;
        for (Map.Entry<String, String> entry : mResetTokens.entrySet()) {
            if (email.equalsIgnoreCase(mUsers.get(entry.getValue()).get("email").getAsString())) {
                token = entry.getKey();
            }
        }
        return token;
    }

    public synchronized List<String> getResetEmails() {
        return new ArrayList<>(mResetEmails);
    }

    public synchronized byte[] getUserImage(String principal) {
        return mUserImages.get(mUsers.get(principal).get("useruuid").getAsString());
    }

    /** How often a path was requested; paths are as after /api/vX/ (e.g. "token/login", "api/info"). */
    public synchronized int getRequestCount(String path) {
        return mRequestCounts.getOrDefault(path, 0);
    }

    public synchronized Map<String, Integer> getRequestCounts() {
        return new LinkedHashMap<>(mRequestCounts);
    }

    // ---------------------------------------------------------------- HTTP

    /** A failed request: the status and the message of the JSON error body. */
    private static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int mStatus;

        Failure(int status, String message) {
            super(message);
            mStatus = status;
        }
    }

    /** A response: status, content type (null for no body) and body. */
    private static class Reply {
        final int mStatus;
        final String mType;
        final byte[] mBody;

        Reply(int status, String type, byte[] body) {
            mStatus = status;
            mType = type;
            mBody = body;
        }
    }

    private static Reply json(JsonElement value) {
        return new Reply(200, "application/json", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(String value) {
        return new Reply(200, value.isEmpty() ? null : "text/plain", value.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            reply = dispatch(exchange, body);
        } catch (Failure failure) {
            reply = error(failure.mStatus, failure.getMessage());
        } catch (RuntimeException unexpected) {
            unexpected.printStackTrace();
            reply = error(500, "Internal error: " + unexpected);
        }
        if (reply.mType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.mType);
        }
        boolean noBody = reply.mBody.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.mStatus, noBody ? -1 : reply.mBody.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.mBody);
            }
        }
        exchange.close();
    }

    private static Reply error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return new Reply(status, "application/json", json(error).mBody);
    }

    private synchronized Reply dispatch(HttpExchange exchange, byte[] body) {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        Map<String, String> parts = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType, parts, files);
            params.putAll(parts);
        } else if (body.length > 0) {
            params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        String[] segments = path.replaceFirst("^/+", "").split("/", 3);
        if (path.equals("/api/info")) {
            count("api/info");
            JsonObject info = new JsonObject();
            info.addProperty("version", mVersion);
            info.addProperty("build", mBuild);
            info.add("supportedVersions", GSON.toJsonTree(mSupportedVersions));
            return json(info);
        }
        if (segments.length == 3 && segments[0].equals("api") && segments[1].startsWith("v")) {
            String version = segments[1].substring(1);
            String endpoint = segments[2];
            count(endpoint);
            if (!mSupportedVersions.contains(version)) {
                throw new Failure(404, "API version " + version + " is not supported by this server");
            }
            return api(endpoint, method, params, parts, files);
        }
        if (segments.length == 3 && segments[0].equals("content")) {
            count("content");
            return content(segments[1], segments[2]);
        }
        count(path);
        throw new Failure(404, "No resource at " + path);
    }

    private Reply api(String endpoint, String method, Map<String, String> params, Map<String, String> parts,
                      Map<String, byte[]> files) {
        boolean post = method.equals("POST");
        switch (endpoint) {
            case "orchestration/list-systems":
                return json(listSystems());
            case "token/login":
                requirePost(post);
                return text(login(params));
            case "token/validate":
                return json(validate(params));
            case "token/logout":
                logout(params.get("resource"));
                return text("");
            case "user/whoAmI":
                return json(whoAmI(auth(params)));
            case "user/getUser":
                return json(getUser(auth(params), params));
            case "incident/getParticipants":
                return json(getParticipants(auth(params), params));
            case "user/getUserImage":
                return userImage(params.get("useruuid"));
            case "user/editUser":
                requirePost(post);
                return text(editUser(auth(params), params));
            case "user/changePassword":
                requirePost(post);
                changePassword(params);
                return text("");
            case "user/resetPassword":
                requirePost(post);
                resetPassword(params.get("email"));
                return text("");
            case "user/updateLocation":
                updateLocation(auth(params), params.get("point"));
                return text("");
            case "user/getLastLocation":
                auth(params);
                return json(locations(false));
            case "incident/getLocations":
                auth(params);
                return json(locations(true));
            case "incident/search":
                auth(params);
                return json(searchIncidents(params.get("status")));
            case "dataset/metadata":
                auth(params);
                return json(view(findItem(params.get("resource")), null));
            case "sync/initializeSync":
                auth(params);
                return json(initializeSync(params));
            case "sync/sync":
                auth(params);
                return json(sync(params.get("syncID")));
            case "catalog/search":
                auth(params);
                return json(search(params));
            case "publishing/publish/http":
                auth(params);
                return json(publish(findItem(params.get("resource"))));
            case "marker/ovlist":
                auth(params);
                return json(markers(listMarkers(params.get("incidentids"))));
            case "marker/create":
                return json(markers(Collections.singletonList(createMarker(auth(params), params))));
            case "marker/delete":
                auth(params);
                return json(markers(Collections.singletonList(deleteMarker(params.get("markerid")))));
            default:
                return retrofitEndpoint(endpoint, post, params, parts, files);
        }
    }

    /** The endpoints the app reaches through Retrofit (httpservice.GxpXplorerApi, ThumbnailClient). */
    private Reply retrofitEndpoint(String endpoint, boolean post, Map<String, String> params,
                                   Map<String, String> parts, Map<String, byte[]> files) {
        JsonObject result = new JsonObject();
        if (endpoint.equals("publishing/publish/hls")) {
            auth(params);
            JsonObject item = findItem(params.get("resource"));
            if (!item.has("hls")) {
                throw new Failure(400, "The dataset " + params.get("resource") + " has no adaptive stream");
            }
            String publication = newId(16);
            mPublications.put(publication, "hls:" + item.get("uuid").getAsString());
            JsonObject primary = new JsonObject();
            primary.addProperty("fileUri", getBaseUrl() + "/content/" + publication + "/manifest.m3u8");
            primary.addProperty("relativePath", "/manifest.m3u8");
            result.add("primaries", mHlsWithoutPrimaries ? new JsonArray() : single(primary));
            result.add("additionals", new JsonArray());
            return json(result);
        }
        if (!endpoint.equals("upload") && !endpoint.equals("user/uploadUserImage")) {
            throw new Failure(404, "No endpoint " + endpoint);
        }
        requirePost(post);
        JsonObject user = auth(params);
        if (!files.containsKey("file")) {
            throw new Failure(400, "The multipart part \"file\" is missing");
        }
        Map<String, String> fields = new LinkedHashMap<>(params);
        fields.remove("ids");
        fields.remove("file.filename");
        String fileName = parts.get("file.filename");
        if (endpoint.equals("user/uploadUserImage")) {
            JsonObject target = userByUuid(params.get("useruuid"));
            if (target != user && !whoAmI(user).toString().contains("user/editUser")) {
                throw new Failure(403, "The user " + user.get("principal").getAsString() + " may not change this image");
            }
            mUserImages.put(params.get("useruuid"), files.get("file"));
            result.addProperty("useruuid", params.get("useruuid"));
        } else {
            if (!mCatalog.equals(params.get("catalogId"))) {
                throw new Failure(400, "Unknown catalog " + params.get("catalogId"));
            }
            if (parts.containsKey("metadata")) {
                JsonParser.parseString(parts.get("metadata")).getAsJsonObject().entrySet()
                        .forEach(e -> fields.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString()));
            }
            String type = fields.get("uploadType");
            String format = java.net.URLConnection.guessContentTypeFromName(fileName);
            String wkt = fields.get("wktPoint");
            String uuid = addProduct(fileName, format != null ? format : "application/octet-stream",
                    (type != null ? type.toUpperCase(Locale.ROOT) + "," : "") + "upload", files.get("file"),
                    wkt != null && wkt.startsWith("POINT") ? wkt : null);
            findItem(uuid).addProperty("creator", user.get("principal").getAsString());
            if (fields.get("description") != null) {
                findItem(uuid).addProperty("description", fields.get("description"));
            }
            result.addProperty("uuid", uuid);
        }
        mUploads.add(new Upload(endpoint, user.get("principal").getAsString(), fields, fileName, files.get("file")));
        return json(result);
    }

    private static void requirePost(boolean post) {
        if (!post) {
            throw new Failure(405, "This endpoint takes POST");
        }
    }

    private void count(String path) {
        mRequestCounts.merge(path, 1, Integer::sum);
    }

    // ---------------------------------------------------------------- security and users

    private JsonArray listSystems() {
        JsonObject catalog = new JsonObject();
        catalog.addProperty("type", "Xplorer");
        catalog.addProperty("name", "Main catalog");
        catalog.addProperty("resource", mCatalog);
        JsonObject provider = new JsonObject();
        provider.addProperty("name", "Internal");
        provider.addProperty("resource", mProvider);
        JsonObject security = new JsonObject();
        security.add("providers", single(provider));
        JsonObject system = new JsonObject();
        system.addProperty("local", true);
        system.addProperty("name", "Stand-in Xplorer");
        system.add("catalogs", single(catalog));
        system.add("security", security);
        system.add("supportedServices", GSON.toJsonTree(mServices));
        return single(system);
    }

    private String login(Map<String, String> params) {
        if (mNextLoginFailure != null) {
            Failure failure = mNextLoginFailure;
            mNextLoginFailure = null;
            throw failure;
        }
        if (!mProvider.equals(params.get("resource"))) {
            throw new Failure(400, "Unknown security provider " + params.get("resource"));
        }
        JsonObject user = mUsers.get(params.get("principal"));
        if (user == null || !user.get("password").getAsString().equals(params.get("credentials"))) {
            throw new Failure(401, "Invalid user name or password");
        }
        String state = user.get("accountState").getAsString();
        if (state.equals("locked")) {
            throw new Failure(423, "The account " + params.get("principal") + " is locked");
        }
        if (state.equals("resetRequired")) {
            throw new Failure(449, "The password of " + params.get("principal") + " must be reset");
        }
        String token = newId(24);
        mTokens.put(token, params.get("principal"));
        return token;
    }

    private JsonObject validate(Map<String, String> params) {
        JsonObject result = new JsonObject();
        String principal = mTokens.get(params.get("resource"));
        if (principal == null) {
            result.addProperty("errorCode", "INVALID_TOKEN");
            result.addProperty("message", INVALID_TOKEN);
        } else {
            result.addProperty("principal", principal);
        }
        return result;
    }

    private void logout(String token) {
        if (token != null && mTokens.remove(token) != null) {
            mLoggedOut.add(token);
        }
    }

    /** The user of the first valid token in ids ("a, b" lists several). */
    private JsonObject auth(Map<String, String> params) {
        String ids = params.get("ids");
        if (ids != null) {
            for (String token : ids.split(",")) {
                String principal = mTokens.get(token.trim());
                if (principal != null) {
                    return mUsers.get(principal);
                }
            }
        }
        throw new Failure(401, INVALID_TOKEN);
    }

    private JsonObject userByUuid(String uuid) {
        for (JsonObject user : mUsers.values()) {
            if (user.get("useruuid").getAsString().equals(uuid)) {
                return user;
            }
        }
        throw new Failure(400, "No user " + uuid);
    }

    private JsonObject whoAmI(JsonObject user) {
        JsonObject result = new JsonObject();
        result.addProperty("userid", user.get("principal").getAsString());
        result.addProperty("useruuid", user.get("useruuid").getAsString());
        JsonArray roles = new JsonArray();
        for (String role : strings(user.getAsJsonArray("roles"))) {
            roles.add(mData.getAsJsonObject("roles").get(role));
        }
        result.add("roles", roles);
        return result;
    }

    private static final String[] PROFILE_FIELDS = {"firstname", "middlename", "lastname", "screenname", "email",
        "phone", "rank", "title", "jobtitle", "source", "state"};

    private JsonObject profile(JsonObject user) {
        JsonObject result = new JsonObject();
        result.addProperty("userid", user.get("principal").getAsString());
        result.addProperty("useruuid", user.get("useruuid").getAsString());
        for (String field : PROFILE_FIELDS) {
            if (user.has(field)) {
                result.add(field, user.get(field));
            }
        }
        if (!user.has("jobtitle") && user.has("title")) {
            result.add("jobtitle", user.get("title"));
        }
        return result;
    }

    private JsonObject getUser(JsonObject caller, Map<String, String> params) {
        String uuid = params.getOrDefault("useruuid", params.get("useruuids"));
        return profile(uuid == null || uuid.isEmpty() || uuid.equals("*") ? caller : userByUuid(uuid));
    }

    private JsonObject participant(JsonObject user, JsonObject incident, JsonObject membership) {
        JsonObject result = new JsonObject();
        result.addProperty("useruuid", user.get("useruuid").getAsString());
        if (incident != null) {
            result.add("incidentId", incident.get("incidentId"));
            result.add("incidentName", incident.get("name"));
            result.add("teamName", membership.get("teamName"));
            result.add("trackDesignation", membership.get("trackDesignation"));
        }
        JsonObject details = profile(user);
        details.remove("useruuid");
        result.add("userDetails", details);
        return result;
    }

    /** The first incident the user takes part in, as {incident, membership}, or null. */
    private JsonObject[] membership(String uuid) {
        for (JsonObject incident : mIncidents.values()) {
            for (JsonElement member : incident.getAsJsonArray("participants")) {
                if (member.getAsJsonObject().get("useruuid").getAsString().equals(uuid)) {
                    return new JsonObject[] {incident, member.getAsJsonObject()};
                }
            }
        }
        return null;
    }

    private JsonObject getParticipants(JsonObject caller, Map<String, String> params) {
        JsonArray participants = new JsonArray();
        String incidentId = params.get("incidentId");
        if (incidentId != null && !incidentId.equals("null")) {
            JsonObject incident = mIncidents.get(incidentId);
            if (incident == null) {
                throw new Failure(400, "No incident " + incidentId);
            }
            for (JsonElement member : incident.getAsJsonArray("participants")) {
                JsonObject user = userByUuid(member.getAsJsonObject().get("useruuid").getAsString());
                participants.add(participant(user, incident, member.getAsJsonObject()));
            }
        } else {
            String uuids = params.getOrDefault("useruuids", params.getOrDefault("useruuid", "*"));
            List<String> wanted = Arrays.asList(uuids.split("\\s*,\\s*"));
            for (JsonObject user : mUsers.values()) {
                String uuid = user.get("useruuid").getAsString();
                if (wanted.contains("*") || wanted.contains(uuid)) {
                    JsonObject[] member = membership(uuid);
                    participants.add(participant(user, member == null ? null : member[0],
                            member == null ? null : member[1]));
                }
            }
        }
        JsonObject result = new JsonObject();
        result.add("participants", participants);
        return result;
    }

    private Reply userImage(String uuid) {
        userByUuid(uuid);
        byte[] image = mUserImages.get(uuid);
        return new Reply(200, "application/octet-stream", image != null ? image : readData("user_default.png"));
    }

    private String editUser(JsonObject caller, Map<String, String> params) {
        if (!whoAmI(caller).toString().contains("user/editUser")) {
            throw new Failure(403, "The user " + caller.get("principal").getAsString() + " may not edit profiles");
        }
        String userid = params.get("userid");
        JsonObject user = userid == null || userid.isEmpty() ? caller : mUsers.get(userid);
        if (user == null) {
            throw new Failure(400, "No user " + userid);
        }
        for (String field : PROFILE_FIELDS) {
            if (params.containsKey(field)) {
                user.addProperty(field, params.get(field));
            }
        }
        if ("true".equals(params.get("lockout"))) {
            user.addProperty("accountState", "locked");
        } else if ("true".equals(params.get("passwordchange"))) {
            user.addProperty("accountState", "resetRequired");
        }
        return user.get("principal").getAsString();
    }

    private void changePassword(Map<String, String> params) {
        String newPassword = params.get("newCredentials");
        if (newPassword == null || newPassword.isEmpty() || !newPassword.equals(params.get("newCredentialsCheck"))) {
            throw new Failure(400, "The new passwords are empty or do not match");
        }
        JsonObject user;
        String resetToken = params.get("passwordResetToken");
        if (resetToken != null) {
            String principal = mResetTokens.remove(resetToken);
            if (principal == null) {
                throw new Failure(400, "The password reset link is invalid or was already used");
            }
            user = mUsers.get(principal);
        } else {
            user = mUsers.get(params.get("principal"));
            if (user == null || !user.get("password").getAsString().equals(params.get("credentials"))) {
                throw new Failure(401, "Invalid user name or password");
            }
            if (user.get("accountState").getAsString().equals("locked")) {
                throw new Failure(423, "The account " + params.get("principal") + " is locked");
            }
        }
        user.addProperty("password", newPassword);
        if (user.get("accountState").getAsString().equals("resetRequired")) {
            user.addProperty("accountState", "active");
        }
    }

    private void resetPassword(String email) {
        if (email == null || email.isEmpty()) {
            throw new Failure(400, "An email address is required");
        }
        mResetEmails.add(email);
        for (JsonObject user : mUsers.values()) {
            if (user.has("email") && user.get("email").getAsString().equalsIgnoreCase(email)) {
                mResetTokens.put(newId(16), user.get("principal").getAsString());
                return;
            }
        }
        throw new Failure(400, "No account uses the email address " + email);
    }

    // ---------------------------------------------------------------- locations and incidents

    private void setLocation(JsonObject user, double lon, double lat, double alt, long accuracy, long time) {
        JsonObject location = new JsonObject();
        location.addProperty("lon", lon);
        location.addProperty("lat", lat);
        location.addProperty("alt", alt);
        location.addProperty("accuracy", accuracy);
        location.addProperty("time", time);
        mLocations.put(user.get("useruuid").getAsString(), location);
    }

    private void updateLocation(JsonObject user, String point) {
        String[] values = point == null ? new String[0] : point.trim().split("\\s+");
        try {
            setLocation(user, Double.parseDouble(values[0]), Double.parseDouble(values[1]),
                    values.length > 2 ? Double.parseDouble(values[2]) : 0, 0, System.currentTimeMillis());
        } catch (RuntimeException badPoint) {
            throw new Failure(400, "The point must be \"lon lat alt\", not " + point);
        }
    }

    private JsonObject locations(boolean opsview) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonObject> entry : mLocations.entrySet()) {
            JsonObject user = userByUuid(entry.getKey());
            JsonObject stored = entry.getValue();
            String lonLat = plain(stored.get("lon").getAsDouble()) + " " + plain(stored.get("lat").getAsDouble());
            JsonObject location = new JsonObject();
            location.addProperty("point", opsview ? "POINT(" + lonLat + ")" : lonLat);
            location.addProperty("dateTimeStamp", date(stored.get("time").getAsLong(), false));
            location.addProperty("horizontalAccuracy", stored.get("accuracy").getAsLong());
            location.addProperty("altitude", stored.get("alt").getAsDouble());
            JsonObject person = new JsonObject();
            person.addProperty("useruuid", entry.getKey());
            person.add("screenName", user.get("screenname"));
            person.add("firstname", user.get("firstname"));
            person.add("lastname", user.get("lastname"));
            person.add("jobtitle", user.has("jobtitle") ? user.get("jobtitle") : user.get("title"));
            if (opsview) {
                person.add("responderType", user.get("responderType"));
                JsonObject[] member = membership(entry.getKey());
                if (member != null) {
                    person.add("incidentid", member[0].get("incidentId"));
                    person.add("incidentName", member[0].get("name"));
                    person.add("teamid", member[1].get("teamid"));
                    person.add("teamName", member[1].get("teamName"));
                    person.add("teamColor", member[1].get("teamColor"));
                }
                person.add("lastLocation", location);
            } else {
                person.addProperty("userId", user.get("principal").getAsString());
                person.add("group", user.get("group"));
                person.add("pointLocationList", single(location));
            }
            list.add(person);
        }
        JsonObject result = new JsonObject();
        result.add(opsview ? "participantLocations" : "lastLocation", list);
        return result;
    }

    private JsonObject searchIncidents(String status) {
        JsonArray list = new JsonArray();
        for (JsonObject incident : mIncidents.values()) {
            if (status == null || status.equalsIgnoreCase(incident.get("status").getAsString())) {
                JsonObject copy = incident.deepCopy();
                copy.remove("participants");
                list.add(copy);
            }
        }
        JsonObject result = new JsonObject();
        result.add("incidents", list);
        return result;
    }

    // ---------------------------------------------------------------- markers

    private static JsonObject markers(List<JsonObject> list) {
        JsonObject result = new JsonObject();
        result.add("markers", GSON.toJsonTree(list));
        return result;
    }

    private List<JsonObject> listMarkers(String incidentIds) {
        List<String> wanted = incidentIds == null ? null : Arrays.asList(incidentIds.split("\\s*,\\s*"));
        return mMarkers.values().stream()
                .filter(marker -> wanted == null || strings(marker.getAsJsonArray("incidents")).stream()
                        .anyMatch(wanted::contains))
                .collect(Collectors.toList());
    }

    private JsonObject createMarker(JsonObject user, Map<String, String> params) {
        String type = params.get("type");
        if (type == null || !MARKER_TYPES.contains(type)) {
            throw new Failure(400, "Unknown marker type " + type);
        }
        String[] point = params.getOrDefault("location_wkt", "").trim().split("\\s+");
        JsonObject location = new JsonObject();
        try {
            location.addProperty("point", plain(Double.parseDouble(point[0])) + " " + plain(Double.parseDouble(point[1])));
            location.addProperty("elevation", point.length > 2 ? Double.parseDouble(point[2]) : 0);
        } catch (RuntimeException badPoint) {
            throw new Failure(400, "location_wkt must be \"lon lat elev\"");
        }
        location.addProperty("dateTimeStamp", date(System.currentTimeMillis(), false));
        JsonObject marker = new JsonObject();
        marker.addProperty("markerid", "M-" + (++mMarkerCounter));
        marker.addProperty("name", params.getOrDefault("name", ""));
        marker.addProperty("description", "");
        marker.addProperty("type", type);
        marker.add("location", location);
        marker.addProperty("active", true);
        marker.addProperty("createdby", user.get("useruuid").getAsString());
        JsonArray incidents = new JsonArray();
        JsonObject[] member = membership(user.get("useruuid").getAsString());
        if (member != null) {
            incidents.add(member[0].get("incidentId"));
        }
        marker.add("incidents", incidents);
        mMarkers.put(marker.get("markerid").getAsString(), marker);
        return marker;
    }

    private JsonObject deleteMarker(String markerId) {
        JsonObject marker = markerId == null ? null : mMarkers.remove(markerId);
        if (marker == null) {
            throw new Failure(400, "No marker " + markerId);
        }
        return marker;
    }

    // ---------------------------------------------------------------- catalog, sync, publishing

    private void storeItem(JsonObject item, byte[] content, long time) {
        item.addProperty("_imported", time);
        item.addProperty("_modified", time);
        item.addProperty("_seq", ++mSeq);
        mItems.put(item.get("uuid").getAsString(), item);
        mItemContent.put(item.get("uuid").getAsString(), content);
    }

    private JsonObject findItem(String id) {
        for (JsonObject item : mItems.values()) {
            if (item.get("uuid").getAsString().equals(id) || item.get("resource").getAsString().equals(id)) {
                return item;
            }
        }
        throw new Failure(400, "No dataset " + id + " in the catalog");
    }

    /** The item as clients see it, limited to the comma-separated select fields (null or * = all). */
    private JsonObject view(JsonObject item, String select) {
        String uuid = item.get("uuid").getAsString();
        String base = getBaseUrl() + "/content/" + uuid + "/";
        JsonObject view = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : item.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith("_") && !Arrays.asList("file", "thumbnail", "overview", "videoPreview", "hls").contains(key)) {
                view.add(key, entry.getValue());
            }
        }
        String identifier = item.get("identifier").getAsString();
        view.addProperty("fileSize", mItemContent.get(uuid).length);
        view.addProperty("modified", date(item.get("_modified").getAsLong(), true));
        view.addProperty("libraryImportDate", date(item.get("_imported").getAsLong(), true));
        view.addProperty("readablePrimaryFile", "/catalog/" + identifier);
        if (item.has("thumbnail")) {
            view.addProperty("publishedThumbnail", base + item.get("thumbnail").getAsString());
        }
        view.addProperty("publishedOverview", item.has("overview") ? base + item.get("overview").getAsString() : "");
        if (item.has("overview")) {
            view.addProperty("overviewURI", base + item.get("overview").getAsString());
        }
        if (item.has("videoPreview")) {
            view.addProperty("publishedVideoPreview_s", base + item.get("videoPreview").getAsString());
        }
        if (item.has("hls")) {
            view.addProperty("videoAdaptiveStreamingURI_u", "/hls/" + uuid + "/manifest.m3u8");
        }
        if (select != null && !select.trim().equals("*")) {
            List<String> fields = Arrays.asList(select.split("\\s*,\\s*"));
            view.keySet().removeIf(key -> !fields.contains(key));
        }
        return view;
    }

    private List<JsonObject> matching(String query) {
        Predicate<JsonObject> filter;
        try {
            filter = CatalogQuery.parse(query);
        } catch (IllegalArgumentException badQuery) {
            throw new Failure(400, "Bad query: " + badQuery.getMessage());
        }
        return mItems.values().stream().filter(item -> filter.test(view(item, null)))
                .sorted(Comparator.comparingLong(item -> item.get("_imported").getAsLong()))
                .collect(Collectors.toList());
    }

    private JsonObject initializeSync(Map<String, String> params) {
        if (!mCatalog.equals(params.get("resource"))) {
            throw new Failure(400, "Unknown catalog " + params.get("resource"));
        }
        if (params.containsKey("query.language") && !params.get("query.language").equals("lucene")) {
            throw new Failure(400, "Unsupported query language " + params.get("query.language"));
        }
        SyncState state = new SyncState();
        state.query = params.get("query");
        state.select = params.get("select");
        state.limit = Integer.parseInt(params.getOrDefault("limit", "-1"));
        state.seq = mSeq;
        return syncFrom(state);
    }

    private JsonObject sync(String syncId) {
        SyncState state = syncId == null ? null : mSyncs.get(syncId);
        if (state == null) {
            throw new Failure(400, "Unknown syncId " + syncId);
        }
        return syncFrom(state);
    }

    /** What changed since the given state: items the client lacks, changed since, or lost. */
    private JsonObject syncFrom(SyncState since) {
        SyncState next = new SyncState();
        next.query = since.query;
        next.select = since.select;
        next.limit = since.limit;
        next.seq = mSeq;
        next.known.addAll(since.known);
        JsonArray added = new JsonArray();
        JsonArray modified = new JsonArray();
        JsonArray deleted = new JsonArray();
        List<JsonObject> matches = matching(since.query);
        Set<String> matchingIds = new HashSet<>();
        int remaining = 0;
        for (JsonObject item : matches) {
            String uuid = item.get("uuid").getAsString();
            matchingIds.add(uuid);
            if (!since.known.contains(uuid)) {
                if (since.limit < 0 || added.size() < since.limit) {
                    added.add(view(item, since.select));
                    next.known.add(uuid);
                } else {
                    remaining++;
                }
            } else if (item.get("_seq").getAsLong() > since.seq) {
                modified.add(view(item, since.select));
            }
        }
        for (String uuid : since.known) {
            if (!matchingIds.contains(uuid)) {
                JsonObject gone = new JsonObject();
                gone.addProperty("uuid", uuid);
                deleted.add(gone);
                next.known.remove(uuid);
            }
        }
        String syncId = "sync-" + newId(12);
        mSyncs.put(syncId, next);
        JsonObject result = new JsonObject();
        result.add("newResults", added);
        result.add("modifiedResults", modified);
        result.add("deletedResults", deleted);
        result.addProperty("syncId", syncId);
        result.addProperty("hasMore", remaining > 0);
        result.addProperty("hitCount", matches.size());
        return result;
    }

    private JsonObject search(Map<String, String> params) {
        if (!mCatalog.equals(params.get("resource"))) {
            throw new Failure(400, "Unknown catalog " + params.get("resource"));
        }
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject item : matching(params.get("query.filter"))) {
            hits.add(view(item, null));
        }
        String attribute = params.get("sort.attribute");
        if (attribute != null) {
            Comparator<JsonObject> order = Comparator.comparing(
                    hit -> hit.has(attribute) ? hit.get(attribute).getAsString() : "");
            hits.sort("DESC".equalsIgnoreCase(params.get("sort.order")) ? order.reversed() : order);
        }
        int offset = Math.max(0, Integer.parseInt(params.getOrDefault("offset", "0")));
        int limit = Integer.parseInt(params.getOrDefault("limit", "10"));
        JsonArray results = new JsonArray();
        String select = params.get("select");
        for (int i = offset; i < hits.size() && (limit < 0 || i < offset + limit); i++) {
            results.add(select == null || select.equals("*") ? hits.get(i)
                    : view(findItem(hits.get(i).get("uuid").getAsString()), select));
        }
        JsonObject result = new JsonObject();
        result.addProperty("hitCount", hits.size());
        result.add("results", results);
        return result;
    }

    private JsonObject publish(JsonObject item) {
        String publication = newId(16);
        mPublications.put(publication, item.get("uuid").getAsString());
        String identifier = item.get("identifier").getAsString();
        JsonObject primary = new JsonObject();
        primary.addProperty("fileUri", getBaseUrl() + "/content/" + publication + "/" + identifier);
        primary.addProperty("relativePath", "/" + identifier);
        JsonObject result = new JsonObject();
        result.add("primaries", single(primary));
        result.add("additionals", new JsonArray());
        return result;
    }

    /** Published downloads (/content/PUBLICATION/name) and item pictures (/content/UUID/file). */
    private Reply content(String id, String name) {
        String published = mPublications.getOrDefault(id, id);
        String uuid = published.replaceFirst("^hls:", "");
        JsonObject item = mItems.get(uuid);
        if (item == null) {
            throw new Failure(404, "Nothing published as " + id);
        }
        if (published.startsWith("hls:") && name.equals("manifest.m3u8")) {
            String manifest = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    + "#EXTINF:1.0,\n" + getBaseUrl() + "/content/" + id + "/segment0.ts\n#EXT-X-ENDLIST\n";
            return new Reply(200, "application/vnd.apple.mpegurl", manifest.getBytes(StandardCharsets.UTF_8));
        }
        if (published.startsWith("hls:") && name.equals("segment0.ts")) {
            return new Reply(200, "video/mp2t", mItemContent.get(uuid));
        }
        if (mPublications.containsKey(id) && !published.startsWith("hls:")) {
            return new Reply(200, "application/octet-stream", mItemContent.get(uuid));
        }
        for (String key : new String[] {"thumbnail", "overview", "videoPreview"}) {
            if (item.has(key) && item.get(key).getAsString().equals(name)) {
                return new Reply(200, "image/png", readData(name));
            }
        }
        throw new Failure(404, "No " + name + " for " + id);
    }

    // ---------------------------------------------------------------- helpers

    private static JsonArray single(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        for (JsonElement element : array) {
            list.add(element.getAsString());
        }
        return list;
    }

    private static String date(long time, boolean millis) {
        SimpleDateFormat format = new SimpleDateFormat(
                millis ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** A number without exponent, e.g. 0.0001 rather than 1.0E-4. */
    private static String plain(double value) {
        return new java.math.BigDecimal(value).round(java.math.MathContext.DECIMAL64).stripTrailingZeros()
                .toPlainString();
    }

    /** URL-safe random id. */
    private static String newId(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder id = new StringBuilder();
        for (byte b : random) {
            id.append(String.format("%02x", b));
        }
        return id.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] readData(String name) {
        try (InputStream in = GxpXplorerStandInServer.class.getResourceAsStream(DATA_RESOURCE + name)) {
            return in != null ? readAll(in) : Files.readAllBytes(new File(DATA_DIR, name).toPath());
        } catch (IOException missing) {
            throw new IllegalStateException("Stand-in server data file missing: " + name, missing);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                params.putIfAbsent(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException notEncoded) {
            return text;
        }
    }

    /** Splits a multipart/form-data body into text fields and files (by part name). */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> fields,
                                       Map<String, byte[]> files) {
        String boundary = contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0 || headersStart > body.length) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = headers.replaceFirst("(?is).*\\bname=\"([^\"]*)\".*", "$1");
            if (headers.matches("(?is).*filename=\"[^\"]*\".*")) {
                files.put(name, content);
                fields.put(name + ".filename", headers.replaceFirst("(?is).*filename=\"([^\"]*)\".*", "$1"));
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
