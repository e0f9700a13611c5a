// Local stand-in for the app's server, for local runs and tests (JDK 17 only, no libraries).
// From the project root:  java stubs/Backend.java PORT [--transcriber-off] [--update FILE VERSIONCODE VERSIONNAME]
// HTTPS on 127.0.0.1; data in stubs/data/, runtime state (certificate, trust store, CRM log, queues) in stubs/run/.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.*;

@SuppressWarnings("unchecked")
public class Backend {
  static final Path DIR = Path.of(System.getProperty("stubs.dir", Files.exists(Path.of("stubs/Backend.java")) ? "stubs" : "."));
  static final Path DATA = DIR.resolve("data"), RUN = DIR.resolve("run");
  static final char[] PASS = "changeit".toCharArray();
  static final List<String> KEYWORDS = List.of("price", "quote", "meeting", "demo", "call back", "callback",
      "budget", "interested", "order", "deliver", "follow");
  static boolean transcriber = true;
  static Path updateFile; // from --update FILE VERSIONCODE VERSIONNAME
  static long updateCode;
  static String updateName;

  /** An error reply: HTTP status plus {"error": message}. */
  static class Fail extends RuntimeException {
    final int status;
    Fail(int status, String message) { super(message); this.status = status; }
  }

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    for (int i = 1; i < args.length; i++) {
      if (args[i].equals("--transcriber-off")) transcriber = false;
      else if (args[i].equals("--update") && i + 3 < args.length) {
        updateFile = Path.of(args[++i]);
        updateCode = Long.parseLong(args[++i]);
        updateName = args[++i];
      } else throw new IllegalArgumentException("Unknown argument: " + args[i]);
    }
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
    server.createContext("/", Backend::handle);
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.start();
    System.out.println("backend ready on https://localhost:" + port + " (trust store " + RUN.resolve("truststore.p12") + ")");
  }

  /** Makes run/server.p12 with keytool on first start, then writes run/truststore.p12 holding its certificate. */
  static SSLContext sslContext() throws Exception {
    Files.createDirectories(RUN);
    Path keyFile = RUN.resolve("server.p12");
    if (!Files.exists(keyFile)) {
      if (new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
          "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
          "-keystore", keyFile.toString(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor() != 0)
        throw new IllegalStateException("keytool failed");
    }
    KeyStore keys = KeyStore.getInstance("PKCS12"), trust = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keyFile)) { keys.load(in, PASS); }
    trust.load(null, PASS);
    trust.setCertificateEntry("localhost", keys.getCertificate("localhost"));
    try (OutputStream out = Files.newOutputStream(RUN.resolve("truststore.p12"))) { trust.store(out, PASS); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASS);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }

  static void handle(HttpExchange ex) throws IOException {
    int status = 200;
    try {
      Object reply;
      try { reply = route(ex); }
      catch (Fail f) { status = f.status; reply = Map.of("error", f.getMessage()); }
      catch (RuntimeException e) { status = 400; reply = Map.of("error", "Bad request: " + e.getMessage()); }
      catch (Exception e) { status = 500; reply = Map.of("error", "Server error: " + e); }
      boolean apk = reply instanceof Path;
      byte[] body = apk ? Files.readAllBytes((Path) reply) : Json.write(reply).getBytes(UTF_8);
      ex.getResponseHeaders().set("Content-Type",
          apk ? "application/vnd.android.package-archive" : "application/json; charset=utf-8");
      ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      ex.getResponseBody().write(body);
    } finally {
      Headers h = ex.getRequestHeaders();
      System.out.printf("%s %s %s %d device=%s app=%s%n", LocalTime.now().withNano(0), ex.getRequestMethod(),
          ex.getRequestURI().getPath(), status, h.getFirst("X-Device"), h.getFirst("X-App-Version"));
      ex.close();
    }
  }

  static Object route(HttpExchange ex) throws IOException {
    String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
    if (route.equals("POST /v1/login")) return login(readJson(ex));
    if (route.equals("GET /v1/ping")) return Map.of("transcriber", transcriber);
    String token = ex.getRequestHeaders().getFirst("X-Agent-Token"), agentId = null;
    for (Map<String, Object> a : data("agents.json")) if (str(a.get("token")).equals(token)) agentId = str(a.get("id"));
    if (agentId == null) throw new Fail(401, "Unknown agent token");
    return switch (route) {
      case "GET /v1/lead" -> {
        Map<String, Object> lead = findLead(queryParam(ex, "phone"));
        yield lead == null ? Map.of("found", false) : obj("found", true, "lead", lead);
      }
      case "POST /v1/process" -> process(multipart(ex), agentId);
      case "POST /v1/push" -> push(readJson(ex), agentId);
      case "GET /v1/pending" -> Map.of("items", loadPending(agentId));
      case "GET /v1/update" -> obj("versionCode", updateCode, "versionName", updateName,
          "url", "/v1/update/apk", "size", Files.size(update()));
      case "GET /v1/update/apk" -> update();
      default -> throw new Fail(404, "Not found");
    };
  }

  static Object login(Map<String, Object> body) throws IOException {
    String phone = last10(str(body.get("phone")));
    for (Map<String, Object> a : data("agents.json")) {
      if (phone.isEmpty() || !last10(str(a.get("phone"))).equals(phone)) continue;
      if (!str(a.get("pin")).equals(str(body.get("pin")))) throw new Fail(401, "Wrong PIN");
      return obj("token", a.get("token"), "agent", obj("id", a.get("id"), "name", a.get("name")));
    }
    throw new Fail(404, "Unknown phone number");
  }

  static Map<String, Object> findLead(String phone) throws IOException {
    String p = last10(phone);
    for (Map<String, Object> lead : data("leads.json"))
      if (!p.isEmpty() && last10(str(lead.get("phone"))).equals(p)) return lead;
    return null;
  }

  static Object process(Map<String, byte[]> parts, String agentId) throws IOException {
    if (!transcriber) throw new Fail(503, "Transcriber is off");
    String text = text(parts, "transcript"), heard = text;
    if (text.isEmpty()) {
      if (!parts.containsKey("audio")) throw new Fail(400, "No audio or transcript");
      heard = transcribe(parts.get("audio"));
      text = heard.isEmpty() ? "[" + parts.get("audio").length + " bytes of audio, no speech recognised]" : heard;
    }
    // pointers, outcome and follow-up come from recognised words only: none when nothing was heard
    String phone = text(parts, "phone"), lower = heard.toLowerCase();
    long startedAt = num(text(parts, "startedAt"), "startedAt");
    Map<String, Object> lead = findLead(phone), reply = obj("transcript", text, "pointers", pointers(heard),
        "suggestedOutcome", outcome(lower), "suggestedFollowupDays", followupDays(lower));
    Map<String, Object> item = obj("phone", phone, "direction", text(parts, "direction"),
        "durationSec", num(text(parts, "durationSec"), "durationSec"), "startedAt", startedAt);
    item.putAll(reply);
    if (lead != null) item.put("leadName", lead.get("name"));
    synchronized (Backend.class) {
      List<Object> queue = loadPending(agentId);
      queue.removeIf(o -> sameCall(o, phone, startedAt)); // a re-processed call replaces its old entry
      queue.add(item);
      savePending(agentId, queue);
    }
    return reply;
  }

  /** Stand-in transcriber: an upload that is UTF-8 text counts as recognised speech; anything else gives "". */
  static String transcribe(byte[] audio) {
    try {
      String s = UTF_8.newDecoder().decode(ByteBuffer.wrap(audio)).toString();
      if (s.indexOf('\0') < 0 && !s.isBlank()) return s.trim();
    } catch (IOException notText) { }
    return "";
  }

  static List<String> pointers(String transcript) {
    List<String> sentences = new ArrayList<>(), hits = new ArrayList<>();
    for (String s : transcript.split("[.!?\n]")) if (!s.isBlank()) sentences.add(s.trim());
    for (String s : sentences)
      if (hits.size() < 5 && KEYWORDS.stream().anyMatch(s.toLowerCase()::contains)) hits.add(s);
    return hits.isEmpty() ? new ArrayList<>(sentences.subList(0, Math.min(2, sentences.size()))) : hits;
  }

  static String outcome(String t) {
    if (t.contains("meeting")) return "meeting_booked";
    if (t.contains("quote")) return "quote_sent";
    if (t.contains("call back") || t.contains("callback")) return "callback";
    if (t.contains("not interested") || t.contains("not now")) return "not_now";
    return t.contains("interested") ? "interested" : null; // null: key left out of the reply
  }

  static int followupDays(String t) {
    if (t.contains("tomorrow")) return 1;
    if (t.contains("next week")) return 7;
    Matcher m = Pattern.compile("\\bin (\\d{1,4}) days?\\b").matcher(t);
    return m.find() ? Integer.parseInt(m.group(1)) : 0;
  }

  static Object push(Map<String, Object> body, String agentId) throws IOException {
    if (!(body.get("pointers") instanceof List<?> p) || p.stream().allMatch(x -> str(x).isBlank()))
      throw new Fail(400, "Note is empty");
    String phone = str(body.get("phone"));
    long startedAt = num(body.get("startedAt"), "startedAt");
    Map<String, Object> line = new LinkedHashMap<>(body);
    line.put("agentId", agentId);
    line.put("receivedAt", Instant.now().toString());
    synchronized (Backend.class) {
      Files.writeString(RUN.resolve("crm.log"), Json.write(line) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      List<Object> queue = loadPending(agentId);
      if (queue.removeIf(o -> sameCall(o, phone, startedAt))) savePending(agentId, queue);
    }
    return Map.of("ok", true);
  }

  static boolean sameCall(Object item, String phone, long startedAt) {
    Map<String, Object> m = (Map<String, Object>) item;
    return last10(str(m.get("phone"))).equals(last10(phone)) && num(m.get("startedAt"), "startedAt") == startedAt;
  }

  static synchronized List<Object> loadPending(String agentId) throws IOException {
    Path f = RUN.resolve("pending-" + agentId + ".json");
    return Files.exists(f) ? (List<Object>) Json.parse(Files.readString(f)) : new ArrayList<>();
  }

  static synchronized void savePending(String agentId, List<Object> queue) throws IOException {
    Files.writeString(RUN.resolve("pending-" + agentId + ".json"), Json.write(queue));
  }

  static Path update() {
    if (updateFile == null || !Files.isRegularFile(updateFile)) throw new Fail(404, "No update");
    return updateFile;
  }

  static List<Map<String, Object>> data(String file) throws IOException {
    return (List<Map<String, Object>>) Json.parse(Files.readString(DATA.resolve(file)));
  }

  static Map<String, Object> readJson(HttpExchange ex) throws IOException {
    return (Map<String, Object>) Json.parse(new String(ex.getRequestBody().readAllBytes(), UTF_8));
  }

  /** Parses a multipart/form-data body into part name -> bytes (read as ISO-8859-1: one char per byte). */
  static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
    Matcher m = Pattern.compile("^multipart/form-data;.*boundary=\"?([^\";]+)")
        .matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
    if (!m.find()) throw new Fail(400, "Expected multipart/form-data");
    // a leading CRLF makes the first delimiter look like the others
    String body = "\r\n" + new String(ex.getRequestBody().readAllBytes(), ISO_8859_1), delim = "\r\n--" + m.group(1);
    Map<String, byte[]> parts = new HashMap<>();
    for (int at = body.indexOf(delim); at >= 0; ) {
      int start = at + delim.length(), next = body.indexOf(delim, start), split = body.indexOf("\r\n\r\n", start);
      if (next < 0 || split < 0 || split > next) break; // the closing "--" delimiter
      Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(body.substring(start, split));
      if (n.find()) parts.put(n.group(1), body.substring(split + 4, next).getBytes(ISO_8859_1));
      at = next;
    }
    return parts;
  }

  static String text(Map<String, byte[]> parts, String name) {
    return parts.containsKey(name) ? new String(parts.get(name), UTF_8).trim() : "";
  }

  static String queryParam(HttpExchange ex, String name) {
    String q = ex.getRequestURI().getRawQuery();
    for (String kv : q == null ? new String[0] : q.split("&"))
      if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1), UTF_8);
    return "";
  }

  static long num(Object v, String field) {
    if (v instanceof Number n) return n.longValue();
    try { return Long.parseLong(str(v)); } catch (NumberFormatException e) { throw new Fail(400, "Bad " + field); }
  }

  static String last10(String phone) {
    String d = phone.replaceAll("\\D", "");
    return d.substring(Math.max(0, d.length() - 10));
  }

  static String str(Object o) { return o == null ? "" : o.toString(); }

  /** Ordered JSON object from key/value pairs, leaving out null values (the app would read null as "null"). */
  static Map<String, Object> obj(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  /** Tiny JSON reader/writer: object = Map, array = List, Long/Double, Boolean, null; skips // comment lines. */
  static final class Json {
    final String s;
    int i;
    Json(String s) { this.s = s; }

    static Object parse(String s) {
      Json j = new Json(s);
      Object v = j.value();
      j.ws();
      if (j.i < s.length()) throw j.err();
      return v;
    }

    IllegalArgumentException err() { return new IllegalArgumentException("bad JSON at offset " + i); }

    void ws() { // whitespace and // comments
      while (i < s.length())
        if (Character.isWhitespace(s.charAt(i))) i++;
        else if (s.startsWith("//", i)) i = s.indexOf('\n', i) < 0 ? s.length() : s.indexOf('\n', i);
        else break;
    }

    boolean eat(char c) {
      ws();
      if (i < s.length() && s.charAt(i) == c) { i++; return true; }
      return false;
    }

    void expect(char c) { if (!eat(c)) throw err(); }

    Object value() {
      if (eat('{')) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (!eat('}')) {
          do { String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
          expect('}');
        }
        return m;
      }
      if (eat('[')) {
        List<Object> l = new ArrayList<>();
        if (!eat(']')) {
          do l.add(value()); while (eat(','));
          expect(']');
        }
        return l;
      }
      if (s.startsWith("\"", i)) return string();
      for (String w : new String[] {"true", "false", "null"})
        if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
      int start = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      String n = s.substring(start, i);
      if (n.isEmpty()) throw err();
      return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
    }

    String string() {
      expect('"');
      StringBuilder b = new StringBuilder();
      for (char c; (c = s.charAt(i++)) != '"'; ) { // running off the end throws, giving a 400
        if (c != '\\') { b.append(c); continue; }
        if ((c = s.charAt(i++)) == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
        else b.append("bfnrt".indexOf(c) < 0 ? c : "\b\f\n\r\t".charAt("bfnrt".indexOf(c))); // else \" \\ \/
      }
      return b.toString();
    }

    static String write(Object v) {
      if (v instanceof Map<?, ?> m) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        m.forEach((k, x) -> j.add(write(k.toString()) + ":" + write(x)));
        return j.toString();
      }
      if (v instanceof List<?> l) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        l.forEach(x -> j.add(write(x)));
        return j.toString();
      }
      if (!(v instanceof String str)) return String.valueOf(v); // Long, Integer, Double, Boolean, null
      StringBuilder b = new StringBuilder("\"");
      for (char c : str.toCharArray())
        if (c == '"' || c == '\\') b.append('\\').append(c);
        else if (c == '\n') b.append("\\n");
        else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
        else b.append(c);
      return b.append('"').toString();
    }
  }
}
