// The stand-in's message websocket (see StandInServer), on Java-WebSocket: ws://127.0.0.1:<HTTP port + 1>/websocket/<userId>,
// which is ConfigService.SOCKET_BASE_URL + userId with valrorio.server set. Frames are plain JSON with an "event", as
// common's SocketService reads them: a "heartbeat" is answered with the heartbeat event carrying what app/check/version
// answers over HTTP (no update unless the server holds one); each of a user's sockets is told by "online" whether another
// one of the user (the PC client) is open, whenever one opens or closes; "logoutPc" closes the user's other sockets; a chat
// message sent through v2/msg/send/chat reaches the target user's sockets as a "chat" event (StandInServer.chatSent).
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.nio.channels.ServerSocketChannel;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class Sockets extends WebSocketServer {
    private final Api api;

    Sockets(ServerSocketChannel channel, Api api) {
        super(channel);
        this.api = api;
        setDaemon(true);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        String userId = path.substring(path.lastIndexOf('/') + 1);
        if (!path.startsWith("/websocket/") || !userId.matches("\\d{1,18}")) {
            socket.close(1008, "no user");
            return;
        }
        socket.setAttachment(Long.parseLong(userId));
        tellOnline(socket.getAttachment());
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        if (socket.getAttachment() != null) tellOnline(socket.getAttachment());
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        JSONObject frame = JSON.parseObject(text);
        JSONObject data = frame.getJSONObject("data");
        switch (String.valueOf(frame.getString("event"))) {
            case "heartbeat":
                JSONObject reply = api.call("app/check/version", data == null ? new JSONObject() : data);
                reply.put("event", "heartbeat");
                socket.send(reply.toJSONString());
                break;
            case "logoutPc":
                socketsOf(socket.getAttachment()).stream().filter(other -> other != socket).forEach(WebSocket::close);
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(WebSocket socket, Exception error) {
        System.out.println("stand-in server: websocket " + error);
    }

    /** Sends the frame to each open socket of the user. */
    void send(long userId, String text) {
        socketsOf(userId).forEach(socket -> socket.send(text));
    }

    private void tellOnline(Object userId) {
        List<WebSocket> sockets = socketsOf(userId);
        for (WebSocket socket : sockets) {
            JSONObject frame = new JSONObject(true);
            frame.put("event", "online");
            frame.put("data", Map.of("online", sockets.size() > 1));
            socket.send(frame.toJSONString());
        }
    }

    private List<WebSocket> socketsOf(Object userId) {
        return getConnections().stream().filter(s -> s.isOpen() && userId != null && userId.equals(s.getAttachment()))
            .collect(Collectors.toList());
    }
}
