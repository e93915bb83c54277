/*
 * Sends POST requests to the bank server and builds the values that authenticate them. postForm
 * and uploadFiles build a body, URL-encoded or multipart through FormRequestWriter, and both end
 * in send. send opens one connection per call and returns the reply as UTF-8 text. Any exception
 * on the way, an HTTP error status included, reaches the caller as an empty string, so an empty
 * reply means failure without its cause. The signing helpers are independent: a time stamp or a
 * client token feeds signRequest or createCredentialHash, and both return lowercase hex.
 */
package com.cydalor.cydalor_core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.deposit.FormRequestWriter;

/**
 * The bank server's HTTP calls: form POSTs and uploads that answer with the reply text ("" when
 * the call fails), and the values that sign a request.
 */
public class NetworkClient {
    /**
     * Static, so it is shared by every request in the process, and setUserAgent changes it for all
     * later calls.
     */
    private static String userAgent = "CydalorCore";

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    /** POSTs the fields form-encoded and returns the reply, "" on any failure. */
    public static String postForm(String url, Map<String, String> fields) {
        StringBuilder body = new StringBuilder();
        try {
            // Fields go in the map's iteration order. A null value is sent as empty, while a null
            // key makes encode throw, so the call returns an empty string.
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // URLEncoder escapes in form style, so a space becomes + and an & or = inside a
                // value cannot split the field.
                body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
            }
            return send(url, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return "";
        }
    }

    /** POSTs the fields and the files (part name to local path) as multipart/form-data. */
    public static String uploadFiles(String url, Map<String, String> fields, Map<String, String> files) {
        String boundary = FormRequestWriter.createBoundary();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            FormRequestWriter writer = new FormRequestWriter(body, boundary);
            for (Map.Entry<String, String> field : fields.entrySet()) {
                writer.addField(field.getKey(), field.getValue());
            }
            for (Map.Entry<String, String> file : files.entrySet()) {
                File source = new File(file.getValue());
                // Each file is read whole into memory and sent under its own file name; an
                // unreadable path throws, and the upload returns an empty string without sending.
                writer.addFile(file.getKey(), "application/octet-stream", source.getName(), Files.readAllBytes(source.toPath()));
            }
            // finish is called before the bytes are taken, so whatever it writes is part of the
            // body.
            writer.finish();
            return send(url, FormRequestWriter.contentType(boundary), body.toByteArray());
        } catch (Exception e) {
            return "";
        }
    }

    private static String send(String url, String contentType, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Waits up to 30 s to connect and 60 s for each read; a timeout throws and ends in the
        // caller's catch.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("User-Agent", userAgent);
        // The body is written and its stream closed before the reply is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        // getInputStream throws for error statuses (400 and above), so the server's error text
        // never comes back, and the caller returns an empty string.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // disconnect runs even when reading fails.
            connection.disconnect();
        }
    }

    /** The request time (CRED2): seconds since 1970. */
    public static String getTimestamp() {
        // Whole seconds, e.g. 1234567890123 ms gives "1234567890".
        return Long.toString(System.currentTimeMillis() / 1000);
    }

    /** The request signature (CRED3): HMAC-SHA256 of org and time stamp under the session key, hex. */
    public static String signRequest(String org, String secret, String timestamp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The signed text is the org, a colon and the time stamp, e.g. "ORG:1234567890", and
            // the key is the secret's UTF-8 bytes.
            return hex(mac.doFinal((org + ":" + timestamp).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /** A fresh token for one sign-in attempt (CRED2). */
    public static String createClientToken() {
        // Gives 32 lowercase hex digits, from a random UUID with its dashes removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The sign-in hash (CRED3): SHA-256 of org, user and token, hex. */
    public static String createCredentialHash(String org, String userId, String token) {
        try {
            // Hashes org, user and token joined by colons into 64 hex digits.
            return hex(MessageDigest.getInstance("SHA-256").digest((org + ":" + userId + ":" + token).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lowercase digits, and a negative byte prints as its unsigned
            // value, e.g. -1 as ff.
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
