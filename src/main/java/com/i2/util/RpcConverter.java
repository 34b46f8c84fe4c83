/*
 * Converts between XML-RPC and JSON-RPC for the proxy relay. xmlRpcToJsonRpc parses a methodCall
 * into a JSON-RPC 2.0 request, with each param parsed as a JSON object.
 * jsonRpcResponseToXmlRpcResponse wraps a JSON text unchanged as the single string param of a
 * methodResponse. All methods are static and stateless. The fault helpers are used only when
 * writing the response XML fails.
 */
package com.i2.util;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RPC 转换工具类，将 XML-RPC 请求转为 JSON-RPC 请求，将 JSON-RPC 响应转为 XML-RPC 响应。
 */
public class RpcConverter {

    private static final Logger logger = LoggerFactory.getLogger(RpcConverter.class);

    /**
     * 将 XML-RPC 请求解析为 JSON-RPC 请求。
     *
     * @param xmlRequest XML-RPC 请求的字符串形式
     * @return 对应的 JSON-RPC 请求字符串
     * @throws Exception 如果解析过程中发生错误
     */
    public static String xmlRpcToJsonRpc(String xmlRequest) throws Exception {
        // 解析 XML-RPC 请求
        SAXReader reader = new SAXReader();
        // Any input with a DOCTYPE declaration fails to parse and the exception propagates to the
        // caller.
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = reader.read(new StringReader(xmlRequest));
        Element root = doc.getRootElement();

        // 提取方法名
        String methodName = root.element("methodName").getTextTrim();

        // 处理参数（每个参数取 value 下首个子元素的文本，无类型元素时取 value 的文本，按 JSON 对象解析）
        JSONArray params = new JSONArray();
        Element paramsElement = root.element("params");
        if (paramsElement != null) {
            for (Element param : paramsElement.elements("param")) {
                Element value = param.element("value");
                // Both <value><string>{"a":1}</string></value> and <value>{"a":1}</value> yield
                // {"a":1}. Text that is not a JSON object makes the parse fail, and a param
                // without a value element throws NullPointerException.
                String converted = value.elements().isEmpty() ? value.getTextTrim() : value.elements().get(0).getTextTrim();
                params.add(JSONObject.parseObject(converted));
            }
        }

        // 构建 JSON-RPC 对象
        JSONObject jsonRpc = new JSONObject();
        jsonRpc.put("jsonrpc","2.0");
        jsonRpc.put("method", methodName);
        jsonRpc.put("params", params);
        // A fresh random id on every call; it is unrelated to anything in the XML request.
        jsonRpc.put("id", UUID.randomUUID());

        return jsonRpc.toString();
    }

    /**
     * 将 JSON-RPC 响应转换为 XML-RPC 响应字符串
     * @param jsonResponse JSON-RPC 响应字符串
     * @return 格式化的 XML 响应字符串
     */
    public static String jsonRpcResponseToXmlRpcResponse(String jsonResponse) {
        try {
            // 创建 XML 文档
            Document doc = DocumentHelper.createDocument();
            Element methodResponse = doc.addElement("methodResponse");
            Element params = methodResponse.addElement("params");
            Element param = params.addElement("param");
            Element value = param.addElement("value");
            Element string = value.addElement("string");
            // The whole JSON text becomes the text of one string element; the writer escapes
            // characters such as < and & on output.
            string.addText(jsonResponse);

            // 格式化输出（文本原样保留）
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setNewlines(true);
            // Text trimming is off so the JSON text is written as given; pretty printing only
            // indents the elements.
            format.setTrimText(false);
            StringWriter stringWriter = new StringWriter();
            XMLWriter xmlWriter = new XMLWriter(stringWriter, format);
            xmlWriter.write(doc);
            xmlWriter.close();

            return stringWriter.toString();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // 转换失败时返回 Fault 响应
            return buildErrorXml(500, "Conversion error: " + e.getMessage());
        }
    }

    // 添加成员到 struct
    private static void addMember(Element struct, String name, Object value) {
        Element member = struct.addElement("member");
        member.addElement("name").addText(name);
        Element memberValue = member.addElement("value");
        // Only Integer values become int; anything else is written through toString as string, and
        // a null value throws NullPointerException.
        if (value instanceof Integer) {
            memberValue.addElement("int").addText(value.toString());
        } else {
            memberValue.addElement("string").addText(value.toString());
        }
    }

    // 构建错误 XML
    private static String buildErrorXml(int code, String message) {
        Document doc = DocumentHelper.createDocument();
        Element methodResponse = doc.addElement("methodResponse");
        Element fault = methodResponse.addElement("fault");
        Element value = fault.addElement("value");
        Element struct = value.addElement("struct");
        addMember(struct, "faultCode", code);
        addMember(struct, "faultString", message);
        // Unlike the normal response, the fault XML is written compactly, without pretty printing.
        return doc.asXML();
    }

}
