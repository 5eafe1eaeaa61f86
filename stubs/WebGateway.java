// Stand-in for an operator's web SMS form, not a real gateway: it takes the form (phone, text)
// by GET query or POST body, prints each message that it accepts and answers an HTML page
// whose <p id="sms"> part reports it. /utf8 speaks UTF-8 and sends a Content-Length;
// /cp1251 speaks Windows-1251 and answers chunked. An empty text gets HTTP 400.
// Start: java stubs/WebGateway.java [port, default 8080]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebGateway {

  static final List<String> accepted = new ArrayList<>();

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/utf8", e -> answer(e, Charset.forName("UTF-8"), true));
    server.createContext("/cp1251", e -> answer(e, Charset.forName("windows-1251"), false));
    server.start();
    return server;
  }

  static void answer(HttpExchange e, Charset cs, boolean withLength) throws IOException {
    String data = e.getRequestMethod().equals("POST")
      ? new String(e.getRequestBody().readAllBytes(), cs) : e.getRequestURI().getRawQuery();
    Map<String, String> form = new HashMap<>();
    for (String pair : (data == null) ? new String[0] : data.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), cs));
    }
    String phone = form.getOrDefault("phone", ""), text = form.getOrDefault("text", "");
    boolean ok = !text.isEmpty();
    String page = "<html><body><h1>SMS</h1><p id=\"sms\">"
      + (ok ? "<b>Принято</b> для " + phone + ": " + text : "<b>Ошибка:</b> пустой текст")
      + "</p><p>Спасибо</p></body></html>";
    if (ok) {
      synchronized (accepted) { accepted.add(phone + ": " + text); }
      System.out.println(e.getRequestURI().getPath() + " " + phone + ": " + text);
    }
    byte[] body = page.getBytes(cs);
    e.getResponseHeaders().set("Content-Type", "text/html; charset=" + cs.name());
    e.sendResponseHeaders(ok ? 200 : 400, withLength ? body.length : 0);
    try (OutputStream out = e.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws IOException {
    int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
    start(port);
    System.out.println("Web SMS gateway stand-in on http://localhost:" + port);
  }
}
