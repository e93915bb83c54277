/*
 * Reads the status code and message from a reply's XML once, in the constructor, and keeps both
 * trimmed.
 */
package com.cydalor.cydalor_core;

import org.w3c.dom.Document;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import java.io.StringReader;

import org.xml.sax.InputSource;

/**
 * The status of a server reply: <APPFEED><STATUS><CODE/><MESSAGE/></STATUS>, as SharedData reads
 * it. Missing parts are "".
 */
public class ErrorResponse {
    private String code = "";
    private String message = "";

    /**
     * Any failure, null or malformed text included, is swallowed, and both fields stay empty.
     */
    public ErrorResponse(String replyXml) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(replyXml)));
            // String evaluation gives the text of the first match, or an empty string when nothing
            // matches, so a reply without STATUS raises no error.
            code = XPathFactory.newInstance().newXPath().evaluate("/APPFEED/STATUS/CODE", document).trim();
            message = XPathFactory.newInstance().newXPath().evaluate("/APPFEED/STATUS/MESSAGE", document).trim();
        } catch (Exception ignored) {
        }
    }

    public String getCode() {
        return code;
    }

    public String getMessageText() {
        return message;
    }
}
