/*
 * Exchanges XML requests with a server over a fresh URL connection per call, for client logs,
 * pings, feedback posts and update checks. Each request method builds a DOM tree whose root
 * "request" element carries an action and the application's language id. It writes that tree to
 * the connection with a DOM Load and Save serializer, then parses the reply with a builder that
 * resolves external entities to empty input. Log, ping and feedback calls return the first
 * "response" element that has a resultCode attribute as a Result. The three version getters share
 * one lookup that logs "Updatecheck" first and then picks the highest matching download for the
 * current platform.
 */
package de.welribex.base.util.net;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
import de.welribex.base.ui.UIManager;
import de.welribex.system.Platform;

import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Provides methods to communicate with a server. Used to check for updates and send anonymous logs.
 */
public class NetworkHandler {
  /**
   * Specifies the client version.
   */
  private static final int CLIENT_VERSION = 1;

  /**
   * Contains the application's internal build number.
   */
  private static String buildNumber = "-";

  static {
    // Runs once when the class is loaded. On an IOException the trace is printed and buildNumber
    // keeps "-"; if the resource lacks the key, getProperty returns null and the log later
    // contains the text "null" in that field.
    Properties properties = new Properties();
    try (InputStream inputStream = NetworkHandler.class.getResourceAsStream("/resources/build.number")) {
      properties.load(inputStream);
      buildNumber = properties.getProperty("build.number");
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * RETURNS THE LATEST AVAILABLE DOWNLOAD'S FILENAME
   *
   * @return the available download filename, or null if none was found
   */
  public static String getLatestApplicationDownloadName()
      throws MalformedURLException, IOException, ParserConfigurationException {
    // Each getter runs a full round trip: one log request plus one download query. Calling all
    // three therefore sends six requests and may see different server states.
    String[] application_download_information = getApplicationDownloadInformation();
    // A found download always yields exactly three entries, so the length check only separates
    // null from a result.
    if (application_download_information != null && application_download_information.length > 1) {
      return application_download_information[1];
    } else {
      return null;
    }
  }

  /**
   * RETURNS THE LATEST AVAILABLE UPDATE'S VERSION HISTORY
   *
   * @return the version history, or null if none was found
   */
  public static String getLatestApplicationVersionHistory()
      throws MalformedURLException, IOException, ParserConfigurationException {
    String[] application_download_information = getApplicationDownloadInformation();
    if (application_download_information != null && application_download_information.length > 2) {
      return application_download_information[2];
    } else {
      return null;
    }
  }

  /**
   * RETURNS THE LATEST AVAILABLE APPLICATION VERSION
   * Used to check if a newer version of the application is available for the current operating system.
   *
   * @return the latest version, or null if none was found
   */
  public static Double getLatestApplicationVersion()
      throws MalformedURLException, IOException, ParserConfigurationException {
    String[] application_download_information = getApplicationDownloadInformation();
    if (application_download_information != null && application_download_information.length > 0) {
      // The version text already passed Double.valueOf while the download was being chosen, so
      // parsing it again here does not fail.
      return Double.valueOf(application_download_information[0]);
    } else {
      return null;
    }
  }

  /**
   * GETS THE ANONYMOUS IDENTIFIER KEY
   *
   * @return the unique key which identifies this client. A new key is generated if none is stored; the key is
   *     stored in the global preferences as "logKey".
   */
  public static String getAnonymousKey() {
    String logKey = null;
    try {
      // The assignment inside the condition reads the stored key, using null as the default, so a
      // UUID is generated only when no key is stored yet.
      if ((logKey = Starter.getApplication().getGlobalPreferences().get("logKey", null)) == null) {
        logKey = UUID.randomUUID().toString();
      }

      return logKey;
    } finally {
      // The finally block runs after the return value is fixed and writes the key back on every
      // call, stored or new. If reading the preferences throws, logKey is still null and nothing
      // is written.
      if (logKey != null) {
        Starter.getApplication().getGlobalPreferences().put("logKey", logKey);
      }
    }
  }

  /**
   * SEND A DATASET TO THE SERVER
   *
   * @param message
   *     the message to be sent
   * @return the server's result, or a result with code -1 if no result was received
   */
  public static Result doServerLog(String message)
      throws MalformedURLException, IOException, ParserConfigurationException {
    // Builds one semicolon-separated line of client facts with the caller's message last, wraps it
    // in an insert request and returns the server's result code and description.
    UIManager uiManager = Starter.getApplication().getUIManager();

    StringBuilder log_message = new StringBuilder();
    log_message.append(Starter.getApplication().getApplicationName()).append(";")
        .append(String.valueOf(Starter.getApplication().getApplicationVersion())).append(";");

    // Only non-final builds add the version type, so field positions after the version shift by
    // one. For example a final build sends "Name;Version;Build;..." while another build sends
    // "Name;Version;Type;Build;...".
    if (Starter.getApplication().getApplicationVersionType() != AbstractApplication.VersionType.FINAL) {
      log_message.append(Starter.getApplication().getApplicationVersionType().toString()).append(";");
    }

    // Field order after that is build number, startup count (0 if unset), the localized "language"
    // string, platform, OS version ("Unknown" if the property is missing), Java version, screen
    // DPI, DPI multiplier and the message. The message is appended unescaped, so semicolons inside
    // it add extra fields.
    log_message.append(NetworkHandler.buildNumber).append(";")
        .append(Starter.getApplication().getPreferences().getInt("applicationStartupCount", 0))
        .append(";").append(Starter.getApplication().getLocalizedString("language")).append(";")
        .append(Starter.getApplication().getPlatform()).append(";")
        .append(System.getProperty("os.version", "Unknown")).append(";")
        .append(System.getProperty("java.version")).append(";")
        .append(Toolkit.getDefaultToolkit().getScreenResolution()).append(";")
        .append(uiManager.getDPIMultiplier()).append(";")
        .append(message);

    // Resulting tree: request(action="insert", language_id) containing
    // clientLogRecord(type="record") with the children logtext, client_id and client_version in
    // that order, each tagged with a type attribute.
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

    Element xmlRequest = doc.createElement("request");
    xmlRequest.setAttribute("action", "insert");
    xmlRequest.setAttribute("language_id", Starter.getApplication().getID("language_id"));

    Element xmlClientLogRecord = doc.createElement("clientLogRecord");
    xmlClientLogRecord.setAttribute("type", "record");

    Element xmlClientLogRecordLogText = doc.createElement("logtext");
    xmlClientLogRecordLogText.setAttribute("type", "string");
    xmlClientLogRecordLogText.appendChild(doc.createTextNode(log_message.toString()));

    Element xmlClientLogRecordLogKey = doc.createElement("client_id");
    xmlClientLogRecordLogKey.setAttribute("type", "string");
    // getAnonymousKey also stores the key, so the first log call creates the persistent client id.
    xmlClientLogRecordLogKey.appendChild(doc.createTextNode(getAnonymousKey()));

    Element xmlClientLogRecordClientVersion = doc.createElement("client_version");
    xmlClientLogRecordClientVersion.setAttribute("type", "integer");
    // Concatenating with an empty string turns the constant into its decimal text, here "1".
    xmlClientLogRecordClientVersion.appendChild(doc.createTextNode(NetworkHandler.CLIENT_VERSION + ""));

    xmlClientLogRecord.appendChild(xmlClientLogRecordLogText);
    xmlClientLogRecord.appendChild(xmlClientLogRecordLogKey);
    xmlClientLogRecord.appendChild(xmlClientLogRecordClientVersion);

    xmlRequest.appendChild(xmlClientLogRecord);

    // The root must be attached to the document before serializing, or the serializer writes an
    // empty document.
    doc.appendChild(xmlRequest);

    // The connection and output stream are opened outside the try block, so failures there
    // propagate as IOException with nothing to close. For an HTTP(S) URL, asking for the output
    // stream turns the request into a POST.
    URLConnection connection = openConnection();
    OutputStream output = connection.getOutputStream();
    InputStream input = null;

    try {
      // Looks up a DOM Level 3 implementation with the Load and Save feature. The registry's
      // reflective exceptions and a failed cast are caught below.
      DOMImplementationLS impl = (DOMImplementationLS) DOMImplementationRegistry.newInstance()
          .getDOMImplementation("XML 3.0").getFeature("LS", "3.0");
      LSSerializer serialiser = impl.createLSSerializer();
      LSOutput output2 = impl.createLSOutput();
      output2.setByteStream(output);
      serialiser.write(doc, output2);
      // Closing the output stream finishes the request body before the response is read. The
      // finally block closes it a second time.
      output.close();

      // Reading the input stream sends the request and waits for the reply. An HTTP error status
      // surfaces here as an IOException, which propagates after the finally block.
      input = connection.getInputStream();
      Document xml = newResponseBuilder().parse(input);
      // Normalizing merges adjacent text nodes, so attribute and text reads see single values.
      xml.getDocumentElement().normalize();

      NodeList nList = xml.getElementsByTagName("response");
      // Returns on the first response element that has a resultCode. The description attribute is
      // read without a null check, so the server is expected to send both attributes together. A
      // non-integer code throws NumberFormatException, which is not caught here.
      for (int i = 0; i < nList.getLength(); i++) {
        NamedNodeMap xmlResponse = nList.item(i).getAttributes();

        if (xmlResponse.getNamedItem("resultCode") != null) {
          return new NetworkHandler.Result(Integer.valueOf(xmlResponse.getNamedItem("resultCode").getTextContent()),
              xmlResponse.getNamedItem("resultDescription").getTextContent());
        }
      }
    } catch (ParserConfigurationException e) {
      // All caught exceptions only print a trace and fall through to the generic -1 result below.
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    } catch (ClassCastException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } finally {
      if (output != null) {
        output.close();
      }
      if (input != null) {
        input.close();
      }
    }

    // Reached when no response element carries a resultCode or when one of the caught exceptions
    // occurred.
    return new Result(-1, "Unknown error occured");
  }

  /**
   * PINGS THE SERVER
   * Checks if a server connection is possible.
   *
   * @return the server's result, or a result with code -1 if no result was received
   */
  public static Result pingServer() throws MalformedURLException, IOException, ParserConfigurationException {
    // Same transport and response handling as doServerLog, but sends a retrieve action with an
    // empty clientPingRecord, so it only tests whether the server answers.
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

    Element xmlRequest = doc.createElement("request");
    xmlRequest.setAttribute("action", "retrieve");
    xmlRequest.setAttribute("language_id", Starter.getApplication().getID("language_id"));

    Element xmlClientPingRecord = doc.createElement("clientPingRecord");
    xmlClientPingRecord.setAttribute("type", "record");

    xmlRequest.appendChild(xmlClientPingRecord);

    doc.appendChild(xmlRequest);

    URLConnection connection = openConnection();
    OutputStream output = connection.getOutputStream();
    InputStream input = null;

    try {
      DOMImplementationLS impl = (DOMImplementationLS) DOMImplementationRegistry.newInstance()
          .getDOMImplementation("XML 3.0").getFeature("LS", "3.0");
      LSSerializer serialiser = impl.createLSSerializer();
      LSOutput output2 = impl.createLSOutput();
      output2.setByteStream(output);
      serialiser.write(doc, output2);
      output.close();

      input = connection.getInputStream();
      Document xml = newResponseBuilder().parse(input);
      xml.getDocumentElement().normalize();

      NodeList nList = xml.getElementsByTagName("response");
      for (int i = 0; i < nList.getLength(); i++) {
        NamedNodeMap xmlResponse = nList.item(i).getAttributes();

        if (xmlResponse.getNamedItem("resultCode") != null) {
          return new NetworkHandler.Result(Integer.valueOf(xmlResponse.getNamedItem("resultCode").getTextContent()),
              xmlResponse.getNamedItem("resultDescription").getTextContent());
        }
      }
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    } catch (ClassCastException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } finally {
      if (output != null) {
        output.close();
      }
      if (input != null) {
        input.close();
      }
    }

    // A -1 result here means the server was reachable but sent no usable response element.
    // Connection failures are thrown as IOException instead.
    return new Result(-1, "Unknown error occured");
  }

  /**
   * POSTS A FEEDBACK INTO THE DATABASE
   *
   * @param articleId
   *     the resource's unique identifier
   * @param guestUsername
   *     the writing user's username
   * @param guestEmail
   *     the writing user's email address
   * @param guestWebpage
   *     the writing user's webpage
   * @param articleComment
   *     the message to be uploaded
   * @param privacyPolicyAccepted
   *     true if the user has accepted the privacy policy
   * @return the server's result, or a result with code -1 if no result was received
   */
  public static Result postFeedback(
      int articleId,
      String guestUsername,
      String guestEmail,
      String guestWebpage,
      String articleComment,
      boolean privacyPolicyAccepted) throws IOException, ParserConfigurationException {

    // Sends an insert request holding an articleCommentRecord with six typed child fields in a
    // fixed order, using the same transport and result parsing as the other request methods.
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

    Element xmlRequest = doc.createElement("request");
    xmlRequest.setAttribute("action", "insert");
    xmlRequest.setAttribute("language_id", Starter.getApplication().getID("language_id"));

    Element xmlArticleCommentRecord = doc.createElement("articleCommentRecord");
    xmlArticleCommentRecord.setAttribute("type", "record");

    Element articleCommentRecordArticleId = doc.createElement("article_id");
    articleCommentRecordArticleId.setAttribute("type", "integer");
    // The integer id is sent as its decimal text, for example 42 becomes "42".
    articleCommentRecordArticleId.appendChild(doc.createTextNode(articleId + ""));

    Element articleCommentRecordGuestUsername = doc.createElement("guest_username");
    articleCommentRecordGuestUsername.setAttribute("type", "string");
    articleCommentRecordGuestUsername.appendChild(doc.createTextNode(guestUsername));

    Element articleCommentRecordGuestEmail = doc.createElement("guest_email");
    articleCommentRecordGuestEmail.setAttribute("type", "string");
    articleCommentRecordGuestEmail.appendChild(doc.createTextNode(guestEmail));

    Element articleCommentRecordGuestWebpage = doc.createElement("guest_webpage");
    articleCommentRecordGuestWebpage.setAttribute("type", "string");
    articleCommentRecordGuestWebpage.appendChild(doc.createTextNode(guestWebpage));

    Element articleCommentRecordArticleComment = doc.createElement("article_comment");
    articleCommentRecordArticleComment.setAttribute("type", "string");
    articleCommentRecordArticleComment.appendChild(doc.createTextNode(articleComment));

    Element articleCommentRecordPrivacyPolicyAccepted = doc.createElement("privacy_policy_accepted");
    articleCommentRecordPrivacyPolicyAccepted.setAttribute("type", "boolean");
    // String.valueOf renders the flag as "true" or "false", matching the "boolean" type attribute.
    articleCommentRecordPrivacyPolicyAccepted.appendChild(doc.createTextNode(String.valueOf(privacyPolicyAccepted)));

    xmlArticleCommentRecord.appendChild(articleCommentRecordArticleId);
    xmlArticleCommentRecord.appendChild(articleCommentRecordGuestUsername);
    xmlArticleCommentRecord.appendChild(articleCommentRecordGuestEmail);
    xmlArticleCommentRecord.appendChild(articleCommentRecordGuestWebpage);
    xmlArticleCommentRecord.appendChild(articleCommentRecordArticleComment);
    xmlArticleCommentRecord.appendChild(articleCommentRecordPrivacyPolicyAccepted);

    xmlRequest.appendChild(xmlArticleCommentRecord);
    doc.appendChild(xmlRequest);

    // A fresh connection is opened per call; connections are not reused between requests.
    URLConnection connection = openConnection();
    OutputStream output = connection.getOutputStream();
    InputStream input = null;

    try {
      DOMImplementationLS impl = (DOMImplementationLS) DOMImplementationRegistry.newInstance()
          .getDOMImplementation("XML 3.0").getFeature("LS", "3.0");
      LSSerializer serialiser = impl.createLSSerializer();
      LSOutput output2 = impl.createLSOutput();
      output2.setByteStream(output);
      serialiser.write(doc, output2);
      output.close();

      input = connection.getInputStream();
      Document xml = newResponseBuilder().parse(input);
      xml.getDocumentElement().normalize();

      NodeList nList = xml.getElementsByTagName("response");
      for (int i = 0; i < nList.getLength(); i++) {
        NamedNodeMap xmlResponse = nList.item(i).getAttributes();

        if (xmlResponse.getNamedItem("resultCode") != null) {
          return new NetworkHandler.Result(Integer.valueOf(xmlResponse.getNamedItem("resultCode").getTextContent()),
              xmlResponse.getNamedItem("resultDescription").getTextContent());
        }
      }
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    } catch (ClassCastException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } finally {
      if (output != null) {
        output.close();
      }
      if (input != null) {
        input.close();
      }
    }

    return new Result(-1, "Unknown error occured");
  }

  /**
   * GET APPLICATION DOWNLOAD INFORMATION
   *
   * @return String array with 3 elements:<br /> <code>[0]</code> = application's version string<br /> <code>[1]</code>
   *     = download's filename<br />
   *     <code>[2]</code> = update version history<br />
   *     or null if no matching download was found
   */
  private static String[] getApplicationDownloadInformation()
      throws MalformedURLException, IOException, ParserConfigurationException {
    // The update check is logged first and that result is ignored. An IOException from the log
    // call propagates and aborts the check before any download query is sent.
    NetworkHandler.doServerLog("Updatecheck");

    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

    Element xmlRequest = doc.createElement("request");
    xmlRequest.setAttribute("action", "retrieve");
    xmlRequest.setAttribute("language_id", Starter.getApplication().getID("language_id"));

    // Requests the download list filtered by one condition, language_id equals the application's
    // language id, inside an "and" filterset.
    Element xmlDownloadRecord = doc.createElement("downloadList");
    xmlDownloadRecord.setAttribute("type", "list");

    Element xmlFilterset = doc.createElement("filterset");
    xmlFilterset.setAttribute("type", "filterset");
    xmlFilterset.setAttribute("operator", "and");

    Element xmlFilter = doc.createElement("filter");
    xmlFilter.setAttribute("type", "filter");
    xmlFilter.setAttribute("field", "language_id");
    xmlFilter.setAttribute("operator", "equals");
    xmlFilter.setAttribute("value", Starter.getApplication().getID("language_id"));
    xmlFilter.setAttribute("valuetype", "integer");

    xmlRequest.appendChild(xmlDownloadRecord);
    xmlDownloadRecord.appendChild(xmlFilterset);
    xmlFilterset.appendChild(xmlFilter);
    doc.appendChild(xmlRequest);

    URLConnection connection = openConnection();
    OutputStream output = connection.getOutputStream();
    InputStream input = null;

    try {
      DOMImplementationLS impl = (DOMImplementationLS) DOMImplementationRegistry.newInstance()
          .getDOMImplementation("XML 3.0").getFeature("LS", "3.0");
      LSSerializer serialiser = impl.createLSSerializer();
      LSOutput output2 = impl.createLSOutput();
      output2.setByteStream(output);
      serialiser.write(doc, output2);
      output.close();

      input = connection.getInputStream();
      Document xml = newResponseBuilder().parse(input);
      xml.getDocumentElement().normalize();

      // The three lists are read in parallel by index, so the i-th version, filename and history
      // are assumed to describe the same download.
      NodeList xmlVersion = xml.getElementsByTagName("version");
      NodeList xmlDownloadFileName = xml.getElementsByTagName("download_file_name");
      NodeList xmlVersionHistory = xml.getElementsByTagName("version_history");
      List<String> returnList = new ArrayList<String>();

      // On any other platform the marker stays empty, so filenames must contain "-." to match.
      String compareString = "";
      if (Starter.getApplication().getPlatform() == Platform.MACOS) {
        compareString = "mac";
      } else if (Starter.getApplication().getPlatform() == Platform.WINDOWS) {
        compareString = "win";
      } else if (Starter.getApplication().getPlatform() == Platform.LINUX) {
        compareString = "linux";
      }

      double currentVersion = 0.0d;
      boolean downloadFound = false;
      // A filename matches if its lowercase form starts with the application name with whitespace
      // removed and lowercased, and if it contains "-" plus the platform marker plus ".". Example:
      // name "My App" on Windows gives prefix "myapp", so "MyApp-2.1-win.zip" matches. The marker
      // check is case-sensitive, so "MyApp-2.1-WIN.zip" does not.
      for (int tmpItem = 0; tmpItem < xmlDownloadFileName.getLength(); tmpItem++) {
        if (xmlDownloadFileName.item(tmpItem).getTextContent() != null && xmlDownloadFileName.item(tmpItem)
            .getTextContent().toLowerCase()
            .startsWith(Starter.getApplication().getApplicationName().replaceAll("\\s", "").toLowerCase())
            && xmlDownloadFileName.item(tmpItem).getTextContent().contains("-" + compareString + ".")) {
          // Uses a strict greater-than, so among equal versions the first listed wins. Because
          // currentVersion starts at 0.0, a download with version 0 or lower is never chosen.
          // Non-numeric version text throws NumberFormatException, which is not caught.
          if (Double.valueOf(xmlVersion.item(tmpItem).getTextContent()) > currentVersion) {
            currentVersion = Double.valueOf(xmlVersion.item(tmpItem).getTextContent());

            // Clearing before adding keeps only the best match so far, so the list holds exactly
            // version, filename and history in that order.
            returnList.clear();
            returnList.add(xmlVersion.item(tmpItem).getTextContent());
            returnList.add(xmlDownloadFileName.item(tmpItem).getTextContent());
            returnList.add(xmlVersionHistory.item(tmpItem).getTextContent());

            downloadFound = true;
          }
        }
      }

      // Null when nothing matched; the public getters then return null too.
      if (!downloadFound) {
        return null;
      } else {
        return returnList.toArray(new String[0]);
      }

    } catch (ParserConfigurationException e) {
      // Unlike the other request methods, every caught exception here returns null, so callers
      // cannot tell a failure from no matching download.
      e.printStackTrace();
      return null;
    } catch (SAXException e) {
      e.printStackTrace();
      return null;
    } catch (ClassCastException e) {
      e.printStackTrace();
      return null;
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      return null;
    } catch (InstantiationException e) {
      e.printStackTrace();
      return null;
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      return null;
    } finally {
      if (output != null) {
        output.close();
      }
      if (input != null) {
        input.close();
      }
    }
  }

  /**
   * Creates a document builder for server responses that does not resolve external entities or DTDs.
   */
  private static DocumentBuilder newResponseBuilder() throws ParserConfigurationException {
    // Every external entity or DTD reference in a reply resolves to an empty stream, so parsing
    // never fetches outside resources named by the response.
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    builder.setEntityResolver(new EntityResolver() {
      @Override
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    });
    return builder;
  }

  /**
   * The server URL is read from the system property "de.welribex.base.serverUrl" on each call,
   * falling back to the built-in default. setDoOutput must be true, or getOutputStream refuses to
   * write the request body.
   */
  private static URLConnection openConnection() throws MalformedURLException, IOException {
    URLConnection connection = new URL(System.getProperty("de.welribex.base.serverUrl", "https://server.example")).openConnection();
    connection.setDoInput(true);
    connection.setDoOutput(true);
    return connection;
  }

  /**
   * A return container for server-sided request results.
   */
  public static class Result {
    /**
     * The result's code.
     */
    private int resultCode;
    /**
     * The result's description.
     */
    private String resultDescription;

    /**
     * Instantiates a new {@link Result} object with the given code and the description.
     *
     * @param code
     *     the returned code
     * @param description
     *     the returned description
     */
    public Result(int code, String description) {
      // Codes come from the server's resultCode attribute, except -1, which the request methods in
      // this class create when no usable response was received.
      this.resultCode = code;
      this.resultDescription = description;
    }

    /**
     * Gets the result's code.
     *
     * @return the code
     */
    public int getResultCode() {
      return resultCode;
    }

    /**
     * Gets the result's description.
     *
     * @return the description
     */
    public String getResultDescription() {
      return resultDescription;
    }
  }
}
