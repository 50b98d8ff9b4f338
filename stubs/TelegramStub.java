// Stand-in for the Telegram Bot API, for running and testing the bot on this machine.
// It serves /bot<token>/<method> and plays the users' side from standard input, one line each:
// "<chat id> <first name> <text>" sends a message, "<chat id> <first name> #<callback data>" taps a button.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TelegramStub {

    final List<JSONObject> updates = new ArrayList<>();
    final List<JSONObject> messages = new ArrayList<>();
    final BlockingQueue<JSONObject> calls = new LinkedBlockingQueue<>();
    int lastId;

    public TelegramStub(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/bot", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        TelegramStub stub = new TelegramStub(Integer.getInteger("telegram.stub.port", 8081));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                stub.user(line);
            }
        }
    }

    public synchronized void user(String line) {
        String[] parts = line.trim().split(" ", 3);
        long chat = Long.parseLong(parts[0]);
        JSONObject from = new JSONObject().put("id", chat).put("is_bot", false).put("first_name", parts[1]);
        JSONObject update = new JSONObject().put("update_id", ++lastId);
        if (parts[2].startsWith("#")) {
            String data = parts[2].substring(1);
            JSONObject message = null;
            for (JSONObject m : messages) {
                if (m.getJSONObject("chat").getLong("id") == chat && m.has("reply_markup")
                        && m.getJSONObject("reply_markup").toString().contains("\"callback_data\":" + JSONObject.quote(data))) {
                    message = m;
                }
            }
            if (message == null) {
                System.out.println("no message in chat " + chat + " has a button " + data);
                return;
            }
            update.put("callback_query", new JSONObject().put("id", String.valueOf(lastId)).put("from", from)
                    .put("message", new JSONObject(message.toString())).put("chat_instance", String.valueOf(chat)).put("data", data));
        } else {
            update.put("message", message(chat, ++lastId, parts[2]).put("from", from));
        }
        updates.add(update);
        notifyAll();
    }

    JSONObject message(long chat, int id, String text) {
        return new JSONObject().put("message_id", id).put("date", System.currentTimeMillis() / 1000)
                .put("chat", new JSONObject().put("id", chat).put("type", "private")).put("text", text);
    }

    synchronized Object answer(String method, JSONObject body) throws InterruptedException {
        switch (method) {
            case "getupdates":
                long offset = body.optLong("offset");
                if (updates.isEmpty() || updates.get(updates.size() - 1).getLong("update_id") < offset) {
                    wait(1000);
                }
                JSONArray waiting = new JSONArray();
                for (JSONObject u : updates) {
                    if (u.getLong("update_id") >= offset) {
                        waiting.put(u);
                    }
                }
                return waiting;
            case "sendmessage":
                JSONObject sent = message(body.getLong("chat_id"), ++lastId, body.getString("text"));
                messages.add(sent);
                return sent.put("reply_markup", body.opt("reply_markup"));
            case "editmessagetext":
                for (JSONObject m : messages) {
                    if (m.getInt("message_id") == body.getInt("message_id")) {
                        return m.put("text", body.getString("text")).put("reply_markup", body.opt("reply_markup"));
                    }
                }
                return null;
            case "deletewebhook":
            case "answercallbackquery":
                return true;
            default:
                return null;
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
        Object result;
        try {
            result = answer(method, body);
        } catch (InterruptedException e) {
            result = null;
        }
        if (!method.equals("getupdates")) {
            body.put("method", method);
            calls.add(body);
            System.out.println(method + (body.has("chat_id") ? " chat " + body.get("chat_id") : "")
                    + (body.has("text") ? ": " + body.get("text") : "") + (body.optBoolean("show_alert") ? " (alert)" : ""));
            if (body.has("reply_markup")) {
                for (Object row : body.getJSONObject("reply_markup").getJSONArray("inline_keyboard")) {
                    for (Object button : (JSONArray) row) {
                        System.out.println("  [" + ((JSONObject) button).getString("text") + "] #" + ((JSONObject) button).getString("callback_data"));
                    }
                }
            }
        }
        JSONObject reply = result == null
                ? new JSONObject().put("ok", false).put("error_code", 400).put("description", "Bad Request: " + method)
                : new JSONObject().put("ok", true).put("result", result);
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(result == null ? 400 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
