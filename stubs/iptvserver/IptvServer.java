/*
 * Stand-in of the IPTV middleware server, for the tests and the README's start command, which
 * start it in-process with start().
 *
 * Listens on 127.0.0.1 only. The app POSTs a JSON object with "function" to any path with HTTP
 * basic auth; every answer is computed from the data file iptv-data.json, the request and the
 * clock (paging, date windows, filters), nothing is canned. Dates are yyyy-MM-dd'T'HH:mm:ssZ in
 * the JVM's default time zone. 200 with a JSON object; 401 on bad credentials; 403 for a function
 * the user may not call; 400 on an unknown function or a malformed body; 404 for an archive that
 * does not exist. A voucher is valid only after addVoucher, and only once.
 */
package iptvserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IptvServer {

    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);

    private final JSONObject data;
    private final HttpServer http;
    private final ExecutorService pool;
    private final String address;
    /** Voucher code (dashes removed) -> already used. */
    private final Map<String, Boolean> vouchers = new ConcurrentHashMap<>();
    private volatile String lastSwitch;

    /** A refusal with its HTTP status. */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One airing of a schedule slot: channel, slot, day, real start and stop. */
    private record Prog(JSONObject ch, JSONObject slot, LocalDate day, ZonedDateTime start, ZonedDateTime stop) {
    }

    private IptvServer(int port) throws IOException {
        try (InputStream in = IptvServer.class.getResourceAsStream("iptv-data.json")) {
            if (in == null) {
                throw new IOException("iptv-data.json is not on the class path");
            }
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("iptv-data.json: " + e.getMessage(), e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "iptv-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        // The dispatcher thread takes the daemon flag of the thread that starts the server.
        Thread starter = new Thread(http::start, "iptv-stand-in-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            http.stop(0);
            throw new IOException("interrupted while starting", e);
        }
        address = "127.0.0.1:" + http.getAddress().getPort();
    }

    /** Binds 127.0.0.1 on a free port and serves on daemon threads. */
    public static IptvServer start() throws IOException {
        return new IptvServer(0);
    }

    /** "127.0.0.1:PORT", the value the app keeps as pref apiIp. */
    public String address() {
        return address;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Makes a voucher code valid for one MwGetVoucher (dashes are ignored, as the app drops them). */
    public void addVoucher(String code) {
        vouchers.put(code.replace("-", "").trim(), false);
    }

    /** "deviceId:id_content" of the last successful MwSwitchChannel, or null. */
    public String lastSwitch() {
        return lastSwitch;
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                throw new Refusal(404, "not found");
            }
            JSONObject account = account(ex.getRequestHeaders().getFirst("Authorization"));
            if (account == null) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"iptv\"");
                throw new Refusal(401, "wrong credentials");
            }
            JSONObject req;
            try {
                req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new Refusal(400, "malformed body");
            }
            String fn = req.optString("function", "");
            JSONArray allowed = account.optJSONArray("functions");
            if (allowed != null && !strings(allowed).contains(fn)) {
                throw new Refusal(403, fn + " is not allowed for this user");
            }
            body = call(fn, req, account.getString("user")).toString();
        } catch (Refusal r) {
            code = r.code;
            body = "{\"error\":" + JSONObject.quote(r.getMessage()) + "}";
        } catch (Exception e) {
            code = e instanceof JSONException ? 400 : 500;
            body = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }

    /** The users entry matching the Basic credentials, or null. */
    private JSONObject account(String header) throws JSONException {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        for (JSONObject u : objects(data.getJSONArray("users"))) {
            if (colon > 0 && u.getString("user").equals(pair.substring(0, colon))
                    && u.getString("password").equals(pair.substring(colon + 1))) {
                return u;
            }
        }
        return null;
    }

    private JSONObject call(String fn, JSONObject req, String user) throws JSONException {
        switch (fn) {
            case "Register": {
                String name = str(req, "username");
                if (name == null || name.isEmpty()) {
                    throw new Refusal(400, "username missing");
                }
                return new JSONObject().put("status", "OK").put("username", name);
            }
            case "MwGetSettings": return settings(req);
            case "ChannelList": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject c : objects(data.getJSONArray("channels"))) {
                    if (str(req, "type") == null || str(req, "type").equals(c.getString("type"))) {
                        list.add(channelJson(c));
                    }
                }
                return page(list, req, "channels", 1000);
            }
            case "ChannelEpg": return channelEpg(req, false);
            case "ArchiveChannelEpg": return channelEpg(req, true);
            case "ActualEpg": return actualEpg(req);
            case "ArchiveBrowserGenres": return new JSONObject().put("genres", data.getJSONArray("genres"));
            case "ArchiveBrowserMain": return browserMain(req);
            case "ArchiveBrowserSeries": return browserSeries(req, false);
            case "ArchiveBrowserSeason": return browserSeries(req, true);
            case "GetContentArchive": return contentArchive(req);
            case "MwGetMyDeviceList": {
                String type = str(req, "device_type");
                JSONArray list = new JSONArray();
                for (JSONObject d : devices(user)) {
                    if (type == null || type.isEmpty() || type.equals(d.optString("type"))) {
                        list.put(new JSONObject().put("device_id", d.getString("device_id")).put("alias", d.getString("alias"))
                                .put("remote_access", d.getBoolean("remote_access")));
                    }
                }
                return new JSONObject().put("device_data", new JSONObject().put("device_list", list));
            }
            case "MwSwitchChannel": {
                String device = str(req, "switch_device_id"), content = str(req, "id_content"), status = "DEVICE_NOT_FOUND";
                for (JSONObject d : devices(user)) {
                    if (d.getString("device_id").equals(device) && d.getBoolean("remote_access")) {
                        status = channel(content) == null ? "CONTENT_NOT_FOUND" : "OK";
                    }
                }
                if (status.equals("OK")) {
                    lastSwitch = device + ":" + content;
                }
                return new JSONObject().put("device_data", new JSONObject().put("stb_status", status));
            }
            case "MwGetPingDevice": {
                String mac = str(req, "mac_address");
                // A device that cannot read its MAC address is known by its device id.
                JSONObject device = req.optJSONObject("device");
                if ((mac == null || mac.isEmpty()) && device != null) {
                    mac = str(device, "id");
                }
                JSONObject d = new JSONObject().put("stb_status", mac == null || mac.isEmpty() ? "ERROR" : "OK");
                if (mac != null && !mac.isEmpty()) {
                    d.put("ping_code", String.format(Locale.ROOT, "%06d", Math.floorMod(mac.hashCode(), 1000000)));
                }
                return new JSONObject().put("device_data", d);
            }
            case "MwGetServerActualTime": return new JSONObject().put("time", fmt(Instant.now()));
            case "MwUnregisterDevice": return new JSONObject().put("status", "OK");
            case "MwGetVoucher": {
                String key = req.optString("voucher", "").replace("-", "").trim();
                String status = vouchers.replace(key, false, true) ? "activated" : vouchers.containsKey(key) ? "used" : "invalid";
                return new JSONObject().put("stb_status", status);
            }
            default: throw new Refusal(400, "unknown function " + fn);
        }
    }


    private JSONObject settings(JSONObject req) throws JSONException {
        JSONObject src = data.getJSONObject("settings"), s = new JSONObject();
        for (String k : strings(src.names())) {
            s.put(k, src.get(k));
        }
        s.put("mac_address", req.optString("mac_address", "")).put("ip_address", req.optString("ip_address", ""));
        return new JSONObject().put("status", "OK").put("settings", s);
    }

    private JSONObject channelJson(JSONObject c) throws JSONException {
        String id = c.getString("id");
        JSONArray streams = new JSONArray();
        for (JSONObject s : objects(c.getJSONArray("streams"))) {
            JSONObject o = new JSONObject();
            String file;
            if (s.has("q")) {
                String human = data.getJSONArray("qualities").getString(s.getInt("q"));
                o.put("quality_human", human).put("quality_id", s.getInt("q")).put("resolution", s.getInt("res"));
                file = human + "-" + s.getInt("res");
            } else {
                o.put("quality_human", s.getString("label"));
                file = s.getString("label").replace(' ', '-');
            }
            o.put("url", "hls://" + address + "/live/" + id + "/" + file.toLowerCase(Locale.ROOT) + ".m3u8");
            if (s.has("cache")) {
                JSONObject cache = data.getJSONObject("caches").getJSONObject(s.getString("cache"));
                o.put("cache", new JSONObject().put("distance", cache.getString("distance"))
                        .put("name", cache.getString("name")).put("service", cache.getString("service")));
            }
            streams.put(o);
        }
        return new JSONObject().put("id", id).put("name", c.getString("name"))
                .put("logo", "http://" + address + "/logo/" + id + ".png")
                .put("archive", c.optBoolean("archive")).put("adult", c.optBoolean("adult"))
                .put("id_content", c.getString("id_content")).put("stream", streams);
    }

    /** ChannelEpg, or ArchiveChannelEpg (archived programmes only), for [from, to). */
    private JSONObject channelEpg(JSONObject req, boolean archivedOnly) throws JSONException {
        JSONObject ch = channel(str(req, "channel_id"));
        Instant from = time(req, "from"), to = time(req, "to"), now = Instant.now();
        JSONArray epg = new JSONArray();
        for (Prog p : ch == null ? new ArrayList<Prog>() : progs(ch, from, to)) {
            boolean archived = ch.optBoolean("archive") && !p.stop.toInstant().isAfter(now);
            if (archived || !archivedOnly) {
                epg.put(new JSONObject().put("title", p.slot.getString("title")).put("description", desc(p))
                        .put("duration", Duration.between(p.start, p.stop).getSeconds())
                        .put("genres", p.slot.has("genres") ? p.slot.getJSONArray("genres") : new JSONArray())
                        .put("start", fmt(p.start.toInstant())).put("stop", fmt(p.stop.toInstant()))
                        .put("archived", archived));
            }
        }
        return new JSONObject().put("count", epg.length()).put("epg", epg);
    }

    /** The programme running now and the "next" ones after it; stop is the last second. */
    private JSONObject actualEpg(JSONObject req) throws JSONException {
        int next = Math.max(0, Math.min(req.optInt("next", 0), 50));
        boolean withDesc = !"none".equals(req.optString("programme_desc", "all"));
        Instant now = Instant.now();
        JSONObject out = new JSONObject();
        for (String id : strings(req.optJSONArray("channels"))) {
            JSONObject ch = channel(id);
            if (ch == null || schedule(ch) == null) {
                continue;
            }
            JSONArray epg = new JSONArray();
            for (Prog p : progs(ch, now, now.plus(next + 2, ChronoUnit.DAYS))) {
                if (epg.length() <= next) {
                    JSONObject o = new JSONObject().put("title", p.slot.getString("title"))
                            .put("start", fmt(p.start.toInstant())).put("stop", fmt(p.stop.toInstant().minusSeconds(1)));
                    epg.put(withDesc ? o.put("desc", desc(p)) : o);
                }
            }
            out.put(id, new JSONObject().put("epg", epg));
        }
        return new JSONObject().put("epg", out);
    }

    /**
     * The genre's series, then its archived programmes (series slots aside) that started in the
     * last archive_days full days before today, newest first; only archive channels in channels[].
     */
    private JSONObject browserMain(JSONObject req) throws JSONException {
        String genreId = str(req, "genre"), genre = null;
        for (JSONObject g : objects(data.getJSONArray("genres"))) {
            genre = g.getString("id").equals(genreId) ? g.getString("title") : genre;
        }
        List<JSONObject> items = new ArrayList<>();
        Set<String> wanted = ids(req);
        for (JSONObject se : objects(data.getJSONArray("series"))) {
            if (genre != null && se.getString("genre").equals(genreId) && archiveChannel(se.getString("channel"), wanted) != null) {
                items.add(new JSONObject().put("type_series", new JSONObject().put("id", se.getInt("id"))
                                .put("season_count", se.getJSONArray("seasons").length()).put("programme_count", total(se)))
                        .put("title", se.getString("title")).put("icon", "http://" + address + "/icon/series-" + se.getInt("id") + ".png")
                        .put("score", se.getDouble("score")));
            }
        }
        ZoneId z = ZoneId.systemDefault();
        Instant to = LocalDate.now(z).atStartOfDay(z).toInstant(), now = Instant.now();
        Instant from = LocalDate.now(z).minusDays(data.getJSONObject("settings").getInt("archive_days")).atStartOfDay(z).toInstant();
        List<Prog> found = new ArrayList<>();
        for (JSONObject ch : objects(data.getJSONArray("channels"))) {
            if (genre != null && archiveChannel(ch.getString("id_content"), wanted) != null) {
                for (Prog p : progs(ch, from, to)) {
                    if (!p.start.toInstant().isBefore(from) && !p.stop.toInstant().isAfter(now) && !p.slot.has("series")
                            && strings(p.slot.optJSONArray("genres")).contains(genre)) {
                        found.add(p);
                    }
                }
            }
        }
        found.sort(Comparator.comparing((Prog p) -> p.start).reversed().thenComparing(p -> p.ch.optString("id")));
        for (Prog p : found) {
            items.add(playable(p, p.slot.getString("title"), p.slot.optDouble("score", 7.0)));
        }
        return page(items, req, "items", 20);
    }

    /** ArchiveBrowserSeries (its seasons; a one-season series lists its episodes) or ArchiveBrowserSeason. */
    private JSONObject browserSeries(JSONObject req, boolean season) throws JSONException {
        JSONObject se = series(req.optInt("series", -1));
        List<JSONObject> items = new ArrayList<>();
        if (se != null && archiveChannel(se.getString("channel"), ids(req)) != null) {
            int[] seasons = ints(se.getJSONArray("seasons"));
            if (season || seasons.length == 1) {
                items = episodes(se, season ? req.optInt("season", -1) : 1);
            } else {
                for (int s = 1; s <= seasons.length; s++) {
                    items.add(new JSONObject().put("type_season", new JSONObject().put("season_number", s).put("programme_count", seasons[s - 1]))
                            .put("icon", "http://" + address + "/icon/series-" + se.getInt("id") + "-" + s + ".png")
                            .put("score", se.getDouble("score")));
                }
            }
            if ("episode_desc".equals(req.optString("sort", ""))) {
                Collections.reverse(items);
            }
        }
        return page(items, req, "items", 20);
    }

    /** Episodes of one season, oldest first; see episode() for when each one aired. */
    private List<JSONObject> episodes(JSONObject se, int season) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONObject ch = channel(se.getString("channel"));
        JSONArray sched = schedule(ch);
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        for (int ago = total(se); ago >= 1; ago--) {
            int[] ep = episode(se, today.minusDays(ago));
            for (int i = 0; i < sched.length(); i++) {
                if (ep[0] == season && sched.getJSONObject(i).optInt("series", -1) == se.getInt("id")) {
                    String title = String.format(Locale.ROOT, "%s S%02dE%02d", se.getString("title"), ep[0], ep[1]);
                    out.add(playable(prog(ch, sched, today.minusDays(ago), i), title, se.getDouble("score")));
                }
            }
        }
        return out;
    }

    private JSONObject playable(Prog p, String title, double score) throws JSONException {
        return new JSONObject().put("title", title).put("channel", p.ch.getString("name"))
                .put("channel_id_content", p.ch.getString("id_content")).put("description", desc(p))
                .put("start", fmt(p.start.toInstant())).put("stop", fmt(p.stop.toInstant()))
                .put("icon", "http://" + address + "/icon/" + p.ch.getString("id") + "-" + p.start.toEpochSecond() + ".png")
                .put("score", score);
    }

    private JSONObject contentArchive(JSONObject req) throws JSONException {
        JSONObject ch = channel(str(req, "channel_id"));
        Instant from = time(req, "from"), to = time(req, "to");
        if (!from.isBefore(to)) {
            throw new Refusal(400, "from must be before to");
        }
        if (ch == null || !ch.optBoolean("archive") || to.isAfter(Instant.now())) {
            throw new Refusal(404, "no archive for this channel and time");
        }
        return new JSONObject().put("stream", "http://" + address + "/archive/" + ch.getString("id") + "/" + from.getEpochSecond() + ".m3u8")
                .put("from_play", fmt(from.minusSeconds(300))).put("to_play", fmt(to.plusSeconds(300))).put("from_epg", fmt(from));
    }


    /** Airings of the channel's schedule that overlap [from, to), in time order. */
    private List<Prog> progs(JSONObject ch, Instant from, Instant to) throws JSONException {
        List<Prog> out = new ArrayList<>();
        JSONArray sched = schedule(ch);
        ZoneId z = ZoneId.systemDefault();
        LocalDate last = to.atZone(z).toLocalDate();
        for (LocalDate d = from.atZone(z).toLocalDate().minusDays(1); sched != null && !d.isAfter(last); d = d.plusDays(1)) {
            for (int i = 0; i < sched.length(); i++) {
                Prog p = prog(ch, sched, d, i);
                if (p.start.toInstant().isBefore(to) && p.stop.toInstant().isAfter(from)) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    /** Slot i on day d: it lasts until the next slot, the last one until the first slot of the next day. */
    private static Prog prog(JSONObject ch, JSONArray sched, LocalDate d, int i) throws JSONException {
        boolean last = i + 1 == sched.length();
        LocalTime start = LocalTime.parse(sched.getJSONObject(i).getString("start"));
        LocalTime stop = LocalTime.parse(sched.getJSONObject(last ? 0 : i + 1).getString("start"));
        ZoneId z = ZoneId.systemDefault();
        return new Prog(ch, sched.getJSONObject(i), d, d.atTime(start).atZone(z), d.plusDays(last ? 1 : 0).atTime(stop).atZone(z));
    }

    /** The slot's description; a series slot also names its episode on the days that aired one. */
    private String desc(Prog p) throws JSONException {
        JSONObject se = series(p.slot.optInt("series", -1));
        int[] ep = se == null ? null : episode(se, p.day);
        return p.slot.optString("desc", "") + (ep == null ? "" : " Season " + ep[0] + ", episode " + ep[1] + ".");
    }

    /**
     * A series of N episodes aired one a day in its slot on the N days before today, oldest (S1E1)
     * first: {season, episode} aired on the day, or null for none.
     */
    private static int[] episode(JSONObject se, LocalDate day) throws JSONException {
        long k = total(se) + 1 - ChronoUnit.DAYS.between(day, LocalDate.now(ZoneId.systemDefault()));
        int[] seasons = ints(se.getJSONArray("seasons"));
        for (int s = 0; k >= 1 && s < seasons.length; k -= seasons[s++]) {
            if (k <= seasons[s]) {
                return new int[] {s + 1, (int) k};
            }
        }
        return null;
    }

    private static int total(JSONObject se) throws JSONException {
        return Arrays.stream(ints(se.getJSONArray("seasons"))).sum();
    }


    /** The channel with this id_content, or null. */
    private JSONObject channel(String idContent) throws JSONException {
        for (JSONObject c : objects(data.getJSONArray("channels"))) {
            if (c.getString("id_content").equals(idContent)) {
                return c;
            }
        }
        return null;
    }

    /** The channel if it has an archive and is among the wanted ones (null = all). */
    private JSONObject archiveChannel(String idContent, Set<String> wanted) throws JSONException {
        JSONObject c = channel(idContent);
        return c != null && c.optBoolean("archive") && (wanted == null || wanted.contains(idContent)) ? c : null;
    }

    private JSONArray schedule(JSONObject ch) throws JSONException {
        return data.getJSONObject("schedules").optJSONArray(ch.optString("schedule", ""));
    }

    private JSONObject series(int id) throws JSONException {
        for (JSONObject se : objects(data.getJSONArray("series"))) {
            if (se.getInt("id") == id) {
                return se;
            }
        }
        return null;
    }

    private List<JSONObject> devices(String user) throws JSONException {
        return objects(data.getJSONObject("devices").optJSONArray(user));
    }

    /** {KEY: the page at offset, at most limit long, total_count}. */
    private static JSONObject page(List<JSONObject> all, JSONObject req, String key, int defaultLimit) throws JSONException {
        int offset = Math.max(0, req.optInt("offset", 0)), limit = Math.max(0, req.optInt("limit", defaultLimit));
        JSONArray a = new JSONArray();
        for (int i = offset; i < all.size() && i < (long) offset + limit; i++) {
            a.put(all.get(i));
        }
        return new JSONObject().put(key, a).put("total_count", all.size());
    }

    private static List<JSONObject> objects(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    private static Set<String> ids(JSONObject req) {
        JSONArray a = req.optJSONArray("channels");
        return a == null ? null : new HashSet<>(strings(a));
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optString(i, ""));
        }
        return out;
    }

    private static int[] ints(JSONArray a) throws JSONException {
        int[] out = new int[a.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = a.getInt(i);
        }
        return out;
    }

    /** A request value as a string (numbers too), or null when absent. */
    private static String str(JSONObject req, String key) {
        Object v = req.opt(key);
        return v == null || v == JSONObject.NULL ? null : v.toString();
    }

    private static Instant time(JSONObject req, String key) {
        try {
            return OffsetDateTime.parse(req.optString(key, ""), FMT).toInstant();
        } catch (DateTimeParseException e) {
            throw new Refusal(400, "bad or missing date in " + key);
        }
    }

    private static String fmt(Instant t) {
        return FMT.format(t.atZone(ZoneId.systemDefault()));
    }
}
