// Stand-in for the app's backend (the hosts api.trailservice.example, api.service.example and
// backend.example), served on loopback for runs and tries here. It serves only the endpoints that
// the app calls, with the shapes of the app's Retrofit interfaces and Moshi adapters. Accounts,
// lists, routes and tracks are kept in memory per user. Sign-in, routing, elevation, search and the
// store are plain stand-ins computed from each request: no identity service, no routing engine, no
// elevation model, no place index, and the store's verify always answers that nothing is paid.
//
// Start: java stubs/backend/BackendStandIn.java [port]   (default 8787, on 127.0.0.1)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers every request under one lock on the class. It dispatches on method and path, with list,
 * route and track ids folded to {id}. Each stored change takes the next value of one global
 * version, and the sync endpoints page by that version. The signing key is drawn fresh at each
 * start and all data lives in the static maps, so a restart drops every account and makes earlier
 * tokens fail with 401 "Invalid token".
 */
public class BackendStandIn {
  static final int PAGE_SIZE = 50;
  static final byte[] KEY = new byte[32];
  static final Map<Long, Map<String, Object>> users = new LinkedHashMap<>();
  static final Map<String, Record> lists = new LinkedHashMap<>();
  static final Map<String, Record> routes = new LinkedHashMap<>();
  static final Map<String, Record> tracks = new LinkedHashMap<>();
  static final Map<String, Record> listRoutes = new LinkedHashMap<>(); // key listId/routeId
  static final Map<Long, Set<String>> following = new HashMap<>();
  static long nextUserId = 1;
  static long version = 0;

  /** A stored object with its owner and the sync version of its last change. */
  static class Record {
    long owner;
    long version;
    Map<String, Object> json;
  }

  static class Reply extends RuntimeException {
    final int status;
    final Object body;
    Reply(int status, Object body) {
      super(null, null, false, false);
      this.status = status;
      this.body = body;
    }
  }

  public static void main(String[] args) throws IOException {
    new SecureRandom().nextBytes(KEY);
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", BackendStandIn::handle);
    server.start();
    System.out.println("Backend stand-in on http://127.0.0.1:" + port);
  }

  static void handle(HttpExchange ex) throws IOException {
    int status = 200;
    Object body;
    try {
      synchronized (BackendStandIn.class) {
        body = route(ex);
      }
    } catch (Reply r) {
      status = r.status;
      body = r.body;
    } catch (RuntimeException e) {
      status = 400;
      body = error(400, String.valueOf(e.getMessage()));
    }
    System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    byte[] out;
    if (body instanceof String) {
      out = ((String) body).getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    } else {
      out = Json.write(body).getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json");
    }
    ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
  }

  static Map<String, Object> error(int code, String message) {
    return map("code", code, "error", message, "errors", map("request", map("msg", message)));
  }

  // ------------------------------------------------------------------ routing table

  static Object route(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getPath();
    Map<String, String> query = query(ex.getRequestURI().getRawQuery());
    byte[] raw = ex.getRequestBody().readAllBytes();
    String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
    Map<String, Object> body = raw.length > 0 && !contentType.startsWith("multipart")
        ? asMap(Json.parse(new String(raw, StandardCharsets.UTF_8))) : new LinkedHashMap<>();
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    String[] p = path.replaceAll("/+$", "").split("/");
    String key = method + " " + path.replaceAll("/v2/(lists|routes|tracks)/[^/]+", "/v2/$1/{id}");

    switch (key) {
      case "POST /v2/users": return createUser(body);
      case "POST /v2/authenticate": return authenticate(body);
      case "POST /v2/reset_password": return resetPassword(body);
      case "POST /v2/link": return link(user(auth), body);
      case "GET /v2/me": return me(user(auth));
      case "PATCH /v2/me": return updateMe(user(auth), body);
      case "GET /v2/lists": return sync(lists, visibleLists(user(auth)), query);
      case "POST /v2/lists": return saveList(user(auth), null, body);
      case "GET /v2/lists/{id}": get(lists, p[3]); return seenBy(auth == null ? null : user(auth), lists.get(p[3])).json;
      case "PATCH /v2/lists/{id}": return saveList(user(auth), p[3], body);
      case "GET /v2/lists/{id}/routes": return syncListRoutes(user(auth), p[3], query);
      case "PUT /v2/lists/{id}/following": return follow(user(auth), p[3], true);
      case "DELETE /v2/lists/{id}/following": return follow(user(auth), p[3], false);
      case "GET /v2/routes": return sync(routes, owned(routes, user(auth)), query);
      case "POST /v2/routes": return save(routes, user(auth), null, body);
      case "GET /v2/routes/{id}": return get(routes, p[3]);
      case "PATCH /v2/routes/{id}": return save(routes, user(auth), p[3], body);
      case "GET /v2/tracks": return sync(tracks, owned(tracks, user(auth)), query);
      case "POST /v2/tracks": return uploadTrack(user(auth), contentType, raw);
      case "GET /v2/tracks/{id}": return get(tracks, p[3]);
      case "PATCH /v2/tracks/{id}": return save(tracks, user(auth), p[3], body);
      case "POST /v2/routing/snap": return map("polyline", Polyline.encode(straightPath(snapPoints(body))));
      case "POST /v2/routing/attributes": return map("title", title(points(body)));
      case "POST /v2/routing/guidance": return trip(points(body), String.valueOf(body.get("activity")));
      case "POST /v2/elevations": return elevations(points(body));
      case "GET /v2/search/autocomplete": return autocomplete(query);
      case "GET /v2/search/details": return details(query.get("id"));
      case "GET /v2/store/product-listings": return products(query.getOrDefault("lang", "en"));
      case "POST /v2/store/verify": return map("elite", unpaid());
      case "GET /v2/release-notes": return releaseNotes(query);
      default: throw new Reply(404, error(404, "No such endpoint: " + method + " " + path));
    }
  }

  // ------------------------------------------------------------------ accounts

  static Object createUser(Map<String, Object> body) {
    if (Boolean.TRUE.equals(body.get("anonymous"))) {
      String email = "anonymous-" + UUID.randomUUID() + "@anonymous.routeapp.example";
      String password = UUID.randomUUID().toString();
      newUser(email, password, null, null, true);
      return map("email", email, "password", password);
    }
    String email = require(body, "email");
    if (findUser(email) != null) throw new Reply(409, error(409, "An account with this email exists"));
    newUser(email, require(body, "password"), (String) body.get("firstName"),
        (String) body.get("lastName"), false);
    // A new account with an email is answered with status 201 and an empty object. That answer
    // goes out through the Reply path, not a return.
    throw new Reply(201, map());
  }

  static Map<String, Object> newUser(String email, String password, String first, String last,
      boolean anonymous) {
    long id = nextUserId++;
    Map<String, Object> u = map("id", id, "email", email, "password", password, "firstName", first,
        "lastName", last, "anonymous", anonymous);
    users.put(id, u);
    return u;
  }

  static Map<String, Object> findUser(String email) {
    for (Map<String, Object> u : users.values()) if (email.equalsIgnoreCase((String) u.get("email"))) return u;
    return null;
  }

  static Object authenticate(Map<String, Object> body) {
    Map<String, Object> u = findUser(require(body, "email"));
    if (u == null || !u.get("password").equals(body.get("password")))
      throw new Reply(401, error(401, "Wrong email or password"));
    String token = token((Long) u.get("id"));
    return map("token", token, "firebase", token);
  }

  static Object resetPassword(Map<String, Object> body) {
    if (findUser(require(body, "email")) == null) throw new Reply(404, error(404, "No account with this email"));
    return map(); // a real backend would send a reset mail here
  }

  static Object link(Map<String, Object> u, Map<String, Object> body) {
    String email = require(body, "email");
    if (!Boolean.TRUE.equals(u.get("anonymous"))) throw new Reply(410, error(410, "The account is linked already"));
    if (findUser(email) != null) throw new Reply(409, error(409, "An account with this email exists"));
    u.put("email", email);
    u.put("password", require(body, "password"));
    u.put("anonymous", false);
    return map();
  }

  static Object me(Map<String, Object> u) {
    return map("id", u.get("id"), "firstName", u.get("firstName"), "lastName", u.get("lastName"),
        "email", u.get("email"), "username", u.get("email"), "elite", unpaid());
  }

  static Object updateMe(Map<String, Object> u, Map<String, Object> body) {
    for (String k : List.of("email", "password", "firstName", "lastName"))
      if (body.get(k) != null) u.put(k, body.get(k));
    u.put("anonymous", false);
    return map();
  }

  /** The elite status of an account that has paid for nothing. */
  static Map<String, Object> unpaid() {
    return map("productId", null, "productTitle", null, "eligibleForTrial", true, "inTrialPeriod", false,
        "joinedAt", null, "expiresAt", null, "autoRenews", false, "renewalProductId", null, "legacy", false,
        "routeIds", List.of(), "trackIds", List.of(), "unactivatedPasses", List.of());
  }

  static String token(long userId) {
    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
    long now = Instant.now().getEpochSecond();
    String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
    String claims = b64.encodeToString(Json.write(map("id", String.valueOf(userId), "iat", now, "exp", now + 30 * 86400))
        .getBytes(StandardCharsets.UTF_8));
    return head + "." + claims + "." + b64.encodeToString(sign(head + "." + claims));
  }

  static byte[] sign(String data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
      return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The user that the request's "JWT <token>" header names, after checking its signature. */
  static Map<String, Object> user(String auth) {
    if (auth == null || !auth.startsWith("JWT ")) throw new Reply(401, error(401, "Not signed in"));
    String[] parts = auth.substring(4).split("\\.");
    if (parts.length != 3 || !Arrays.equals(Base64.getUrlDecoder().decode(parts[2]), sign(parts[0] + "." + parts[1])))
      throw new Reply(401, error(401, "Invalid token"));
    Map<String, Object> claims = asMap(Json.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)));
    Map<String, Object> u = users.get(Long.parseLong(String.valueOf(claims.get("id"))));
    if (u == null) throw new Reply(410, error(410, "The account no longer exists"));
    return u;
  }

  // ------------------------------------------------------------------ lists, routes, tracks

  static long owner(Map<String, Object> u) {
    return ((Number) u.get("id")).longValue();
  }

  static Record store(Map<String, Record> table, String key, long owner, Map<String, Object> json) {
    Record r = table.computeIfAbsent(key, k -> new Record());
    String now = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS).toString();
    if (r.json == null) {
      r.owner = owner;
      json.putIfAbsent("createdAt", now);
    }
    // When the backend first took it: the app's adapters read it as "the backend has this one",
    // so the app's later changes to it go up as updates.
    json.put("acceptedAt", r.json == null ? now : r.json.get("acceptedAt"));
    r.version = ++version;
    json.put("updatedAt", now);
    json.put("syncToken", String.valueOf(r.version));
    r.json = json;
    return r;
  }

  static Object save(Map<String, Record> table, Map<String, Object> u, String id, Map<String, Object> json) {
    if (id == null) id = json.get("id") != null ? String.valueOf(json.get("id")) : UUID.randomUUID().toString();
    Record old = table.get(id);
    if (old != null && old.owner != owner(u)) throw new Reply(403, error(403, "Not yours"));
    json.put("id", id);
    json.put("userId", owner(u));
    return store(table, id, owner(u), json).json;
  }

  static Object saveList(Map<String, Object> u, String id, Map<String, Object> json) {
    Object listRouteItems = json.get("routes");
    Map<String, Object> saved = asMap(save(lists, u, id, json));
    if (listRouteItems instanceof List) {
      for (Object o : (List<?>) listRouteItems) {
        Map<String, Object> lr = asMap(o);
        lr.put("listId", saved.get("id"));
        store(listRoutes, saved.get("id") + "/" + lr.get("routeId"), owner(u), lr);
      }
    }
    return saved;
  }

  static Object get(Map<String, Record> table, String id) {
    Record r = table.get(id);
    if (r == null) throw new Reply(404, error(404, "Not found"));
    return r.json;
  }

  static List<Record> owned(Map<String, Record> table, Map<String, Object> u) {
    List<Record> out = new ArrayList<>();
    for (Record r : table.values()) if (r.owner == owner(u)) out.add(r);
    return out;
  }

  static List<Record> visibleLists(Map<String, Object> u) {
    Set<String> followed = following.getOrDefault(owner(u), Set.of());
    List<Record> out = new ArrayList<>();
    for (Map.Entry<String, Record> e : lists.entrySet())
      if (e.getValue().owner == owner(u) || followed.contains(e.getKey())) out.add(seenBy(u, e.getValue()));
    return out;
  }

  /** A list as the caller (null: not signed in) sees it: its owner with role owner, anyone else as a follower, viewer. */
  static Record seenBy(Map<String, Object> u, Record list) {
    Record seen = copy(list);
    seen.json.put("role", u != null && list.owner == owner(u) ? "owner" : "viewer");
    return seen;
  }

  static Object syncListRoutes(Map<String, Object> u, String listId, Map<String, String> query) {
    if (!lists.containsKey(listId)) throw new Reply(404, error(404, "No such list"));
    List<Record> out = new ArrayList<>();
    for (Map.Entry<String, Record> e : listRoutes.entrySet())
      if (e.getKey().startsWith(listId + "/")) out.add(withRoute(e.getValue()));
    return sync(listRoutes, out, query);
  }

  /** A list route as it comes down: with the route it points to as stored, which a follower can't sync itself. */
  static Record withRoute(Record listRoute) {
    Record out = copy(listRoute);
    Record route = routes.get(String.valueOf(listRoute.json.get("routeId")));
    if (route != null) out.json.put("route", route.json);
    return out;
  }

  /** A record with its own copy of the JSON, to add to as one caller sees it. */
  static Record copy(Record r) {
    Record out = new Record();
    out.owner = r.owner;
    out.version = r.version;
    out.json = new LinkedHashMap<>(r.json);
    return out;
  }

  static Object follow(Map<String, Object> u, String listId, boolean on) {
    Record list = lists.get(listId);
    if (list == null) throw new Reply(404, error(404, "No such list"));
    Set<String> set = following.computeIfAbsent(owner(u), k -> new HashSet<>());
    if (on) set.add(listId); else set.remove(listId);
    list.version = ++version; // the list comes down again at the next sync
    return map();
  }

  /**
   * The records changed since sync_token, oldest change first, a page at a time: nextPageToken is
   * the offset of the next page (null on the last), nextSyncToken the version the page brings the
   * caller up to.
   */
  static Object sync(Map<String, Record> table, List<Record> visible, Map<String, String> query) {
    // With PAGE_SIZE 50 and 120 changes after sync_token 7, the pages at page_token 0 and 50 each
    // give 50 records and nextSyncToken "7", so the caller's place holds until the last page. The
    // page at 100 gives the last 20 records, the highest version among them and a null
    // nextPageToken.
    long since = parseLong(query.get("sync_token"));
    int offset = (int) parseLong(query.get("page_token"));
    List<Record> changed = new ArrayList<>();
    for (Record r : visible) if (r.version > since) changed.add(r);
    changed.sort(Comparator.comparingLong(r -> r.version));
    List<Object> page = new ArrayList<>();
    long upTo = since;
    for (int i = offset; i < Math.min(changed.size(), offset + PAGE_SIZE); i++) {
      page.add(changed.get(i).json);
      upTo = Math.max(upTo, changed.get(i).version);
    }
    boolean more = offset + PAGE_SIZE < changed.size();
    return map("results", page, "nextSyncToken", String.valueOf(more ? since : Math.max(upTo, since)),
        "nextPageToken", more ? String.valueOf(offset + PAGE_SIZE) : null);
  }

  static long parseLong(String s) {
    return s == null || s.isEmpty() ? 0 : Long.parseLong(s);
  }

  /** POST /v2/tracks: multipart with "metadata" (the track's JSON) and "raw" (its recorded points). */
  static Object uploadTrack(Map<String, Object> u, String contentType, byte[] raw) {
    Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
    if (!b.find()) throw new Reply(400, error(400, "Expected a multipart body"));
    Map<String, byte[]> parts = multipart(raw, b.group(1));
    if (!parts.containsKey("metadata")) throw new Reply(400, error(400, "The metadata part is missing"));
    Map<String, Object> track = asMap(Json.parse(new String(parts.get("metadata"), StandardCharsets.UTF_8)));
    track.put("originalFileUrl", null);
    track.put("rawSize", parts.containsKey("raw") ? parts.get("raw").length : 0);
    return save(tracks, u, null, track);
  }

  static Map<String, byte[]> multipart(byte[] body, String boundary) {
    Map<String, byte[]> parts = new HashMap<>();
    String text = new String(body, StandardCharsets.ISO_8859_1);
    for (String part : text.split("--" + Pattern.quote(boundary))) {
      int split = part.indexOf("\r\n\r\n");
      if (split < 0) continue;
      Matcher n = Pattern.compile("name=\"([^\"]+)\"").matcher(part.substring(0, split));
      if (!n.find()) continue;
      String content = part.substring(split + 4);
      if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
      parts.put(n.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
    }
    return parts;
  }

  // ------------------------------------------------------------------ routing and elevation

  static List<double[]> points(Map<String, Object> body) {
    List<double[]> pts = Polyline.decode(require(body, "polyline"));
    if (pts.size() < 2) throw new Reply(400, error(400, "At least two points are needed"));
    return pts;
  }

  /** A line to snap: one point (a route's first tap) snaps to itself. */
  static List<double[]> snapPoints(Map<String, Object> body) {
    List<double[]> pts = Polyline.decode(require(body, "polyline"));
    return pts.size() == 1 ? pts : points(body);
  }

  /** The given points joined by straight lines, with a point at least every 100 m. */
  static List<double[]> straightPath(List<double[]> pts) {
    List<double[]> out = new ArrayList<>();
    out.add(pts.get(0));
    for (int i = 1; i < pts.size(); i++) {
      double[] a = pts.get(i - 1), c = pts.get(i);
      // A 250 m segment gives ceil(2.5) = 3 steps, which is two evenly spaced points and then the
      // given point. A segment of 100 m or less, including one of zero length, adds only its end.
      int steps = Math.max(1, (int) Math.ceil(distance(a, c) / 100));
      for (int s = 1; s < steps; s++)
        out.add(new double[] {a[0] + (c[0] - a[0]) * s / steps, a[1] + (c[1] - a[1]) * s / steps});
      out.add(c); // the given point itself, which trip() looks for
    }
    return out;
  }

  /** Metres between two [lon, lat] points (haversine). */
  static double distance(double[] a, double[] b) {
    double dLat = Math.toRadians(b[1] - a[1]), dLon = Math.toRadians(b[0] - a[0]);
    double h = Math.pow(Math.sin(dLat / 2), 2)
        + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLon / 2), 2);
    return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
  }

  static double bearing(double[] a, double[] b) {
    double la = Math.toRadians(a[1]), lb = Math.toRadians(b[1]), dLon = Math.toRadians(b[0] - a[0]);
    double y = Math.sin(dLon) * Math.cos(lb);
    double x = Math.cos(la) * Math.sin(lb) - Math.sin(la) * Math.cos(lb) * Math.cos(dLon);
    return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
  }

  static String place(double[] p) {
    return String.format(Locale.US, "%.3f°%s %.3f°%s", Math.abs(p[1]), p[1] >= 0 ? "N" : "S",
        Math.abs(p[0]), p[0] >= 0 ? "E" : "W");
  }

  static String title(List<double[]> pts) {
    double length = 0;
    for (int i = 1; i < pts.size(); i++) length += distance(pts.get(i - 1), pts.get(i));
    return String.format(Locale.US, "%s to %s (%.1f km)", place(pts.get(0)), place(pts.get(pts.size() - 1)),
        length / 1000);
  }

  /** A made-up but steady terrain: the same point always gets the same height. */
  static double elevation(double[] p) {
    return 200 + 120 * Math.sin(Math.toRadians(p[1] * 900)) + 80 * Math.cos(Math.toRadians(p[0] * 700));
  }

  /** [distance along the line, elevation] for each given point. */
  static Object elevations(List<double[]> pts) {
    List<Object> out = new ArrayList<>();
    double along = 0;
    for (int i = 0; i < pts.size(); i++) {
      if (i > 0) along += distance(pts.get(i - 1), pts.get(i));
      out.add(List.of(along, elevation(pts.get(i))));
    }
    return map("elevations", out);
  }

  /** A trip along the straight path: depart, a turn at each given point where the heading changes, arrive. */
  static Object trip(List<double[]> pts, String activity) {
    List<double[]> path = straightPath(pts);
    double speed = activity.contains("cycl") || activity.contains("bik") ? 5.0 : 1.4; // m/s
    List<Object> coordinates = new ArrayList<>();
    for (double[] p : path) coordinates.add(List.of(p[0], p[1]));
    List<Integer> corners = new ArrayList<>();
    corners.add(0);
    int at = 0;
    for (int i = 1; i < pts.size() - 1; i++) {
      while (at < path.size() && (path.get(at)[0] != pts.get(i)[0] || path.get(at)[1] != pts.get(i)[1])) at++;
      corners.add(at);
    }
    corners.add(path.size() - 1);
    List<Object> maneuvers = new ArrayList<>();
    double time = 0;
    for (int c = 0; c < corners.size(); c++) {
      int index = corners.get(c);
      int end = c + 1 < corners.size() ? corners.get(c + 1) : index;
      double in = index > 0 ? bearing(path.get(index - 1), path.get(index)) : 0;
      double out = end > index ? bearing(path.get(index), path.get(index + 1)) : in;
      // Wraps the heading change into the range -180 to 180. Coming in at 350° and leaving at 10°
      // gives (10 - 350 + 540) % 360 - 180 = 20, which is not under 20 and so reads as "right".
      double turn = ((out - in + 540) % 360) - 180;
      String type = c == 0 ? "depart" : c == corners.size() - 1 ? "arrive" : "turn";
      String modifier = Math.abs(turn) < 20 ? "straight" : turn < -150 || turn > 150 ? "uturn" : turn < 0 ? "left" : "right";
      if (type.equals("turn") && modifier.equals("straight")) type = "continue";
      double length = 0;
      for (int i = index; i < end; i++) length += distance(path.get(i), path.get(i + 1));
      String instruction = type.equals("depart") ? "Head out"
          : type.equals("arrive") ? "Arrive at the end"
          : type.equals("continue") ? "Continue straight" : "Turn " + modifier;
      maneuvers.add(map("banner", map("exit", null, "prompt", instruction, "title", instruction,
              "subtitle", String.format(Locale.US, "%.0f m", length)),
          "id", UUID.randomUUID().toString(), "instruction", instruction, "intersections", List.of(),
          "maneuverModifier", modifier, "maneuverType", type, "name", place(path.get(index)),
          "roundabout", null,
          "shape", map("beginShapeIndex", index, "endShapeIndex", end, "beginHeading", in, "endHeading", out,
              "turnAngle", turn, "distanceThreshold", null),
          "sign", null, "timestamp", time, "weight", type.equals("continue") ? 1 : 5));
      time += length / speed;
    }
    return map("activity", activity, "language", "en",
        "legs", List.of(map("coordinates", coordinates, "maneuvers", maneuvers, "shape", Polyline.encode(path))));
  }

  // ------------------------------------------------------------------ search, store, release notes

  static Object autocomplete(Map<String, String> query) {
    String q = query.getOrDefault("q", "").trim();
    double lat = query.get("lat") != null ? Double.parseDouble(query.get("lat")) : 0;
    double lon = query.get("lon") != null ? Double.parseDouble(query.get("lon")) : 0;
    List<Object> results = new ArrayList<>();
    if (!q.isEmpty()) {
      String[] kinds = {"", " Park", " Trailhead"};
      for (int i = 0; i < kinds.length; i++) {
        String name = q + kinds[i];
        // each result lies a little further out from the given position, in its own direction
        double[] at = {lon + 0.01 * (i + 1) * Math.cos(i * 2.1), lat + 0.01 * (i + 1) * Math.sin(i * 2.1)};
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(
            (name + "|" + at[0] + "|" + at[1]).getBytes(StandardCharsets.UTF_8));
        results.add(map("components", List.of(name, place(at)), "id", id,
            "matches", List.of(map("length", q.length(), "offset", 0))));
      }
    }
    return map("results", results, "source", 0);
  }

  static Object details(String id) {
    if (id == null) throw new Reply(400, error(400, "id is missing"));
    String[] f = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8).split("\\|");
    if (f.length != 3) throw new Reply(404, error(404, "No such place"));
    double lon = Double.parseDouble(f[1]), lat = Double.parseDouble(f[2]);
    double[] at = {lon, lat};
    return map("result", map("address", place(at), "categories", List.of(f[0].endsWith("Park") ? "park" : "place"),
        "components", List.of(map("text", f[0], "type", "name")),
        "geometry", map("coordinates", List.of(lon, lat), "location", List.of(lon, lat),
            "region", map("ne", List.of(lon + 0.005, lat + 0.005), "sw", List.of(lon - 0.005, lat - 0.005))),
        "id", id, "name", f[0]), "source", 0);
  }

  /** The plans on sale; the texts follow the asked language where the catalogue has it. */
  static final Map<String, String[]> PLANS = new LinkedHashMap<>();
  static {
    // product id -> title (en, de), price format, months
    PLANS.put("footpath.elite.monthly", new String[] {"Monthly", "Monatlich", "<price> / month", "1"});
    PLANS.put("footpath.elite.yearly", new String[] {"Yearly", "Jährlich", "<price> / year", "12"});
  }
  static final String[][] FEATURES = {
      {"offline", "Offline maps", "Offline-Karten", "Download the map along your routes"},
      {"navigation", "Turn-by-turn", "Navigation", "Spoken directions along your route"},
      {"export", "Export", "Export", "GPX, FIT, TCX, KML and CSV files"}};

  static Object products(String lang) {
    boolean de = lang.startsWith("de");
    List<Object> subscriptions = new ArrayList<>();
    for (Map.Entry<String, String[]> e : PLANS.entrySet()) {
      String[] v = e.getValue();
      subscriptions.add(map("productId", e.getKey(), "title", de ? v[1] : v[0], "priceFormat", v[2],
          "breakdownPriceFormat", "%s / month", "breakdownQuantity", Integer.parseInt(v[3]),
          "highlight", v[3].equals("12"), "savingsPercent", v[3].equals("12") ? 33 : 0,
          "badge", v[3].equals("12") ? (de ? "Beliebt" : "Popular") : null, "note", null,
          "cta", map("title", de ? "Abonnieren" : "Subscribe", "subtitle", null),
          "ctaTrial", map("title", de ? "Testen" : "Start trial", "subtitle", null)));
    }
    List<Object> features = new ArrayList<>();
    for (String[] f : FEATURES)
      features.add(map("id", f[0], "iconUrl", null, "imageUrl", null, "title", de ? f[2] : f[1], "subtitle", f[3]));
    return map("details", map("terms", "Subscriptions renew until cancelled.", "termsTrial", "Free for 7 days, then renews.",
            "planSelection", map("title", de ? "Plan wählen" : "Choose a plan", "subtitle", null),
            "cta", map("title", de ? "Weiter" : "Continue", "subtitle", null), "ctaTrial", null),
        "features", features, "singleRoutePass", null, "subscriptions", subscriptions);
  }

  static final Map<String, String> NOTES = new TreeMap<>(Map.of(
      "1300", "Route lists can be reordered by dragging.",
      "1301", "Tracks show their splits and statistics.",
      "1302", "Export to FIT, TCX, KML and CSV."));

  /** HTML with the notes of each version after previous_version, up to current_version. */
  static Object releaseNotes(Map<String, String> query) {
    String to = query.getOrDefault("current_version", "");
    String from = query.get("previous_version");
    StringBuilder html = new StringBuilder("<html><body><h1>What's new</h1><ul>");
    for (Map.Entry<String, String> e : NOTES.entrySet())
      if ((from == null || e.getKey().compareTo(from) > 0) && e.getKey().compareTo(to) <= 0)
        html.append("<li>").append(e.getValue()).append("</li>");
    return html.append("</ul></body></html>").toString();
  }

  // ------------------------------------------------------------------ helpers

  static String require(Map<String, Object> body, String key) {
    Object v = body.get(key);
    if (v == null || v.toString().isEmpty()) throw new Reply(400, error(400, key + " is missing"));
    return v.toString();
  }

  static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw == null) return q;
    for (String kv : raw.split("&")) {
      int i = kv.indexOf('=');
      if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
          URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
    }
    return q;
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> asMap(Object o) {
    if (!(o instanceof Map)) throw new IllegalArgumentException("Expected a JSON object");
    return (Map<String, Object>) o;
  }

  static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  /** Encoded polylines of precision 5, points as [lon, lat]. */
  static class Polyline {
    static List<double[]> decode(String s) {
      List<double[]> out = new ArrayList<>();
      int i = 0;
      long lat = 0, lon = 0;
      while (i < s.length()) {
        long[] v = new long[2];
        for (int k = 0; k < 2; k++) {
          long result = 0;
          int shift = 0, b;
          do {
            b = s.charAt(i++) - 63;
            result |= (long) (b & 0x1f) << shift;
            shift += 5;
          } while (b >= 0x20);
          // Undoes the zigzag sign encoding, where the low bit marks a negative value: 4 decodes
          // to 2 and 3 to ~1 = -2. Values come latitude first, then longitude, as deltas from the
          // previous point.
          v[k] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
        }
        lat += v[0];
        lon += v[1];
        out.add(new double[] {lon / 1e5, lat / 1e5});
      }
      return out;
    }

    static String encode(List<double[]> pts) {
      StringBuilder sb = new StringBuilder();
      long lastLat = 0, lastLon = 0;
      for (double[] p : pts) {
        long lat = Math.round(p[1] * 1e5), lon = Math.round(p[0] * 1e5);
        put(sb, lat - lastLat);
        put(sb, lon - lastLon);
        lastLat = lat;
        lastLon = lon;
      }
      return sb.toString();
    }

    static void put(StringBuilder sb, long v) {
      v = v < 0 ? ~(v << 1) : v << 1;
      while (v >= 0x20) {
        sb.append((char) ((0x20 | (v & 0x1f)) + 63));
        v >>= 5;
      }
      sb.append((char) (v + 63));
    }
  }

  /** A small JSON reader and writer: objects are LinkedHashMaps, arrays Lists, numbers Doubles or Longs. */
  static class Json {
    final String s;
    int i;

    Json(String s) {
      this.s = s;
    }

    static Object parse(String s) {
      Json j = new Json(s);
      Object v = j.value();
      j.ws();
      if (j.i != s.length()) throw new IllegalArgumentException("Trailing data in JSON");
      return v;
    }

    void ws() {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    Object value() {
      ws();
      char c = s.charAt(i);
      if (c == '{') {
        Map<String, Object> m = new LinkedHashMap<>();
        i++;
        ws();
        if (s.charAt(i) == '}') { i++; return m; }
        while (true) {
          ws();
          String k = string();
          ws();
          expect(':');
          m.put(k, value());
          ws();
          if (s.charAt(i++) == '}') return m;
        }
      }
      if (c == '[') {
        List<Object> l = new ArrayList<>();
        i++;
        ws();
        if (s.charAt(i) == ']') { i++; return l; }
        while (true) {
          l.add(value());
          ws();
          if (s.charAt(i++) == ']') return l;
        }
      }
      if (c == '"') return string();
      if (s.startsWith("true", i)) { i += 4; return true; }
      if (s.startsWith("false", i)) { i += 5; return false; }
      if (s.startsWith("null", i)) { i += 4; return null; }
      int start = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      String n = s.substring(start, i);
      if (n.isEmpty()) throw new IllegalArgumentException("Bad JSON at " + start);
      return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
    }

    void expect(char c) {
      if (s.charAt(i++) != c) throw new IllegalArgumentException("Expected " + c + " at " + (i - 1));
    }

    String string() {
      expect('"');
      StringBuilder sb = new StringBuilder();
      while (true) {
        char c = s.charAt(i++);
        if (c == '"') return sb.toString();
        if (c != '\\') { sb.append(c); continue; }
        char e = s.charAt(i++);
        switch (e) {
          case 'n': sb.append('\n'); break;
          case 't': sb.append('\t'); break;
          case 'r': sb.append('\r'); break;
          case 'b': sb.append('\b'); break;
          case 'f': sb.append('\f'); break;
          case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
          default: sb.append(e);
        }
      }
    }

    static String write(Object o) {
      StringBuilder sb = new StringBuilder();
      write(sb, o);
      return sb.toString();
    }

    static void write(StringBuilder sb, Object o) {
      if (o == null) sb.append("null");
      else if (o instanceof Map) {
        sb.append('{');
        boolean first = true;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
          if (!first) sb.append(',');
          first = false;
          write(sb, String.valueOf(e.getKey()));
          sb.append(':');
          write(sb, e.getValue());
        }
        sb.append('}');
      } else if (o instanceof List) {
        sb.append('[');
        boolean first = true;
        for (Object v : (List<?>) o) {
          if (!first) sb.append(',');
          first = false;
          write(sb, v);
        }
        sb.append(']');
      } else if (o instanceof String) {
        sb.append('"');
        for (char c : ((String) o).toCharArray()) {
          if (c == '"' || c == '\\') sb.append('\\').append(c);
          else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
          else sb.append(c);
        }
        sb.append('"');
      } else if (o instanceof Double && ((Double) o) == Math.rint((Double) o) && !((Double) o).isInfinite()) {
        sb.append(((Double) o).longValue());
      } else sb.append(o);
    }
  }
}
