/*
 * Stand-in for the app's API server, which can't be had here: a small working replacement that
 * serves, on this machine's loopback, the calls that ZenrivanService makes. Email sign-in makes a
 * code for the address and prints it (where the real server would mail it); verification with that
 * code gives a token and the user; the signed-in user is read and saved per bearer token; the users
 * lists come from locations.json beside this class. Everything is kept in memory.
 */
package com.zenrivan.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ApiStub {

    private final HttpServer server;
    private final JsonArray locations;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, JsonObject> accountsByEmail = new HashMap<>();
    private final Map<String, JsonObject> accountsByToken = new HashMap<>();

    /** Serves on the port given, 8080 when none is. */
    public static void main(String[] args) throws IOException {
        ApiStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in serving at " + stub.baseUrl());
    }

    /** Starts serving on the loopback port given; 0 takes a free one. */
    public static ApiStub start(int port) throws IOException {
        return new ApiStub(port);
    }

    private ApiStub(int port) throws IOException {
        try (InputStream in = ApiStub.class.getResourceAsStream("locations.json")) {
            locations = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonArray.class);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/auth/email", this::email);
        server.createContext("/v1/auth/email/verify", this::verify);
        server.createContext("/v1/me", this::me);
        server.createContext("/v1/users", this::users);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    /** The code that the last sign-in of this address was sent, as its owner reads it in the mail. */
    public synchronized String codeFor(String email) {
        return codes.get(email);
    }

    private synchronized void email(HttpExchange exchange) throws IOException {
        String email = params(body(exchange)).get("email");
        JsonObject answer = new JsonObject();
        if (email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(email, code);
            System.out.println("ApiStub: sign-in code for " + email + ": " + code);
            answer.addProperty("email", email);
        } else {
            answer.addProperty("error", "Not a valid email address");
        }
        send(exchange, 200, answer);
    }

    private synchronized void verify(HttpExchange exchange) throws IOException {
        Map<String, String> form = params(body(exchange));
        String email = form.get("email");
        String code = form.get("code");
        JsonObject answer = new JsonObject();
        answer.addProperty("email", email);
        if (code != null && code.equals(codes.get(email))) {
            codes.remove(email);
            JsonObject user = accountsByEmail.get(email);
            if (user == null) {
                user = new JsonObject();
                user.addProperty("id", String.valueOf(1000 + accountsByEmail.size()));
                user.addProperty("uuid", UUID.randomUUID().toString());
                user.addProperty("login", email.substring(0, email.indexOf('@')));
                user.addProperty("realname", "");
                accountsByEmail.put(email, user);
            }
            String token = new BigInteger(130, random).toString(32);
            accountsByToken.put(token, user);
            answer.addProperty("id", user.get("id").getAsString());
            answer.addProperty("code", token);
            answer.add("user", user);
        } else {
            answer.addProperty("error", "Wrong verification code");
        }
        send(exchange, 200, answer);
    }

    private synchronized void me(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject user = authorization != null && authorization.startsWith("Bearer ")
                ? accountsByToken.get(authorization.substring("Bearer ".length())) : null;
        JsonObject answer = new JsonObject();
        if (user == null) {
            answer.addProperty("success", false);
            answer.addProperty("response", "Not signed in");
            send(exchange, 401, answer);
            return;
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = params(body(exchange));
            String login = form.get("login");
            String realname = form.get("realname");
            String refusal = null;
            if (login == null || login.isEmpty() || realname == null || realname.isEmpty()) {
                refusal = "Login and real name are required";
            }
            for (JsonObject other : accountsByEmail.values()) {
                if (other != user && other.get("login").getAsString().equalsIgnoreCase(login)) {
                    refusal = "That login is taken";
                }
            }
            answer.addProperty("success", refusal == null);
            answer.addProperty("response", refusal == null ? "Saved" : refusal);
            if (refusal == null) {
                user.addProperty("login", login);
                user.addProperty("realname", realname);
            }
        } else {
            answer.addProperty("success", true);
            answer.add("user", user);
        }
        send(exchange, 200, answer);
    }

    private void users(HttpExchange exchange) throws IOException {
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        String type = String.valueOf(query.get("type"));
        String word = String.valueOf(query.get("search")).toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : locations) {
            JsonObject location = element.getAsJsonObject();
            boolean wanted = type.equals("nearest")
                    || (type.equals("featured") && location.get("featured").getAsBoolean())
                    || (type.equals("following") && location.get("following").getAsBoolean())
                    || (type.equals("search") && !word.isEmpty() && location.get("name").getAsString().toLowerCase().contains(word));
            if (wanted) {
                found.add(location);
            }
        }
        if (type.equals("nearest")) {
            final double lat = Double.parseDouble(query.get("lat"));
            final double lng = Double.parseDouble(query.get("lng"));
            found.sort(Comparator.comparingDouble(location -> distance(location, lat, lng)));
        }
        JsonArray users = new JsonArray();
        for (JsonObject location : found) {
            users.add(location);
        }
        JsonObject answer = new JsonObject();
        answer.add("users", users);
        send(exchange, 200, answer);
    }

    /** Distance in degrees of latitude, longitude scaled to the latitude; enough to sort by. */
    private static double distance(JsonObject location, double lat, double lng) {
        double dLat = location.get("lat").getAsDouble() - lat;
        double dLng = (location.get("lng").getAsDouble() - lng) * Math.cos(Math.toRadians(lat));
        return Math.hypot(dLat, dLng);
    }

    private static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
