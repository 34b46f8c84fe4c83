// Stand-in for the CCProxy relay, for running CCProxyClient by hand; it is not the relay itself.
// Listens on cc_port from conf/drid.conf, prints each message that the client sends, and sends
// the client the XML-RPC request in each file whose path is typed on standard input.
// Start from the project's root: java stubs/RelayStub.java

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class RelayStub {

    private static volatile Socket client;
    private static volatile String clientId = "";

    public static void main(String[] args) throws Exception {
        Properties conf = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get("conf", "drid.conf"))) {
            conf.load(in);
        }
        int port = Integer.parseInt(conf.getProperty("cc_port"));
        ServerSocket server = new ServerSocket(port);
        System.out.println("relay stand-in listening on " + port + "; type the path of a request file to send it");
        Thread acceptor = new Thread(() -> serve(server));
        acceptor.setDaemon(true);
        acceptor.start();

        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        int requestId = 0;
        String line;
        while ((line = stdin.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            Socket socket = client;
            if (socket == null) {
                System.out.println("no client connected");
                continue;
            }
            try {
                String xml = Files.readString(Paths.get(line.trim())).trim();
                String request = "$$RQ$$" + clientId + ":" + (++requestId) + ":4096||" + xml + "$$EE$$";
                socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
                System.out.println(">> " + request);
            } catch (IOException e) {
                System.out.println("not sent: " + e);
            }
        }
    }

    // 逐个接受客户端，打印它发来的每条消息（以 $$EE$$ 结尾）
    private static void serve(ServerSocket server) {
        while (true) {
            try (Socket socket = server.accept();
                 Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
                client = socket;
                System.out.println("client connected from " + socket.getRemoteSocketAddress());
                StringBuilder received = new StringBuilder();
                char[] buffer = new char[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    received.append(buffer, 0, read);
                    int end;
                    while ((end = received.indexOf("$$EE$$")) >= 0) {
                        String message = received.substring(0, end + 6);
                        received.delete(0, end + 6);
                        if (message.startsWith("$$RQ$$")) {
                            clientId = message.substring(6, message.indexOf(':'));
                        }
                        System.out.println("<< " + message);
                    }
                }
                System.out.println("client disconnected");
            } catch (IOException e) {
                System.out.println("client lost: " + e);
            }
        }
    }
}
