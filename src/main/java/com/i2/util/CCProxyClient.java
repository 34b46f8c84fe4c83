/*
 * Keeps one long-lived TCP connection to the configured cc_addr and port: it registers this
 * machine, sends a heartbeat every 10 seconds, and runs a background thread that reads framed
 * requests. For each request it converts the XML-RPC body to JSON-RPC, posts it over HTTPS to the
 * rpcip/rpcport service, and writes the reply back as XML on the same socket. Frames start with
 * "$$RQ$$" or "$$RS$$" and the client id, and end with "$$EE$$". register() never returns: after
 * any socket failure it waits 3 seconds, reconnects and registers again. The heartbeat loop and
 * the listening thread write to the same output stream.
 */
package com.i2.util;

import com.alibaba.fastjson2.JSONObject;
import com.i2.dto.Constants;
import com.i2.dto.DtoVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CCProxyClient {

    private static final Logger logger = LoggerFactory.getLogger(CCProxyClient.class);

    // 初始化用于心跳检测、CCProxy通信
    private final String id;
    private final String ccAddr;
    /**
     * Used when cc_port is blank or missing; a non-numeric cc_port makes the constructor throw
     * NumberFormatException.
     */
    private int port = 58082;
    private volatile ThreadPoolExecutor tranPool;

    public CCProxyClient() {
        // Read once here; a missing id or cc_addr key leaves a null, which then goes as-is into
        // every frame and into the Socket constructor.
        Properties pps = Utils.loadConf(Utils.getConfPath() + Constants.CCPROXY_CONFIG_FILE);
        id = pps.getProperty("id");
        ccAddr = pps.getProperty("cc_addr");
        String ccPort = pps.getProperty("cc_port");
        if (StringUtils.isNotBlank(ccPort)) {
            port = Integer.parseInt(ccPort);
        }

        tranPool = com.i2.dtov2.common.Utils.initPool(1, 1, 1, "CCPoxyListing");
    }

    /**
     * 向CCProxy注册机器、保持心跳、发送转发后的请求到ccproxy
     */
    public void register() {

        // Every failure ends in a 3 second pause and a fresh connection plus a new registration,
        // so this method only ends if the thread is stopped by something outside this loop.
        while (true) {
            try {
                // Leaving this block closes the socket, which makes the listening thread's blocked
                // read fail or hit end of stream, so that thread ends too.
                try (Socket socket = new Socket(ccAddr, port);
                     OutputStream output = socket.getOutputStream();
                     InputStream input = socket.getInputStream()) {

                    // 准备注册请求
                    // 注册机器
                    InetAddress localAddress = socket.getLocalAddress();
                    String ip;
                    // The address sent is the local end of this socket, i.e. the interface
                    // actually used to reach the proxy; a null or loopback address is reported as
                    // 127.0.0.1.
                    if (localAddress != null && !localAddress.isLoopbackAddress()) {
                        ip = localAddress.getHostAddress();
                    } else {
                        // 处理无法获取非回环地址的情况（可选）
                        ip = "127.0.0.1";
                    }
                    String registerRequest = buildRegisterRequest(this.id, ip);
                    // Registration is written before the listener starts, so it is always the
                    // first frame this client sends on a new connection.
                    sendRequest(output, registerRequest);

                    execListeningThread(socket, input, output);

                    // 后续心跳消息，失败后关闭连接并重新注册
                    try {
                        // A heartbeat write fails once the socket is closed, for example after the
                        // listener saw end of stream. The loop then breaks, waits 3 seconds, and
                        // the outer loop reconnects.
                        while (true) {
                            String heartbeatRequest = buildHeartbeatRequest(this.id);
                            sendRequest(output, heartbeatRequest);
                            Thread.sleep(10000);
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        Thread.sleep(3000);
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // 连接失败后稍候再重新注册
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Each pass of the loop handles exactly one frame: it buffers text until a "$$EE$$" is
     * present, parses and answers that frame, then removes it in finally. Any text read past the
     * terminator stays for the next pass.
     */
    private void execListeningThread(Socket socket, InputStream input, OutputStream output) {
        Runnable runnable = () -> {
            logger.info("start listening thread for CCProxy");
            Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8);
            char[] responseBuffer = new char[4096];
            StringBuilder messageBuilder = new StringBuilder();
            while (socket.isConnected() && !socket.isClosed()) {
                try {
                    // 读到 $$EE$$ 为止，上次多读到的消息先处理；CCProxy 断开或读取失败时关闭连接，由心跳重新注册
                    int readChars = 0;
                    try {
                        // Reads only while no complete frame is buffered, so a frame left over
                        // from an earlier read is handled without blocking; readChars then stays
                        // 0.
                        while (messageBuilder.indexOf("$$EE$$") < 0 && (readChars = reader.read(responseBuffer)) != -1) {
                            messageBuilder.append(responseBuffer, 0, readChars);
                        }
                    } catch (IOException e) {
                        socket.close();
                        throw e;
                    }
                    // At end of stream the socket is closed, so the outer loop stops after this
                    // pass. The buffered text is still parsed once; without a terminator the
                    // substring call throws, and the error is only logged.
                    if (readChars == -1) {
                        socket.close();
                    }

                    String message = messageBuilder.toString();
                    if (StringUtils.isNotBlank(message)) {
                        if (logger.isDebugEnabled()) logger.debug("msg = {}", message);

                        // $$RQ$$$id:requestId||<?xml version=
                        String[] split = message.split(":");
                        String requestId = split[1];
                        // 从原消息中截取 <?xml到$$EE$$之间的字符串
                        String substring = message.substring(message.indexOf("||") + 2);
                        String body = substring.substring(0, substring.indexOf("$$EE$$"));
                        if (StringUtils.isNotBlank(body) && body.contains("<?xml")) {
                            // 拿到xml后面的
                            String xmlInfo = body.substring(body.indexOf("<?xml"));

                            // 将xml调用转为json调用
                            String jsonInfo = RpcConverter.xmlRpcToJsonRpc(xmlInfo);
                            // 调用dr获取到json格式的响应
                            ResponseInfo response = forward(jsonInfo);
                            // 转为xml格式
                            String res = RpcConverter.jsonRpcResponseToXmlRpcResponse(response.getResponse());

                            // The reply echoes the requestId taken from the request frame. If
                            // conversion or forwarding throws, no reply is sent for this request.
                            sendRequest(output, buildResponseRequest(id, response.getHttpInfo(), res, requestId));
                        }
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                } finally {
                    // 去掉已处理的一条消息，之后的内容留给下一条
                    int end = messageBuilder.indexOf("$$EE$$");
                    // Removes the text up to and including the first terminator (6 is the length
                    // of "$$EE$$"). With no terminator the whole buffer is cleared.
                    messageBuilder.delete(0, end < 0 ? messageBuilder.length() : end + 6);
                }
            }
            logger.info("disconnect from CCProxy");
        };
        tranPool.execute(runnable);
    }

    // 转发消息并返回响应
    private ResponseInfo forward(String msg) throws Exception {
        // Opens a new HTTPS connection on every call. The address is read from SystemConfig each
        // time, and the hostname check passes only when the host equals the configured rpcip.
        SSLContext sslContext = SimpleHttpClient.createIgnoreVerifySSL();

        String rpcPort = SystemConfig.getInstance().getConfigByKey("rpcport");
        String rpcIp = SystemConfig.getInstance().getConfigByKey("rpcip");
        URL url = new URL("https://" + rpcIp + ":" + rpcPort);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setSSLSocketFactory(sslContext.getSocketFactory());
        conn.setHostnameVerifier((hostname, session) -> hostname.equals(rpcIp));
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);

        // The body must be fully written and the stream closed before getContentType, because that
        // call sends the request and reads the response headers.
        try (OutputStream os = conn.getOutputStream()) {
            byte[] input = msg.getBytes("utf-8");
            os.write(input, 0, input.length);
        }

        // 将响应头与响应体信息合并
        String contentType = conn.getContentType();
        // The status line is always "200 OK". A real status of 400 or above makes getInputStream
        // throw, so forward throws and no reply frame is built. Content-Length is added later by
        // buildResponseRequest, so this block ends without a blank line.
        String httpInfo = "HTTP/1.1 200 OK\n" +
                "Content-Type: " + contentType + "\n" +
                "Connection: Keep-Alive\n" +
                "Keep-Alive: timeout=15, max=30\n" +
                "Date: " + new Date() + "\n" +
                "Server: dto\n";

        StringBuilder response = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"))) {
            String responseLine;
            while ((responseLine = br.readLine()) != null) {
                // Lines are trimmed and joined with no separator, so line breaks and indentation
                // in the response body are lost.
                response.append(responseLine.trim());
            }
            if (logger.isDebugEnabled())
                logger.debug("response = {}", JSONObject.parseObject(response.toString()));
        }

        return new ResponseInfo(httpInfo, response.toString());
    }

    // 构建注册请求报文
    private String buildRegisterRequest(String clientId, String clientAddr) {
        // The client address follows the closing sdata tag, inside the same frame and before the
        // terminator.
        return "$$RQ$$" + clientId + ":0:4096||" +
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<sdata xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">\n" +
                "<version info=\"" + DtoVersion.DTO_VERSION + "\"/>\n" +
                "</sdata> PROXY@@@PROXY  PROXY@@@PROXY client_addr=" + clientAddr +
                "$$EE$$";
    }

    // 构建心跳请求报文
    private String buildHeartbeatRequest(String clientId) {
        return "$$RQ$$" + clientId + ":0:8192||" +
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<sdata xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">\n" +
                "<repset_list>\n" +
                "</repset_list>\n" +
                "</sdata>\n" +
                "$$EE$$";
    }

    // Content-Length 按发回的 XML 响应体计算
    private String buildResponseRequest(String clientId, String httpInfo, String response, String requestId) {
        // Content-Length counts UTF-8 bytes of the XML, not characters. For example, a
        // 10-character response holding one Chinese character gives 12. A blank line then
        // separates the headers from the body.
        return "$$RS$$" + clientId + ":" + requestId + ":4096:0||" + httpInfo +
                "Content-Length: " + response.getBytes(StandardCharsets.UTF_8).length + "\n" + "\n" + response +
                "$$EE$$";
    }

    // 发送请求
    private void sendRequest(OutputStream output, String request) throws IOException {
        // Each frame is encoded as UTF-8 and flushed at once, so it leaves before the next frame
        // is written.
        byte[] requestBytes = request.getBytes(StandardCharsets.UTF_8);
        output.write(requestBytes);
        output.flush();
        if (logger.isDebugEnabled())
            logger.debug("已发送请求:\n" + request);
    }

    /**
     * Pairs the synthesized HTTP header block with the raw JSON body returned by forward.
     */
    class ResponseInfo {
        private String httpInfo;
        private String response;

        public ResponseInfo() {
        }

        public ResponseInfo(String httpInfo, String response) {
            this.httpInfo = httpInfo;
            this.response = response;
        }

        public String getHttpInfo() {
            return httpInfo;
        }

        public void setHttpInfo(String httpInfo) {
            this.httpInfo = httpInfo;
        }

        public String getResponse() {
            return response;
        }

        public void setResponse(String response) {
            this.response = response;
        }
    }
}
