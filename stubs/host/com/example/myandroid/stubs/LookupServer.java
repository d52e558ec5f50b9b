package com.example.myandroid.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the two servers the app asks and these machines cannot reach, on 127.0.0.1 at a
 * free port:
 * - the external-IP service: a GET answers the caller's address as this server sees it;
 * - the MMAP cell-site lookup: a POST to /glm/mmap is read as CellTracker.writeMmapData writes it,
 *   its cell looked up in a table file (one cell a line: mcc, mnc, lac, cid, latitude, longitude,
 *   range, after a header line) and answered as CellTracker.readMmapData reads it.
 */
public final class LookupServer {
  private final HttpServer server;
  private final Map<String, String[]> cellSites = new HashMap<>();

  public LookupServer(Path cellSiteTable) throws IOException {
    List<String> lines = Files.readAllLines(cellSiteTable);
    for (String line : lines.subList(1, lines.size())) {
      String[] fields = line.split("\\s*,\\s*");
      cellSites.put(fields[0] + ":" + fields[1] + ":" + fields[2] + ":" + fields[3], fields);
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::answerAddress);
    server.createContext("/glm/mmap", this::answerCellSite);
    server.start();
  }

  public String externalIpUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public String mmapUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/glm/mmap";
  }

  public void stop() {
    server.stop(0);
  }

  private void answerAddress(HttpExchange exchange) throws IOException {
    // Bound to loopback, this always answers a loopback address, never the public address the real
    // external-IP service reports.
    String address = exchange.getRemoteAddress().getAddress().getHostAddress();
    exchange.getResponseHeaders().set("Content-Type", "text/plain");
    send(exchange, (address + "\n").getBytes(StandardCharsets.US_ASCII));
  }

  private void answerCellSite(HttpExchange exchange) throws IOException {
    DataInputStream request = new DataInputStream(exchange.getRequestBody());
    request.readShort();  // header key A
    request.readLong();
    request.readUTF();  // language
    request.readUTF();  // device
    request.readUTF();  // version
    request.readUTF();  // platform
    request.readByte();  // header key B
    request.readInt();
    request.readInt();
    request.readInt();  // request type
    request.readUTF();
    int cid = request.readInt();
    int lac = request.readInt();
    int mnc = request.readInt();
    int mcc = request.readInt();
    request.readInt();
    request.readInt();

    String[] site = cellSites.get(mcc + ":" + mnc + ":" + lac + ":" + cid);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream answer = new DataOutputStream(body);
    answer.writeShort(0x15);
    answer.writeByte(0x1B);
    if (site == null) {
      answer.writeInt(1);  // not found
    } else {
      answer.writeInt(0);
      answer.writeInt((int) Math.round(Double.parseDouble(site[4]) * 1E6));
      answer.writeInt((int) Math.round(Double.parseDouble(site[5]) * 1E6));
      answer.writeInt(Integer.parseInt(site[6]));  // range, read back as the record flag
    }
    send(exchange, body.toByteArray());
  }

  private static void send(HttpExchange exchange, byte[] body) throws IOException {
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
