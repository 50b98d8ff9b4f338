// Stand-in for the Telegram Bot API, for running and testing the bot on this machine.
// It serves /bot<token>/<method> and plays the users' side from standard input, one line each:
// "<chat id> <first name> <text>" sends a message, "<chat id> <first name> #<callback data>" taps a button.
// Like Telegram, it refuses a text whose Markdown it can't parse or that is longer than 4096 characters as shown.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
        // Any token in the path is accepted and only the last segment picks the method, unlike
        // Telegram, which answers 401 Unauthorized for an unknown token.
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
                    // This waits at most one second whatever timeout the bot sends and returns
                    // every update from offset on with no limit, unlike Telegram, which holds the
                    // request up to the given timeout and caps a batch at 100 updates.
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
                JSONObject sent = message(body.getLong("chat_id"), ++lastId, shown(body));
                messages.add(sent);
                return sent.put("reply_markup", body.opt("reply_markup"));
            case "editmessagetext":
                for (JSONObject m : messages) {
                    // Matches message_id alone across all chats and accepts an edit that changes
                    // nothing, while Telegram also needs chat_id and refuses an unchanged text and
                    // markup with "message is not modified".
                    if (m.getInt("message_id") == body.getInt("message_id")) {
                        return m.put("text", shown(body)).put("reply_markup", body.opt("reply_markup"));
                    }
                }
                // A missing message gets the generic "Bad Request: editmessagetext" here, where
                // Telegram says the message to edit was not found.
                return null;
            case "deletewebhook":
            case "answercallbackquery":
                return true;
            // Unknown methods get 400 here; Telegram answers 404 Not Found.
            default:
                return null;
        }
    }

    // The text as the user sees it, parsed in the call's parse mode, or IllegalArgumentException with the reason it is refused
    static String shown(JSONObject body) {
        String text = body.getString("text");
        String mode = body.optString("parse_mode").toLowerCase();
        boolean markdown = mode.startsWith("markdown");
        boolean v2 = mode.equals("markdownv2");
        StringBuilder shown = new StringBuilder();
        Set<String> open = new HashSet<>();
        for (int i = 0; markdown && i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && (v2 || "_*`[".indexOf(text.charAt(i + 1)) >= 0)) {
                shown.append(text.charAt(++i));
            } else if (c == '`' || (!v2 && "_*[".indexOf(c) >= 0)) {
                String end = c == '`' && text.startsWith("```", i) ? "```" : c == '[' ? "]" : String.valueOf(c);
                int j = i + (c == '[' ? 1 : end.length());
                for (; j < text.length() && !text.startsWith(end, j); j++) {
                    if (v2 && text.charAt(j) == '\\' && j + 1 < text.length()) {
                        j++;
                    }
                    shown.append(text.charAt(j));
                }
                if (j >= text.length()) {
                    throw new IllegalArgumentException("can't parse entities: Can't find end of the entity starting at byte offset "
                            + text.substring(0, i).getBytes(StandardCharsets.UTF_8).length);
                }
                i = j + end.length() - 1;
                if (c == '[' && text.startsWith("(", i + 1)) {
                    int close = text.indexOf(')', i);
                    i = close < 0 ? text.length() : close;
                }
            } else if (v2 && c == ']' && open.remove("[")) {
                for (i = text.startsWith("(", i + 1) ? i + 2 : text.length(); i < text.length() && text.charAt(i) != ')'; i++) {
                    i += text.charAt(i) == '\\' ? 1 : 0;
                }
                if (i >= text.length()) {
                    throw new IllegalArgumentException("can't parse entities: Can't find end of a URL");
                }
            } else if (v2 && (c == '[' || "_*~".indexOf(c) >= 0 || text.startsWith("||", i))) {
                String mark = text.startsWith("__", i) || text.startsWith("||", i) ? text.substring(i, i + 2) : String.valueOf(c);
                i += mark.length() - 1;
                if (!open.remove(mark)) {
                    open.add(mark);
                }
            } else if (v2 && "_*[]()~`>#+-=|{}.!".indexOf(c) >= 0) {
                throw new IllegalArgumentException("can't parse entities: Character '" + c + "' is reserved and must be escaped with the preceding '\\'");
            } else {
                shown.append(c);
            }
        }
        if (!open.isEmpty()) {
            throw new IllegalArgumentException("can't parse entities: Can't find end of " + open + " entity");
        }
        text = markdown ? shown.toString() : text;
        if (text.length() > 4096) {
            throw new IllegalArgumentException("message is too long");
        }
        return text;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
        Object result;
        String error = "Bad Request: " + method;
        try {
            result = answer(method, body);
        } catch (InterruptedException e) {
            result = null;
        } catch (IllegalArgumentException e) {
            result = null;
            error = "Bad Request: " + e.getMessage();
        }
        if (!method.equals("getupdates")) {
            body.put("method", method);
            if (result == null) {
                body.put("error", error);
            }
            calls.add(body);
            System.out.println(method + (body.has("chat_id") ? " chat " + body.get("chat_id") : "")
                    + (body.has("text") ? ": " + body.get("text") : "") + (body.optBoolean("show_alert") ? " (alert)" : "")
                    + (result == null ? " refused: " + error : ""));
            if (body.has("reply_markup")) {
                for (Object row : body.getJSONObject("reply_markup").getJSONArray("inline_keyboard")) {
                    for (Object button : (JSONArray) row) {
                        System.out.println("  [" + ((JSONObject) button).getString("text") + "] #" + ((JSONObject) button).getString("callback_data"));
                    }
                }
            }
        }
        JSONObject reply = result == null
                ? new JSONObject().put("ok", false).put("error_code", 400).put("description", error)
                : new JSONObject().put("ok", true).put("result", result);
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(result == null ? 400 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
