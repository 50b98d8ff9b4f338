// Stand-in for the vajehyab dictionary search API (GET /v3/search), for running and testing the bot on this machine.
// It looks the word up, exact match, in stubs/words.tsv (word, dictionary, text), within the dictionaries of "filter",
// and answers how many it found, with the first of them (at most vajehyab.stub.page, default 10).
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VajehyabStub {

    final List<String> words;
    final int page = Integer.getInteger("vajehyab.stub.page", 10);

    public VajehyabStub(int port) throws IOException {
        words = Files.readAllLines(Path.of("stubs", "words.tsv"), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v3/search", this::search);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new VajehyabStub(Integer.getInteger("vajehyab.stub.port", 8082));
    }

    void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        List<String> filter = Arrays.asList(query.getOrDefault("filter", "").split(","));
        JSONArray results = new JSONArray();
        int found = 0;
        for (String line : words) {
            String[] entry = line.split("\t", 3);
            if (entry.length == 3 && entry[0].equals(query.get("q")) && filter.contains(entry[1]) && found++ < page) {
                results.put(new JSONObject().put("text", entry[2]).put("source", entry[1]));
            }
        }
        JSONObject data = new JSONObject().put("num_found", found).put("results", results);
        byte[] bytes = new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
