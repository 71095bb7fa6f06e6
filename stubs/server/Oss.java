// Stand-in for Aliyun OSS, where ReliableOssUploadService puts pictures, videos and files with the OSS SDK
// (com.aliyun.dpa:oss-android-sdk) once the app's server has answered its STS request (the blank path, see Api) with
// credentials for this bucket. It listens on the port two after the stand-in's (its websocket has the next one), which
// the SDK addresses path-style (/<bucket>/<key>) as any IP endpoint, and takes what the SDK's resumable upload sends
// (initiate ?uploads, upload part ?partNumber&uploadId, list parts and complete ?uploadId) for one file; it keeps
// each object in memory and serves it back (GET) at the public address the service builds, <endpoint>/<bucket>/<key>.
// No signature is checked. It speaks HTTP/1.1 itself: the SDK reads the Content-Type and ETag headers by their exact
// names, which the JDK's HttpServer would send as Content-type and Etag.
package stubs.server;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Oss {
    static final String BUCKET = "valrorio";
    private final ServerSocketChannel channel;
    // The objects (by key) and the open multipart uploads (by id): each a key, a content type and its parts by number.
    private final Map<String, Upload> objects = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    private record Upload(String key, String type, Map<Integer, byte[]> parts) {}

    private record Reply(int status, String type, String etag, byte[] body) {}

    Oss(ServerSocketChannel channel) {
        this.channel = channel;
        Thread accept = new Thread(this::accept, "stand-in-oss");
        accept.setDaemon(true);
        accept.start();
    }

    void stop() {
        try {
            channel.close();
        } catch (IOException closed) {
            // already closed
        }
    }

    /** The STS answer for a user: temporary keys for this bucket, valid for an hour, under the user's own prefix. The
     *  endpoint is the stand-in's address (baseUrl) with its port two up. */
    static JSONObject credentials(String baseUrl, long userId) {
        URI server = URI.create(baseUrl);
        String endpoint = server.getScheme() + "://" + server.getHost() + ":" + (server.getPort() + 2);
        JSONObject sts = new JSONObject(true);
        sts.put("accessKeyId", "STS." + UUID.randomUUID().toString().replace("-", ""));
        sts.put("accessKeySecret", UUID.randomUUID().toString().replace("-", ""));
        sts.put("securityToken", UUID.randomUUID().toString());
        sts.put("expiration", Instant.now().plusSeconds(3600).toString());
        sts.put("endpoint", endpoint);
        sts.put("bucket", BUCKET);
        sts.put("objectPrefix", "user/" + userId);
        sts.put("publicBaseUrl", endpoint + "/" + BUCKET);
        return sts;
    }

    private void accept() {
        while (channel.isOpen()) {
            try {
                Socket client = channel.accept().socket();
                Thread serve = new Thread(() -> serve(client), "stand-in-oss");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** The requests of one connection (kept alive), each answered in turn. */
    private void serve(Socket client) {
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                String[] request = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                    headers.put(header.substring(0, header.indexOf(':')).trim().toLowerCase(), header.substring(header.indexOf(':') + 1).trim());
                }
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                Reply reply = answer(request[0], URI.create(request[1]), headers.get("content-type"), body);
                StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status() + (reply.status() == 200 ? " OK" : " Not Found") + "\r\n");
                if (reply.type() != null) head.append("Content-Type: ").append(reply.type()).append("\r\n");
                if (reply.etag() != null) head.append("ETag: \"").append(reply.etag()).append("\"\r\n");
                head.append("x-oss-request-id: ").append(UUID.randomUUID().toString().replace("-", "")).append("\r\n");
                head.append("Content-Length: ").append(reply.body().length).append("\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                out.write(reply.body());
                out.flush();
            }
        } catch (IOException | RuntimeException gone) {
            // the client closed the connection, or sent what no SDK call sends
        }
    }

    private Reply answer(String method, URI target, String type, byte[] body) {
        String key = target.getPath().replaceFirst("^/" + BUCKET + "/", "");
        JSONObject query = StandInServer.readForm(target.getRawQuery());
        String uploadId = query.getString("uploadId");
        Upload upload = uploadId == null ? null : uploads.get(uploadId);
        if (method.equals("POST") && query.containsKey("uploads")) {
            uploadId = UUID.randomUUID().toString().replace("-", "");
            uploads.put(uploadId, new Upload(key, type, new ConcurrentHashMap<>()));
            return xml(200, "<InitiateMultipartUploadResult><Bucket>" + BUCKET + "</Bucket><Key>" + key + "</Key><UploadId>"
                + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        } else if (uploadId != null && upload == null) {
            return xml(404, "<Error><Code>NoSuchUpload</Code><Message>The specified upload does not exist.</Message></Error>");
        } else if (method.equals("PUT") && upload != null) {
            upload.parts().put(query.getIntValue("partNumber"), body);
            return new Reply(200, null, md5(body), new byte[0]);
        } else if (method.equals("GET") && upload != null) {
            StringBuilder parts = new StringBuilder();
            new TreeMap<>(upload.parts()).forEach((number, bytes) -> parts.append("<Part><PartNumber>").append(number)
                .append("</PartNumber><ETag>\"").append(md5(bytes)).append("\"</ETag><Size>").append(bytes.length).append("</Size></Part>"));
            return xml(200, "<ListPartsResult><Bucket>" + BUCKET + "</Bucket><Key>" + key + "</Key><UploadId>" + uploadId
                + "</UploadId><IsTruncated>false</IsTruncated>" + parts + "</ListPartsResult>");
        } else if (method.equals("POST") && upload != null) {
            // The object is the parts that the completion lists, in its order.
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            Matcher listed = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(new String(body, StandardCharsets.UTF_8));
            while (listed.find()) whole.writeBytes(upload.parts().get(Integer.parseInt(listed.group(1))));
            objects.put(key, new Upload(key, upload.type(), Map.of(1, whole.toByteArray())));
            uploads.remove(uploadId);
            return xml(200, "<CompleteMultipartUploadResult><Location>" + target.getPath() + "</Location><Bucket>" + BUCKET
                + "</Bucket><Key>" + key + "</Key><ETag>\"" + md5(whole.toByteArray()) + "\"</ETag></CompleteMultipartUploadResult>");
        } else if (method.equals("GET") && objects.containsKey(key)) {
            Upload object = objects.get(key);
            return new Reply(200, object.type(), md5(object.parts().get(1)), object.parts().get(1));
        }
        return xml(404, "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>");
    }

    private static Reply xml(int status, String xml) {
        return new Reply(status, "application/xml", null,
            ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    /** One line of the request's head, without its CRLF; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static String md5(byte[] bytes) {
        try {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
