// Stand-in for the staff server, which can't be had here: a small HTTP server on loopback that
// speaks the staff app's protocol for real, with the accounts given at start and all state
// (sessions, attendance rows, chat messages, uploaded files) in memory.
package staffserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StaffServer {
  private static final String COOKIE = "staff_sid";
  /** Attendance photos: served only with a valid session. */
  private static final String ATTENDANCE_FILES = "/delivery/staff-uploads/";
  /** Chat attachments: the app fetches them without the cookie. */
  private static final String CHAT_FILES = "/delivery/chat-files/";

  private record Part(String fileName, String type, byte[] bytes) {}

  private final HttpServer http;
  private final Map<String, String> passwords;
  private final Map<String, String> sessions = new HashMap<>();
  private final Map<String, List<JSONObject>> attendance = new HashMap<>();
  private final Map<String, List<JSONObject>> chats = new HashMap<>();
  private final Map<String, Part> files = new HashMap<>();
  private int nextId = 1;

  /** Serves on 127.0.0.1:port (0 takes a free one); passwords maps each login ID to its password. */
  public StaffServer(int port, Map<String, String> passwords) throws IOException {
    this.passwords = passwords;
    // One dispatcher thread handles every request, so the state needs no locks.
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  /** Arguments: the port, then one loginId:password per account. */
  public static void main(String[] args) throws IOException {
    Map<String, String> accounts = new HashMap<>();
    for (int i = 1; i < args.length; i++) {
      String[] account = args[i].split(":", 2);
      accounts.put(account[0], account[1]);
    }
    StaffServer server = new StaffServer(Integer.parseInt(args[0]), accounts);
    System.out.println("Staff server stand-in on http://127.0.0.1:" + server.port());
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      String route = ex.getRequestMethod() + " " + path;
      if (route.equals("POST /delivery/staff-login")) {
        JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        String loginId = in.optString("staff_login_id");
        String password = passwords.get(loginId);
        if (password == null || !password.equals(in.optString("password"))) {
          send(ex, 401, failure("아이디 또는 비밀번호가 올바르지 않습니다."));
          return;
        }
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, loginId);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/; HttpOnly");
        send(ex, 200, new JSONObject().put("ok", true));
        return;
      }
      if (route.equals("POST /delivery/staff-logout")) {
        sessions.remove(sessionId(ex));
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
        send(ex, 200, new JSONObject().put("ok", true));
        return;
      }
      if (route.startsWith("GET " + CHAT_FILES)) {
        serveFile(ex, path);
        return;
      }
      if (!path.startsWith("/delivery/staff-api/") && !path.startsWith(ATTENDANCE_FILES)) {
        send(ex, 404, failure("Not found"));
        return;
      }
      String driver = sessions.get(sessionId(ex));
      if (driver == null) {
        send(ex, 401, failure("로그인이 필요합니다."));
        return;
      }
      List<JSONObject> rows = attendance.computeIfAbsent(driver, k -> new ArrayList<>());
      List<JSONObject> messages = chats.computeIfAbsent(driver, k -> new ArrayList<>());
      switch (route) {
        case "GET /delivery/staff-api/me":
          send(ex, 200, new JSONObject().put("ok", true)
              .put("driver", new JSONObject().put("login_id", driver)));
          break;
        case "GET /delivery/staff-api/attendance": {
          String query = ex.getRequestURI().getQuery();
          Matcher limit = Pattern.compile("(?:^|&)limit=(\\d+)").matcher(query == null ? "" : query);
          int n = limit.find() ? Integer.parseInt(limit.group(1)) : 50;
          JSONArray out = new JSONArray();
          for (int i = rows.size() - 1; i >= 0 && out.length() < n; i--) {
            out.put(rows.get(i));
          }
          send(ex, 200, new JSONObject().put("ok", true).put("rows", out));
          break;
        }
        case "POST /delivery/staff-api/attendance": {
          Map<String, Part> form = multipart(ex);
          String kind = text(form, "kind");
          if (!kind.equals("clock_in") && !kind.equals("clock_out")) {
            send(ex, 400, failure("알 수 없는 기록 종류입니다: " + kind));
            return;
          }
          int id = nextId++;
          rows.add(new JSONObject().put("id", id).put("kind", kind).put("note", text(form, "note"))
              .put("photo_path", store(ATTENDANCE_FILES, id, form.get("photo")))
              .put("created_at", Instant.now().toString()));
          send(ex, 200, new JSONObject().put("ok", true).put("id", id));
          break;
        }
        case "GET /delivery/staff-api/chat":
          send(ex, 200, new JSONObject().put("ok", true).put("messages", new JSONArray(messages)));
          break;
        case "POST /delivery/staff-api/chat": {
          Map<String, Part> form = multipart(ex);
          String sender = text(form, "sender_type");
          if (sender.isEmpty()) {
            sender = "driver";
          }
          String now = Instant.now().toString();
          if (sender.equals("admin")) {
            for (JSONObject m : messages) {
              if (!m.getString("sender_type").equals("admin") && m.isNull("read_at")) {
                m.put("read_at", now);
              }
            }
          }
          int id = nextId++;
          Part file = form.get("file");
          Object kind = file == null ? JSONObject.NULL
              : file.type().startsWith("image/") ? "image" : "file";
          Object filePath = file == null ? JSONObject.NULL : store(CHAT_FILES, id, file);
          messages.add(new JSONObject().put("id", id).put("sender_type", sender)
              .put("body", text(form, "body")).put("created_at", now).put("read_at", JSONObject.NULL)
              .put("attachment_kind", kind).put("attachment_path", filePath));
          send(ex, 200, new JSONObject().put("ok", true).put("id", id));
          break;
        }
        default:
          serveFile(ex, path);
      }
    } catch (Exception e) {
      send(ex, 500, failure(String.valueOf(e)));
    } finally {
      ex.close();
    }
  }

  private static JSONObject failure(String message) {
    return new JSONObject(Map.of("ok", false, "message", message));
  }

  private static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(code, bytes.length);
    ex.getResponseBody().write(bytes);
  }

  private void serveFile(HttpExchange ex, String path) throws IOException {
    Part file = files.get(path);
    if (file == null) {
      send(ex, 404, failure("Not found"));
      return;
    }
    ex.getResponseHeaders().set("Content-Type", file.type());
    ex.sendResponseHeaders(200, file.bytes().length);
    ex.getResponseBody().write(file.bytes());
  }

  /** Keeps an uploaded file and returns the path that serves it, or "" for none. */
  private String store(String prefix, int id, Part file) {
    if (file == null) {
      return "";
    }
    String path = prefix + id + "-" + file.fileName().replaceAll("[^A-Za-z0-9._-]", "_");
    files.put(path, file);
    return path;
  }

  private static String sessionId(HttpExchange ex) {
    String cookies = ex.getRequestHeaders().getFirst("Cookie");
    Matcher m = Pattern.compile("(?:^|;\\s*)" + COOKIE + "=([^;]*)").matcher(cookies == null ? "" : cookies);
    return m.find() ? m.group(1) : "";
  }

  private static String text(Map<String, Part> form, String name) {
    Part part = form.get(name);
    return part == null ? "" : new String(part.bytes(), UTF_8);
  }

  /** Parses a multipart/form-data body into its parts by name. */
  private static Map<String, Part> multipart(HttpExchange ex) throws IOException {
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    String delimiter = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
    // One char per byte, so that the indices found in the text are those of the bytes.
    String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
    Map<String, Part> parts = new HashMap<>();
    int at = body.indexOf(delimiter);
    while (at >= 0 && !body.startsWith("--", at + delimiter.length())) {
      int next = body.indexOf("\r\n" + delimiter, at + delimiter.length());
      String part = body.substring(at + delimiter.length() + 2, next);
      int split = part.indexOf("\r\n\r\n");
      String headers = new String(part.substring(0, split).getBytes(ISO_8859_1), UTF_8);
      Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers);
      Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
      Matcher partType = Pattern.compile("(?im)^Content-Type:\\s*(\\S+)").matcher(headers);
      if (name.find()) {
        parts.put(name.group(1), new Part(fileName.find() ? fileName.group(1) : null,
            partType.find() ? partType.group(1) : "application/octet-stream",
            part.substring(split + 4).getBytes(ISO_8859_1)));
      }
      at = next + 2;
    }
    return parts;
  }
}
