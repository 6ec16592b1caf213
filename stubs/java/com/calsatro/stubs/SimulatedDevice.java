package com.calsatro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stand-in for a Calsatro device (hardware, which is not rebuilt here). Each one takes its own
 * loopback address (127.0.0.2, 127.0.0.3, ...), announces itself by mDNS with JmDNS and answers
 * on port 80 the URLs that the SDK builds, from its own state: a settings tree, the admin
 * password, sessions, the accounts and lists of the streaming platforms it reaches, the access
 * points it sees, its USB modem presets and a snapshot image in its own colour.
 */
public class SimulatedDevice {

    private static final AtomicInteger nextAddress = new AtomicInteger(2);

    public final String name, model, firmware, serial, streamName, streamMode;
    public final Map<String, String> settings = new TreeMap<>();
    /** Platform name to {user, password} of the one account that the platform accepts. */
    public final Map<String, String[]> platformAccounts = new HashMap<>();
    public final List<JSONObject> ustreamChannels = new ArrayList<>();
    /** Livestream command (get_events, get_draft_events, get_events&older=1000) to its events. */
    public final Map<String, JSONArray> livestreamEvents = new HashMap<>();
    public final JSONArray youTubeBroadcasts = new JSONArray();
    public final JSONArray accessPoints = new JSONArray();
    public final Map<String, JSONObject> modemPresets = new LinkedHashMap<>();
    /** A newer preset list the device can install: url, sign and its presets; null when current. */
    public String[] modemUpdate;
    public final Map<String, JSONObject> modemUpdatePresets = new LinkedHashMap<>();
    public String password = "admin";
    public final Set<String> streamClients = new HashSet<>();
    public String identify = "off";
    public int reboots;

    private final Set<String> sessions = new HashSet<>();
    private String youTubeCode;
    private boolean youTubeCodeApproved;
    private InetAddress address;
    private JmDNS jmdns;
    private HttpServer server;
    private Thread announcing;

    /**
     * streamName may be null for a device without a stream; a name holding "(Quickview)" or
     * "Case" marks that kind of stream.
     */
    public SimulatedDevice(String name, String model, String firmware, String serial, String streamName, String streamMode) {
        this.name = name;
        this.model = model;
        this.firmware = firmware;
        this.serial = serial;
        this.streamName = streamName;
        this.streamMode = streamMode;
        resetSettings("");
    }

    /** One device per line: name;model;firmware;serial[;stream name;stream mode]. */
    public static SimulatedDevice parse(String line) {
        String[] f = line.split(";");
        return new SimulatedDevice(f[0], f[1], f[2], f[3], f.length > 4 ? f[4] : null, f.length > 5 ? f[5] : null);
    }

    private void resetSettings(String prefix) {
        Map<String, String> defaults = new TreeMap<>();
        defaults.put("VideoEncoder.Settings.1.bitrate", "768000");
        defaults.put("VideoStreamer.Settings.1.TDS.host", "");
        defaults.put("VideoStreamer.Settings.1.TDS.port", "9710");
        defaults.put("VideoStreamer.Status.Broadcast.status", "Ready");
        defaults.put("Network.CurrentSettings.uplink", "connected");
        defaults.put("Network.CurrentSettings.wifi", "connected");
        defaults.put("Network.CurrentSettings.wired", "disconnected");
        defaults.put("Network.CurrentSettings.modem", "disconnected");
        settings.keySet().removeIf(k -> k.startsWith(prefix));
        defaults.forEach((k, v) -> { if (k.startsWith(prefix)) settings.put(k, v); });
    }

    public String getAddress() {
        return address.getHostAddress();
    }

    /** Takes the next loopback address, serves HTTP there and announces the services. */
    public SimulatedDevice start() throws IOException {
        address = InetAddress.getByName("127.0.0." + nextAddress.getAndIncrement());
        server = HttpServer.create(new InetSocketAddress(address, 80), 0);
        server.createContext("/", this::handle);
        server.start();
        jmdns = JmDNS.create(address, "device-" + address.getHostAddress().replace('.', '-'));
        Map<String, String> info = new HashMap<>();
        info.put("mn", model);
        info.put("fw", firmware);
        info.put("sn", serial);
        List<ServiceInfo> services = new ArrayList<>();
        services.add(ServiceInfo.create("_device-info._tcp.local.", name, 80, 0, 0, info));
        if (streamName != null) {
            Map<String, String> stream = new HashMap<>();
            stream.put("sm", streamMode);
            stream.put("sn", serial);
            services.add(ServiceInfo.create("_tdstream._tcp.local.", streamName, 9710, 0, 0, stream));
        }
        // Probing and announcing take seconds, so the device announces itself as it boots.
        announcing = new Thread(() -> {
            for (ServiceInfo service : services) {
                try {
                    jmdns.registerService(service);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        announcing.start();
        return this;
    }

    /** It stops answering and its services leave the network; JmDNS closes in the background. */
    public void stop() throws InterruptedException {
        server.stop(0);
        announcing.join();
        jmdns.unregisterAllServices();
        new Thread(() -> {
            try {
                jmdns.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    /** What the user does on the platform's page with the code the device showed. */
    public synchronized void approveYouTubeCode() {
        youTubeCodeApproved = youTubeCode != null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, List<String>> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            synchronized (this) {
                if (path.equals("/cgi-bin/snapshot.cgi")) {
                    body = snapshot();
                    type = "image/png";
                } else if (path.equals("/cgi-bin/json.cgi") && "login".equals(first(query, "command"))) {
                    body = login(query).getBytes(StandardCharsets.UTF_8);
                } else if (!sessions.contains(first(query, "session"))) {
                    status = 403;
                    body = "{\"error\":\"Invalid session\"}".getBytes(StandardCharsets.UTF_8);
                } else {
                    Object answer = answer(path, query);
                    if (answer == null) {
                        status = 404;
                        answer = new JSONObject().put("error", "Unknown request");
                    }
                    body = answer.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (JSONException e) {
            status = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        return values == null ? null : values.get(0);
    }

    private byte[] snapshot() throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private String login(Map<String, List<String>> query) {
        if (!"admin".equals(first(query, "user")) || !password.equals(first(query, "passwd"))) {
            return "{\"Error\":\"Invalid password\"}";
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.add(session);
        return "{\"Session\":\"" + session + "\"}";
    }

    /** The settings named, each nested by the dots of its name with its value under "value". */
    private JSONObject settingsTree(Iterable<String> names) throws JSONException {
        JSONObject root = new JSONObject();
        for (String name : names) {
            JSONObject node = root;
            for (String part : name.split("\\.")) {
                if (!node.has(part)) node.put(part, new JSONObject());
                node = node.getJSONObject(part);
            }
            node.put("value", settings.get(name));
        }
        return root;
    }

    private Object answer(String path, Map<String, List<String>> query) throws JSONException {
        String command = first(query, "command");
        String action = first(query, "action");
        switch (path) {
            case "/cgi-bin/json.cgi":
                if ("geti".equals(command)) {
                    List<String> names = new ArrayList<>();
                    for (String q : query.getOrDefault("q", new ArrayList<>())) {
                        for (String key : settings.keySet()) {
                            if (key.equals(q) || key.startsWith(q + ".")) names.add(key);
                        }
                    }
                    return settingsTree(names);
                }
                if ("update".equals(command)) {
                    List<String> names = new ArrayList<>();
                    for (Map.Entry<String, List<String>> e : query.entrySet()) {
                        if (e.getKey().equals("command") || e.getKey().equals("session")) continue;
                        settings.put(e.getKey(), e.getValue().get(0));
                        names.add(e.getKey());
                    }
                    return settingsTree(names);
                }
                return null;
            case "/cgi-bin/clip.cgi":
                return clip(action, query);
            case "/api/system":
                if ("status".equals(command)) return systemStatus();
                if ("modem".equals(command)) return modem(action, first(query, "url"), first(query, "sign"));
                return null;
            case "/cgi-bin/api.cgi":
                if (!"factory_reset".equals(command)) return null;
                if (!"all".equals(action) && !"broadcast".equals(action) && !"network".equals(action)) {
                    return new JSONObject().put("result", "failed");
                }
                resetSettings(action.equals("all") ? "" : action.equals("network") ? "Network." : "VideoStreamer.");
                return new JSONObject().put("result", "success");
            case "/cgi-bin/system.cgi":
                if (!"reboot".equals(command)) return null;
                reboots++;
                return new JSONObject().put("result", "ok");
            case "/cgi-bin/scan.cgi":
                JSONObject ap = new JSONObject().put("number", String.valueOf(accessPoints.length()));
                for (int i = 0; i < accessPoints.length(); i++) ap.put(String.valueOf(i), accessPoints.get(i));
                return new JSONObject().put("AP", ap);
            case "/cgi-bin/ustream.cgi":
                return platform("Ustream", command, query);
            case "/cgi-bin/livestream.cgi":
                return platform("Livestream", command, query);
            case "/cgi-bin/twitch.cgi":
                return platform("Twitch", command, query);
            case "/cgi-bin/youtubelive.cgi":
                return youTube(command, query);
            default:
                return null;
        }
    }

    private JSONObject clip(String action, Map<String, List<String>> query) throws JSONException {
        if ("switch".equals(action)) {
            if (query.containsKey("host")) settings.put("VideoStreamer.Settings.1.TDS.host", first(query, "host"));
            if (query.containsKey("port")) settings.put("VideoStreamer.Settings.1.TDS.port", first(query, "port"));
            streamClients.add(settings.get("VideoStreamer.Settings.1.TDS.host") + ":" + settings.get("VideoStreamer.Settings.1.TDS.port"));
            return new JSONObject().put("result", "ok");
        }
        if ("identify".equals(first(query, "command")) && ("on".equals(action) || "off".equals(action))) {
            identify = action;
            return new JSONObject().put("result", "ok");
        }
        if ("clients".equals(action)) {
            if (!model.contains("Clip")) return new JSONObject().put("error", "Not supported by " + model);
            return new JSONObject().put("Clients", new JSONObject().put("number", String.valueOf(streamClients.size())));
        }
        return new JSONObject().put("error", "Unknown action");
    }

    private JSONObject systemStatus() throws JSONException {
        JSONObject status = new JSONObject();
        String broadcast = settings.get("VideoStreamer.Status.Broadcast.status");
        status.put("Broadcast-State", broadcast);
        status.put("Broadcast-Info", settings.getOrDefault("VideoStreamer.Settings.Primary.YouTubeLive.broadcast_name", ""));
        status.put("Broadcast-Error", "none");
        status.put("Broadcast-YouTubeLive", settings.containsKey("VideoStreamer.Settings.Primary.YouTubeLive.account_id") ? "authorized" : "unauthorized");
        status.put("Codec-State", broadcast.equals("Live") ? "encoding" : "idle");
        status.put("Network-Wifi", settings.get("Network.CurrentSettings.wifi"));
        status.put("Network-Modem", settings.get("Network.CurrentSettings.modem"));
        status.put("Network-Wired", settings.get("Network.CurrentSettings.wired"));
        status.put("Network-Uplink", settings.get("Network.CurrentSettings.uplink"));
        status.put("Audio-Input", "none");
        status.put("Video-Input", "1080p30");
        status.put("System-Power", "AC");
        return new JSONObject().put("result", "success").put("status", status);
    }

    private JSONObject modem(String action, String url, String sign) throws JSONException {
        if ("presets".equals(action)) {
            return new JSONObject().put("result", "success").put("presets", new JSONObject(modemPresets));
        }
        if ("check".equals(action)) {
            JSONObject answer = new JSONObject().put("result", "success").put("status", modemUpdate == null ? "latest" : "upgrade");
            return modemUpdate == null ? answer : answer.put("url", modemUpdate[0]).put("sign", modemUpdate[1]);
        }
        if ("update".equals(action) && modemUpdate != null && modemUpdate[0].equals(url) && modemUpdate[1].equals(sign)) {
            modemPresets.putAll(modemUpdatePresets);
            modemUpdate = null;
            return new JSONObject().put("result", "success");
        }
        return new JSONObject().put("result", "failed");
    }

    private JSONObject platform(String platform, String command, Map<String, List<String>> query) throws JSONException {
        String prefix = "VideoStreamer.Settings.Primary." + platform + ".";
        if ("get_access_token".equals(command)) {
            String[] account = platformAccounts.get(platform);
            if (account == null || !account[0].equals(first(query, "username")) || !account[1].equals(first(query, "password"))) {
                return new JSONObject().put("error", "invalid_grant");
            }
            settings.put(prefix + "username", account[0]);
            settings.put(prefix + "account_id", platform.toLowerCase() + "-" + account[0]);
            return new JSONObject().put("access_token", UUID.randomUUID().toString());
        }
        if ("deauthorize".equals(command)) {
            settings.keySet().removeIf(k -> k.startsWith(prefix));
            return new JSONObject().put("result", "ok").put("account_id", "");
        }
        if (!settings.containsKey(prefix + "account_id")) return new JSONObject().put("error", "not_authorized");
        if (platform.equals("Ustream") && "get_channels".equals(command)) {
            JSONObject channels = new JSONObject();
            for (JSONObject channel : ustreamChannels) channels.put(channel.getString("id"), channel);
            return new JSONObject().put("channels", channels);
        }
        if (platform.equals("Livestream") && command != null) {
            String list = query.containsKey("older") ? command + "&older=" + first(query, "older") : command;
            if (livestreamEvents.containsKey(list)) return new JSONObject().put("data", livestreamEvents.get(list));
        }
        return null;
    }

    private JSONObject youTube(String command, Map<String, List<String>> query) throws JSONException {
        String prefix = "VideoStreamer.Settings.Primary.YouTubeLive.";
        boolean authorized = settings.containsKey(prefix + "account_id");
        switch (command == null ? "" : command) {
            case "request_device_code":
                youTubeCode = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
                youTubeCodeApproved = false;
                return new JSONObject().put("user_code", youTubeCode).put("verification_url", "youtube.com/activate");
            case "check_authorization":
                if (!youTubeCodeApproved) return new JSONObject().put("error", "authorization_pending");
                youTubeCode = null;
                youTubeCodeApproved = false;
                settings.put(prefix + "account_id", "youtube-" + serial);
                settings.put(prefix + "username", name);
                return new JSONObject().put("access_token", UUID.randomUUID().toString());
            case "refresh_access_token":
                return authorized ? new JSONObject().put("access_token", UUID.randomUUID().toString()) : new JSONObject().put("error", "not_authorized");
            case "list_live_broadcasts":
                if (!authorized) return new JSONObject().put("error", "not_authorized");
                JSONArray items = new JSONArray();
                for (int i = 0; i < youTubeBroadcasts.length(); i++) {
                    JSONObject item = youTubeBroadcasts.getJSONObject(i);
                    String lifeCycle = item.getJSONObject("status").optString("lifeCycleStatus");
                    boolean upcoming = !lifeCycle.equals("live") && !lifeCycle.equals("complete");
                    if ("upcoming".equals(first(query, "filterVal")) ? upcoming : lifeCycle.equals(first(query, "filterVal"))) items.put(item);
                }
                return new JSONObject().put("kind", "youtube#liveBroadcastListResponse").put("items", items);
            case "transition_live_broadcasts":
                for (int i = 0; authorized && i < youTubeBroadcasts.length(); i++) {
                    JSONObject item = youTubeBroadcasts.getJSONObject(i);
                    if (item.getString("id").equals(first(query, "id"))) {
                        item.getJSONObject("status").put("lifeCycleStatus", first(query, "broadcastStatus"));
                        settings.put("VideoStreamer.Status.Broadcast.status", "Live");
                        return new JSONObject().put("id", item.getString("id")).put("status", item.getJSONObject("status"));
                    }
                }
                return new JSONObject().put("error", new JSONObject().put("message", "Broadcast not found"));
            case "deauthorize":
                settings.keySet().removeIf(k -> k.startsWith(prefix));
                return new JSONObject().put("result", "ok");
            default:
                return null;
        }
    }
}
