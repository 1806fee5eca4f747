/*
 * Stand-in for the listing server, which is outside this program. It serves the listings of
 * stubs/listings.jsonl (one JSON object a line) to the app's PartialIdQuery, and the photo and
 * request-a-showing addresses that those listings name:
 *   GET /listings?ids=1,2,3     a JSON array of the listings with those partial ids (unknown ids
 *                               are absent)
 *   GET /photos/MLSID/N.png     photo N of a listing, while N < its ImageCount: a plain PNG
 *   GET /showing/MLSID          the request-a-showing page of a listing that names it
 * Run: java stubs/ListingServer.java PORT (from the project folder; the app expects 8765).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ListingServer {

  private static List<String> listings;

  public static void main(String[] args) throws IOException {
    System.setProperty("java.awt.headless", "true");
    listings = Files.readAllLines(Path.of("stubs", "listings.jsonl"), StandardCharsets.UTF_8);
    listings.removeIf(String::isBlank);
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
    server.createContext("/", ListingServer::handle);
    server.start();
    System.out.println("Listing server stand-in on port " + args[0] + ", " + listings.size() + " listings");
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getQuery();
    Matcher photo = Pattern.compile("/photos/(\\d+)/(\\d+)\\.png").matcher(path);
    Matcher showing = Pattern.compile("/showing/(\\d+)").matcher(path);
    if (path.equals("/listings") && query != null && query.startsWith("ids=")) {
      List<String> ids = Arrays.asList(query.substring(4).split(","));
      List<String> found = new ArrayList<>();
      for (String listing : listings) {
        if (ids.contains(field(listing, "PartialId"))) {
          found.add(listing);
        }
      }
      send(exchange, 200, "application/json", ("[" + String.join(",\n", found) + "]").getBytes(StandardCharsets.UTF_8));
    }
    else if (photo.matches() && hasPhoto(photo.group(1), Integer.parseInt(photo.group(2)))) {
      send(exchange, 200, "image/png", photo(Integer.parseInt(photo.group(2))));
    }
    else if (showing.matches() && namesShowing(showing.group(1), path)) {
      String listing = listing("MlsId", showing.group(1));
      String page = "<html><body><h1>Request a showing</h1><p>" + listingText(listing, "Address") + ", "
          + listingText(listing, "City") + "</p><p>Call the listing office to book a time.</p></body></html>";
      send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
    else {
      send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }
  }

  /** The number or text after "name": in a listing's line, or null. */
  private static String field(String listing, String name) {
    Matcher matcher = Pattern.compile("\"" + name + "\":(\\d+)").matcher(listing);
    return matcher.find() ? matcher.group(1) : null;
  }

  private static String listingText(String listing, String name) {
    Matcher matcher = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(listing);
    return matcher.find() ? matcher.group(1) : "";
  }

  private static String listing(String name, String value) {
    for (String listing : listings) {
      if (value.equals(field(listing, name))) {
        return listing;
      }
    }
    return null;
  }

  private static boolean hasPhoto(String mlsId, int index) {
    String listing = listing("MlsId", mlsId);
    String count = listing == null ? null : field(listing, "ImageCount");
    return count != null && index < Integer.parseInt(count);
  }

  private static boolean namesShowing(String mlsId, String path) {
    String listing = listing("MlsId", mlsId);
    return listing != null && listing.contains(path + "\"");
  }

  /** A plain photo stand-in: one solid colour a photo number. */
  private static byte[] photo(int index) throws IOException {
    BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setColor(new Color[] { new Color(0x90A4AE), new Color(0xA1887F), new Color(0x81C784) }[index % 3]);
    graphics.fillRect(0, 0, 160, 120);
    graphics.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
