/*
 * Stand-in for the maker's server (https://server.example), which the program's NetworkHandler
 * (de.welribex.base.util.net.NetworkHandler) talks to and which cannot be had here.
 *
 * An HTTP server on this machine that takes the XML requests NetworkHandler posts and answers in the
 * form it parses:
 *   - <request action="retrieve"><downloadList> with filters: the downloads of the data file that pass
 *     the filters, each as version, download_file_name and version_history;
 *   - <request action="insert"><clientLogRecord>: the usage record is appended to the record file;
 *   - <request action="insert"><articleCommentRecord>: the feedback is checked and appended to the
 *     record file;
 *   - <request action="retrieve"><clientPingRecord>: a ping.
 * Every answer is a <response resultCode="…" resultDescription="…"> (0 = success).
 *
 * Start (Java 11 or newer runs the source file directly):
 *   java stubs/maker-server/MakerServer.java <port, 0 for any> <downloads.xml> <record file>
 * It prints "Listening on http://127.0.0.1:<port>/" once it accepts requests. Point the program at it
 * with -Dde.welribex.base.serverUrl=http://127.0.0.1:<port>/
 *
 * The data file lists the downloads:
 *   <downloads><download language_id="1" version="2.30" download_file_name="TaskTillDawn-2.30-win.exe">
 *   version history, one entry per line</download></downloads>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MakerServer {

    private final File downloadsFile;
    private final File recordFile;

    private MakerServer(File downloadsFile, File recordFile) {
        this.downloadsFile = downloadsFile;
        this.recordFile = recordFile;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: java MakerServer.java <port> <downloads.xml> <record file>");
            System.exit(2);
        }
        MakerServer makerServer = new MakerServer(new File(args[1]), new File(args[2]));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", makerServer::handle);
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
        System.out.flush();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
            answer = serialize(answer(request), true);
        } catch (Exception e) {
            answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response resultCode=\"2\" resultDescription=\"Malformed request\"/>";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Document answer(Element request) throws Exception {
        String action = request.getAttribute("action");
        Element record = firstChildElement(request);
        String recordType = (record != null) ? record.getNodeName() : "";

        if ("retrieve".equals(action) && "downloadList".equals(recordType)) {
            return downloads(record);
        } else if ("retrieve".equals(action) && "clientPingRecord".equals(recordType)) {
            return response(0, "pong");
        } else if ("insert".equals(action) && "clientLogRecord".equals(recordType)) {
            if (field(record, "logtext").isEmpty() || field(record, "client_id").isEmpty()) {
                return response(1, "A log record needs a log text and a client id.");
            }
            append(record);
            return response(0, "Log record stored.");
        } else if ("insert".equals(action) && "articleCommentRecord".equals(recordType)) {
            if (field(record, "guest_username").isEmpty() || field(record, "article_comment").isEmpty()) {
                return response(1, "Please enter your name and your feedback.");
            }
            if (!"true".equals(field(record, "privacy_policy_accepted"))) {
                return response(1, "Feedback is only stored if the privacy policy is accepted.");
            }
            append(record);
            return response(0, "Feedback stored.");
        }
        return response(2, "Unknown request: " + action + " " + recordType);
    }

    /** The downloads of the data file that pass every filter of the request (operator "equals"). */
    private Document downloads(Element downloadList) throws Exception {
        Document response = response(0, "OK");
        Element list = response.createElement("downloadList");
        response.getDocumentElement().appendChild(list);

        NodeList filters = downloadList.getElementsByTagName("filter");
        NodeList downloads = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(downloadsFile).getElementsByTagName("download");
        for (int i = 0; i < downloads.getLength(); i++) {
            Element download = (Element) downloads.item(i);
            boolean passes = true;
            for (int f = 0; f < filters.getLength(); f++) {
                Element filter = (Element) filters.item(f);
                if (!"equals".equals(filter.getAttribute("operator"))) {
                    return response(1, "Unsupported filter operator: " + filter.getAttribute("operator"));
                }
                passes &= filter.getAttribute("value").equals(download.getAttribute(filter.getAttribute("field")));
            }
            if (passes) {
                Element entry = response.createElement("download");
                addField(entry, "version", download.getAttribute("version"));
                addField(entry, "download_file_name", download.getAttribute("download_file_name"));
                addField(entry, "version_history", download.getTextContent().trim());
                list.appendChild(entry);
            }
        }
        return response;
    }

    private static Document response(int resultCode, String resultDescription) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element response = document.createElement("response");
            response.setAttribute("resultCode", String.valueOf(resultCode));
            response.setAttribute("resultDescription", resultDescription);
            document.appendChild(response);
            return document;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addField(Element parent, String name, String value) {
        Element field = parent.getOwnerDocument().createElement(name);
        field.setTextContent(value);
        parent.appendChild(field);
    }

    private static Element firstChildElement(Element element) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        return null;
    }

    private static String field(Element record, String name) {
        NodeList fields = record.getElementsByTagName(name);
        return (fields.getLength() > 0) ? fields.item(0).getTextContent().trim() : "";
    }

    /** Appends the received record to the record file, one record per line. */
    private synchronized void append(Element record) throws Exception {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(recordFile, true), StandardCharsets.UTF_8)) {
            writer.write(serialize(record, false).replace("\r", "").replace("\n", "&#10;") + System.lineSeparator());
        }
    }

    private static String serialize(Node node, boolean declaration) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }
}
