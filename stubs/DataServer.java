// Stand-in for the data server that the plug-in posts to, which can't be had here.
// Run: java stubs/DataServer.java PORT
// Takes POSTs on any path: 401 without a key in the Authorization header, 400 when the body is
// empty or not a JSON object, else 200. Prints one line a request.

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DataServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String key = exchange.getRequestHeaders().getFirst("Authorization");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int code;
            if (key == null || key.isBlank()) {
                code = 401;
            } else if (!isJsonObject(body)) {
                code = 400;
            } else {
                code = 200;
            }
            System.out.println(exchange.getRequestURI().getPath() + " key=" + key + " " + body + " -> " + code);
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        System.out.println("DataServer on http://localhost:" + port);
    }

    static boolean isJsonObject(String text) {
        JsonReader reader = new JsonReader(text.trim());
        try {
            return reader.peek() == '{' && reader.value() && reader.at == reader.text.length();
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    // Checks JSON syntax by recursive descent; nothing is built.
    static class JsonReader {
        final String text;
        int at;

        JsonReader(String text) {
            this.text = text;
        }

        char peek() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return text.charAt(at);
        }

        boolean value() {
            char c = peek();
            if (c == '{') {
                return members('}', true);
            } else if (c == '[') {
                return members(']', false);
            } else if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return true;
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            try {
                Double.parseDouble(text.substring(start, at));
                return text.charAt(start) != '+';
            } catch (NumberFormatException e) {
                return false;
            }
        }

        // An object's "key": value pairs or an array's values, up to the closing bracket.
        boolean members(char close, boolean named) {
            at++;
            if (peek() == close) {
                at++;
                return true;
            }
            while (true) {
                if (named && !(peek() == '"' && string() && peek() == ':' && at++ >= 0)) {
                    return false;
                }
                if (!value()) {
                    return false;
                }
                char next = peek();
                at++;
                if (next == close) {
                    return true;
                } else if (next != ',') {
                    return false;
                }
            }
        }

        boolean string() {
            at++;
            while (text.charAt(at) != '"') {
                if (text.charAt(at) < ' ') {
                    return false;
                }
                at += text.charAt(at) == '\\' ? 2 : 1;
            }
            at++;
            return true;
        }
    }
}
