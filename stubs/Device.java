// Stand-in for the switcher's built-in web server: the device itself is not rebuilt.
// Run from the project root as `java stubs/Device.java [port]` (8080 unless given); it listens on localhost.
//  - GET /<path>: the file at that path below the folder it was started in (the JNLP files and the jar).
//  - POST /cgi-bin/interface: one command line. A front-panel key ("!...", from Panel) gets a 128-byte
//    status frame, uuencoded; any other line (from Term) gets the line echoed, then OK.
//  - anything else: 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Device {

  static final Path ROOT = Path.of("").toAbsolutePath();
  static int lastInputKey = -1; // Panel's button number of the last !1 ... !9, -1 before any
  static String lastCommand = "";

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", Device::handle);
    server.start();
    System.out.println("Stand-in switcher at http://localhost:" + port + "/ serving " + ROOT);
  }

  static synchronized void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    Path file = ROOT.resolve(path.substring(1)).normalize();
    try (exchange) {
      if (method.equals("POST") && path.equals("/cgi-bin/interface")) {
        String command = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).trim();
        byte[] reply = command.startsWith("!") ? uuencode(statusFrame(command))
            : (command + "\nOK\n").getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, 0); // no length: the connection closes after the reply
        exchange.getResponseBody().write(reply);
      } else if (method.equals("GET") && file.startsWith(ROOT) && Files.isRegularFile(file)) {
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(Files.getLastModifiedTime(file).toMillis())));
        if (path.endsWith(".jnlp"))
          exchange.getResponseHeaders().set("Content-Type", "application/x-java-jnlp-file");
        exchange.sendResponseHeaders(200, Files.size(file));
        Files.copy(file, exchange.getResponseBody());
      } else {
        exchange.sendResponseHeaders(404, -1);
      }
    }
  }

  // The frame as Panel.doLEDs and Panel.doDisplay read it: two LED bits a key from byte 2 on,
  // four display rows of 21 characters at offsets 16, 40, 64 and 88.
  static byte[] statusFrame(String command) {
    lastCommand = command;
    if (command.matches("![1-9]"))
      lastInputKey = command.charAt(1) - '1';
    byte[] frame = new byte[128];
    if (lastInputKey >= 0)
      frame[2 + lastInputKey / 4] |= 1 << (2 * (lastInputKey % 4)); // 1: LED on
    putRow(frame, 16, "STAND-IN DEVICE");
    putRow(frame, 40, "KEY " + lastCommand);
    return frame;
  }

  static void putRow(byte[] frame, int offset, String text) {
    byte[] chars = text.getBytes(StandardCharsets.ISO_8859_1);
    System.arraycopy(chars, 0, frame, offset, Math.min(chars.length, 21));
  }

  // Standard uuencoding without begin/end lines: lines of at most 45 bytes, '`' for zero, a "`" line last.
  static byte[] uuencode(byte[] data) {
    StringBuilder out = new StringBuilder();
    for (int start = 0; start < data.length; start += 45) {
      int length = Math.min(45, data.length - start);
      out.append(uuChar(length));
      for (int i = start; i < start + length; i += 3) {
        int b0 = data[i] & 0xff;
        int b1 = i + 1 < start + length ? data[i + 1] & 0xff : 0;
        int b2 = i + 2 < start + length ? data[i + 2] & 0xff : 0;
        out.append(uuChar(b0 >> 2)).append(uuChar(((b0 << 4) | (b1 >> 4)) & 63))
           .append(uuChar(((b1 << 2) | (b2 >> 6)) & 63)).append(uuChar(b2 & 63));
      }
      out.append('\n');
    }
    return out.append("`\n").toString().getBytes(StandardCharsets.ISO_8859_1);
  }

  static char uuChar(int sixBits) {
    return sixBits == 0 ? '`' : (char) (sixBits + 32);
  }
}
