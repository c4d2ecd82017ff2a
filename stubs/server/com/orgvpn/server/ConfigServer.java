// Stands in for the app's config server: serves the server list and the version info, computed
// at each request from plain input files and encrypted the way CryptoUtil decrypts.
package com.orgvpn.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velvolin.vpn.util.ByteFormatter;
import com.velvolin.vpn.util.CryptoUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs a loopback HTTP server with two paths whose JSON answers carry an encrypted "data" field.
 * The files are read again at each request, so edits show in the next answer. The list path draws
 * a fresh 16-byte key per request, encrypts the hosts file with its hex form, and returns that hex
 * key encrypted with CryptoUtil.KEY as "key". The version path encrypts the version file with
 * CryptoUtil.KEY directly. Each answer is counted per context path for hits.
 */
public class ConfigServer {

    public static final String LIST_PATH = "/orgvpn_config";
    public static final String VERSION_PATH = "/get_update_info";

    private final HttpServer server;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    /**
     * Starts on 127.0.0.1 at the given port (0: any free port).
     */
    public ConfigServer(final File hostsJson, final File versionJson, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(LIST_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] listKey = new byte[16];
                new SecureRandom().nextBytes(listKey);
                String listKeyHex = toHex(listKey);
                JsonObject body = new JsonObject();
                body.addProperty("data", encrypt(read(hostsJson), listKeyHex));
                body.addProperty("key", encrypt(listKeyHex, CryptoUtil.KEY));
                answer(exchange, body);
            }
        });
        server.createContext(VERSION_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JsonObject body = new JsonObject();
                body.addProperty("data", encrypt(read(versionJson), CryptoUtil.KEY));
                answer(exchange, body);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Requests answered on the path so far. */
    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        String path = exchange.getHttpContext().getPath();
        hits.putIfAbsent(path, new AtomicInteger());
        hits.get(path).incrementAndGet();
        System.out.println("ConfigServer: " + exchange.getRequestMethod() + " " + path + " -> 200");
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Inverse of CryptoUtil.decrypt: AES/CBC/PKCS5Padding, IV = key, Base64 text. */
    public static String encrypt(String plain, String hexKey) throws IOException {
        try {
            byte[] key = ByteFormatter.toBytes(hexKey);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
