package com.i2.util;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.i2.dto.DtoVersion;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The test plays the CCProxy relay on cc_port and the RPC service on rpcport, as conf/ ships them,
 * and one CCProxyClient registers with it for all the tests, in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CCProxyClientTest {

    private static final String CALL = "<?xml version=\"1.0\"?><methodCall><methodName>host.getStatus</methodName>"
            + "<params><param><value><string>{\"host\":\"a\"}</string></value></param>"
            + "<param><value><string>{\"n\":2}</string></value></param></params></methodCall>";

    private static final BlockingQueue<String> served = new LinkedBlockingQueue<>();
    private static String id;
    private static ServerSocket server;
    private static Thread client;
    private static Socket relay;
    private static Reader fromClient;
    private static final StringBuilder received = new StringBuilder();

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        startRpcService(dir.resolve("rpc.p12"));
        Properties drid = Utils.loadConf(Utils.getConfPath() + "drid.conf");
        id = drid.getProperty("id");
        server = new ServerSocket(Integer.parseInt(drid.getProperty("cc_port")));
        client = new Thread(() -> new CCProxyClient().register());
        client.setDaemon(true);
        client.start();
        server.setSoTimeout(20000);
        accept();
    }

    private static void accept() throws IOException {
        relay = server.accept();
        relay.setSoTimeout(15000);
        fromClient = new InputStreamReader(relay.getInputStream(), StandardCharsets.UTF_8);
        received.setLength(0);
    }

    // HTTPS 服务：记下收到的 JSON-RPC 请求，回答含其 id 与 method
    private static void startRpcService(Path store) throws Exception {
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "rpc", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "test-pass").start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, "test-pass".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "test-pass".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        SystemConfig conf = SystemConfig.getInstance();
        HttpsServer service = HttpsServer.create(new InetSocketAddress(conf.getConfigByKey("rpcip"),
                Integer.parseInt(conf.getConfigByKey("rpcport"))), 0);
        service.setHttpsConfigurator(new HttpsConfigurator(ssl));
        service.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            served.add(request);
            JSONObject call = JSONObject.parseObject(request);
            byte[] answer = ("{\"jsonrpc\":\"2.0\",\"id\":\"" + call.getString("id") + "\",\"result\":\"done "
                    + call.getString("method") + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        service.start();
    }

    // 读取客户端发来的下一条消息（以 $$EE$$ 结尾）
    private static String next() throws IOException {
        char[] buffer = new char[4096];
        int end;
        while ((end = received.indexOf("$$EE$$")) < 0) {
            int read = fromClient.read(buffer);
            assertTrue(read > 0, "client closed the connection");
            received.append(buffer, 0, read);
        }
        String message = received.substring(0, end + 6);
        received.delete(0, end + 6);
        return message;
    }

    // 跳过心跳，读取下一条 $$RS$$ 应答
    private static String nextAnswer() throws IOException {
        long deadline = System.currentTimeMillis() + 15000;
        String message;
        do {
            message = next();
        } while (!message.startsWith("$$RS$$") && System.currentTimeMillis() < deadline);
        return message;
    }

    private static String message(String requestId, String body) {
        return "$$RQ$$" + id + ":" + requestId + ":4096||" + body + "$$EE$$";
    }

    private static void send(String requestId, String body) throws Exception {
        write(message(requestId, body).getBytes(StandardCharsets.UTF_8));
    }

    private static void write(byte[] bytes) throws IOException {
        relay.getOutputStream().write(bytes);
        relay.getOutputStream().flush();
    }

    // 监听线程应在 2 秒内结束，线程池的线程转为等待
    private static void assertListeningStops() throws InterruptedException {
        Thread listening = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("CCPoxyListing")).findFirst().orElseThrow();
        long deadline = System.currentTimeMillis() + 2000;
        while (listening.getState() != Thread.State.WAITING && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(Thread.State.WAITING, listening.getState());
    }

    @Test
    @Order(1)
    void registersWithIdAndVersionThenBeats() throws Exception {
        String registration = next();
        assertTrue(registration.startsWith("$$RQ$$" + id + ":0:4096||"), registration);
        assertTrue(registration.contains("<version info=\"" + DtoVersion.DTO_VERSION + "\"/>"), registration);
        String heartbeat = next();
        assertTrue(heartbeat.startsWith("$$RQ$$" + id + ":0:8192||"), heartbeat);
        assertTrue(heartbeat.contains("<repset_list>"), heartbeat);
    }

    @Test
    @Order(2)
    void relaysRequestToRpcServiceAndAnswers() throws Exception {
        send("7", CALL);
        String answer = nextAnswer();
        assertTrue(answer.startsWith("$$RS$$" + id + ":7:4096:0||HTTP/1.1 200 OK"), answer);
        assertTrue(answer.contains("<methodResponse>"), answer);
        String body = answer.substring(answer.indexOf("\n\n") + 2, answer.length() - 6);
        assertTrue(answer.contains("\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\n"), answer);

        JSONObject call = JSONObject.parseObject(served.poll(5, TimeUnit.SECONDS));
        assertEquals("host.getStatus", call.getString("method"));
        assertEquals(JSONArray.parseArray("[{\"host\":\"a\"},{\"n\":2}]"), call.getJSONArray("params"));
        assertTrue(answer.contains("<string>{\"jsonrpc\":\"2.0\",\"id\":\"" + call.getString("id")
                + "\",\"result\":\"done host.getStatus\"}</string>"), answer);
    }

    @Test
    @Order(3)
    void passesOverBadMessagesAndAnswersTheNext() throws Exception {
        send("8", "no xml body");
        Thread.sleep(500);
        send("9", CALL.replace("<methodCall>", "<!DOCTYPE methodCall [<!ENTITY e \"x\">]><methodCall>"));
        Thread.sleep(500);
        send("10", CALL);
        String answer = nextAnswer();
        assertTrue(answer.startsWith("$$RS$$" + id + ":10:"), answer);
    }

    @Test
    @Order(4)
    void readsMessagesSplitOrJoinedAcrossReads() throws Exception {
        served.clear();
        // 一条消息分三次到达：先断在一个汉字的字节中间，再断在 $$EE$$ 中间
        String split = message("11", CALL.replace("\"a\"", "\"主机\""));
        byte[] bytes = split.getBytes(StandardCharsets.UTF_8);
        int inChar = split.substring(0, split.indexOf('主')).getBytes(StandardCharsets.UTF_8).length + 1;
        write(Arrays.copyOfRange(bytes, 0, inChar));
        Thread.sleep(300);
        write(Arrays.copyOfRange(bytes, inChar, bytes.length - 3));
        Thread.sleep(300);
        write(Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length));
        assertTrue(nextAnswer().startsWith("$$RS$$" + id + ":11:"));
        assertEquals("主机", JSONObject.parseObject(served.poll(5, TimeUnit.SECONDS))
                .getJSONArray("params").getJSONObject(0).getString("host"));

        // 两条消息在一次读取中到达
        write((message("12", CALL) + message("13", CALL)).getBytes(StandardCharsets.UTF_8));
        assertTrue(nextAnswer().startsWith("$$RS$$" + id + ":12:"));
        assertTrue(nextAnswer().startsWith("$$RS$$" + id + ":13:"));
    }

    @Test
    @Order(5)
    void stopsListeningAndRegistersAgainWhenRelayCloses() throws Exception {
        relay.close();
        assertListeningStops();
        accept();
        assertTrue(next().startsWith("$$RQ$$" + id + ":0:4096||"));
    }

    @Test
    @Order(6)
    void stopsListeningOnResetAndWaitsBeforeReconnecting() throws Exception {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long cpuBefore = threads.getThreadCpuTime(client.getId());
        relay.setSoLinger(true, 0);
        relay.close();
        server.close();
        assertListeningStops();

        // 心跳失败（至多 10 秒）后重新注册被拒，每次失败后等待而不是立即重试
        Thread.sleep(15000);
        long cpuMillis = (threads.getThreadCpuTime(client.getId()) - cpuBefore) / 1_000_000;
        assertTrue(cpuMillis < 500, cpuMillis + " ms CPU");
    }
}
