// Stand-in for the local RPC service that CCProxyClient forwards to; it is not the service itself.
// An HTTPS server on rpcip:rpcport from conf/system.conf, with a self-signed key that the JDK's
// keytool makes in stubs/rpc-stub.p12 where it is missing. It answers each JSON-RPC POST with the
// request's id and a result that holds the method and params that it received.
// Start from the project's root: java stubs/RpcStub.java

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RpcStub {

    public static void main(String[] args) throws Exception {
        Properties conf = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get("conf", "system.conf"))) {
            conf.load(in);
        }
        String ip = conf.getProperty("rpcip");
        int port = Integer.parseInt(conf.getProperty("rpcport"));

        Path store = Paths.get("stubs", "rpc-stub.p12");
        char[] password = "rpc-stub".toCharArray();
        if (!Files.exists(store)) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "rpc", "-keyalg", "RSA", "-dname", "CN=" + ip, "-validity", "365",
                    "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "rpc-stub").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(ip, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("<< " + request);
            Map<String, String> members = members(request);
            String answer = "{\"jsonrpc\":\"2.0\",\"id\":" + members.get("id") + ",\"result\":{\"method\":"
                    + members.get("method") + ",\"params\":" + members.get("params") + "}}";
            System.out.println(">> " + answer);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("RPC stand-in listening on https://" + ip + ":" + port);
    }

    // 取 JSON 对象每个顶层成员的原文
    static Map<String, String> members(String json) {
        Map<String, String> members = new HashMap<>();
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                if (++depth == 1) {
                    start = i + 1;
                }
            } else if ((c == '}' || c == ']') && depth-- == 1 || c == ',' && depth == 1) {
                String member = json.substring(start, i);
                int open = member.indexOf('"');
                int close = member.indexOf('"', open + 1);
                if (open >= 0 && close > open) {
                    members.put(member.substring(open + 1, close), member.substring(member.indexOf(':', close) + 1).trim());
                }
                start = i + 1;
            }
        }
        return members;
    }
}
