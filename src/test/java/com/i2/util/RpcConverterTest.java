package com.i2.util;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RpcConverterTest {

    @Test
    void methodCallBecomesJsonRpc2Request() throws Exception {
        JSONObject json = JSONObject.parseObject(RpcConverter.xmlRpcToJsonRpc("<?xml version=\"1.0\"?><methodCall>"
                + "<methodName> rule.start </methodName><params>"
                + "<param><value><string>{\"rule\":\"r1\"}</string></value></param>"
                + "<param><value><string> {\"force\":true} </string></value></param></params></methodCall>"));
        assertEquals("2.0", json.getString("jsonrpc"));
        assertEquals("rule.start", json.getString("method"));
        assertEquals(JSONArray.parseArray("[{\"rule\":\"r1\"},{\"force\":true}]"), json.getJSONArray("params"));
        assertNotNull(json.getString("id"));
    }

    @Test
    void answerWithMarkupAndSpacesIsKeptInMethodResponse() throws Exception {
        String answer = "{\"jsonrpc\":\"2.0\",\"id\":\"1\",\"result\":\"a<b &  c\"}";
        String xml = RpcConverter.jsonRpcResponseToXmlRpcResponse(answer);
        assertTrue(xml.contains("a&lt;b &amp;  c"), xml);
        assertEquals(answer, DocumentHelper.parseText(xml).getRootElement()
                .element("params").element("param").element("value").elementText("string"));
    }

    @Test
    void conversionFailureGivesFault500() {
        String xml = RpcConverter.jsonRpcResponseToXmlRpcResponse(null);
        assertTrue(xml.contains("<fault>"), xml);
        assertTrue(xml.contains("<name>faultCode</name><value><int>500</int></value>"), xml);
    }
}
