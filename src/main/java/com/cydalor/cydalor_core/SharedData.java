/*
 * Keeps the state that the app's screens share for one process, as fields of the Application
 * object. Replies arrive as XML text; the DOM parser reads them and helper methods query them by
 * XPath, answering with an empty string or an empty node list instead of failing. The app feed is
 * set first and survives sign-out. A login reply fills in the ticket, signing key and web session
 * cookie, later replies may replace the accounts and menu, and clearSession returns to the state
 * before sign-in. Session timing and the status drawer's refresh schedule are kept as Dates and
 * compared with the current time.
 */
package com.cydalor.cydalor_core;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

/**
 * The application: what the screens share while the app runs. The app feed (lower-case
 * <appfeed>, fetched before sign-in), the login reply (upper-case <APPFEED>: status, ticket,
 * signing key, menu, accounts, timeout) and the session state. Text getters answer "" rather than
 * null.
 */
public class SharedData extends Application {
    /** The default URL parameter of the web pages ("name=value"). */
    public static final String ORG_PARAM = "cu=CYDALOR";
    /** The web session cookie ("name=value"). */
    public static String sessionCookie = "";

    /**
     * The raw feed text is kept with its parsed form, and setAppFeed updates both along with the
     * service URL.
     */
    private String appFeed = "";
    private Document appFeedDocument;
    private String serviceUrl = "";
    private String loginFeed = "";
    private Document loginDocument;
    private Document menuDocument;
    /**
     * Only parseAccounts refills this list and resetLoginState empties it; getAccounts filters it.
     */
    private final List<DepositAccount> accounts = new ArrayList<>();
    private NodeList messages, settings, links;
    private String lastResponse = "";

    private String userName = "", password = "", loginId = "", org = "", ticket = "", credential = "";
    private String deviceCookie = "", envInfo = "", member = "", memberLabel = "", errorMessage = "", lastStatus = "";
    private String savedCookies = "", compassFeed = "";
    /**
     * Keeps insertion order, and adding a name again replaces its value in place.
     */
    private final Map<String, String> urlParams = new LinkedHashMap<>();
    private boolean loggedIn, sessionActive;
    private Date sessionStart, lastActive, nextCompassRefresh;
    /**
     * Defaults: an idle timeout of 900 s (15 minutes) and 300 s between status drawer refreshes.
     */
    private int timeoutSeconds = 900, compassInterval = 300, drawerWidth, refreshFlag;

    // ---- app identity

    private PackageInfo packageInfo() {
        // When the package cannot be found an empty PackageInfo is used, so the version name
        // becomes empty and the code 0.
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            return new PackageInfo();
        }
    }

    public String getVersionName() {
        String name = packageInfo().versionName;
        return name == null ? "" : name;
    }

    public int getVersionCode() {
        return packageInfo().versionCode;
    }

    // ---- XML and XPath

    public Document parseXml(String xml) {
        // Null or empty text gives a null document without calling the parser.
        if (xml == null || xml.isEmpty()) {
            return null;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            // Malformed XML also gives null, and every reader below accepts a null document.
            return null;
        }
    }

    /** The text of the first match, "" when there is none. */
    public String getXPathText(Document document, String xpath) {
        if (document == null) {
            return "";
        }
        try {
            // String evaluation yields the text of the first matching node in document order, or
            // an empty string when none match.
            String text = XPathFactory.newInstance().newXPath().evaluate(xpath, document);
            return text == null ? "" : text.trim();
        } catch (Exception e) {
            return "";
        }
    }

    public String getXPathText(String xml, String xpath) {
        // Parses the text on every call, so several lookups in one reply are cheaper through a
        // Document.
        return getXPathText(parseXml(xml), xpath);
    }

    /** The matching nodes, an empty list when there are none. */
    public NodeList getXPathNodes(Document document, String xpath) {
        try {
            if (document != null) {
                return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
            }
        } catch (Exception ignored) {
        }
        // Builds an empty NodeList by asking a one-element document for a tag it lacks, so callers
        // can call getLength without checking for null.
        return parseXml("<none/>").getElementsByTagName("nothing");
    }

    // ---- app feed

    /** Reads the service URL from a fetched app feed; "" when the feed is not usable. */
    public String parseFeedInfo(String feedXml) {
        // Only reads the URL and stores nothing, unlike setAppFeed. The path is lower-case and
        // XPath names are case-sensitive, so an upper-case <APPFEED> reply gives an empty string.
        return getXPathText(parseXml(feedXml), "/appfeed/serviceurl");
    }

    public void setAppFeed(String feedXml) {
        // Null is kept as empty text, which parses to a null document and an empty service URL.
        appFeed = feedXml == null ? "" : feedXml;
        appFeedDocument = parseXml(appFeed);
        serviceUrl = getXPathText(appFeedDocument, "/appfeed/serviceurl");
    }

    public String getAppFeed() {
        return appFeed;
    }

    public Document getAppFeedDocument() {
        return appFeedDocument;
    }

    public boolean isJsonFeed() {
        // True when the trimmed text starts with a brace; such a feed does not parse as XML, which
        // leaves the document null and the service URL empty.
        return appFeed.trim().startsWith("{");
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    // ---- status of a reply (<APPFEED><STATUS><CODE/><MESSAGE/></STATUS>)

    public String getStatusCode(Document document) {
        // Also records the code for getLastStatus, and a reply without a status records an empty
        // string.
        lastStatus = getXPathText(document, "/APPFEED/STATUS/CODE");
        return lastStatus;
    }

    public String getStatusCode(String xml) {
        return getStatusCode(parseXml(xml));
    }

    public String getLastStatus() {
        return lastStatus;
    }

    // ---- login reply

    public void setLoginFeed(String xml) {
        loginFeed = xml == null ? "" : xml;
        // The text and its document always change together.
        loginDocument = parseXml(loginFeed);
    }

    public String getServerXml() {
        return loginFeed;
    }

    public Document getFeedDocument() {
        return loginDocument;
    }

    public String getFeedValue(String xpath) {
        return getXPathText(loginDocument, xpath);
    }

    /**
     * Takes the session values from a login reply (ticket, signing key, web session cookie);
     * false when the reply carries no ticket.
     */
    public boolean loadLoginFeed(String xml) {
        setLoginFeed(xml);
        // Read from the new reply; absent values become empty, and an empty ticket makes the
        // result false.
        ticket = getFeedValue("/APPFEED/TICKET");
        credential = getFeedValue("/APPFEED/SIGNKEY");
        // Writes the static sessionCookie, which is replaced even when the reply carries no
        // cookie.
        setSessionCookie(getFeedValue("/APPFEED/SESSION_COOKIE"));
        return !ticket.isEmpty();
    }

    /** Keeps a deposit or web reply that carries updated data (accounts, menu). */
    public void applyResponse(String xml) {
        // Accounts and menu are replaced only when the reply carries them, so a reply without them
        // leaves the earlier ones in place.
        lastResponse = xml == null ? "" : xml;
        Document document = parseXml(lastResponse);
        if (getXPathNodes(document, "/APPFEED/ACCOUNTS/ACCOUNT").getLength() > 0) {
            parseAccounts(lastResponse);
        }
        if (getXPathNodes(document, "/APPFEED/MENU").getLength() > 0) {
            // The whole reply becomes the menu document, with the menu still under /APPFEED/MENU.
            parseMenu(lastResponse);
        }
    }

    public void resetLoginState() {
        // Leaves the login reply, ticket and signing key as they are; only clearSession clears
        // those.
        accounts.clear();
        menuDocument = null;
        messages = settings = links = null;
    }

    public void parseMenu(String xml) {
        menuDocument = parseXml(xml);
    }

    public NodeList queryMenuNodes(String xpath) {
        // Returns null, not an empty list, when no menu has been set, so callers must check for
        // it.
        return menuDocument == null ? null : getXPathNodes(menuDocument, xpath);
    }

    public void parseAccounts(String xml) {
        // Replaces the list rather than merging into it, and a reply without ACCOUNT nodes empties
        // it.
        accounts.clear();
        Document document = parseXml(xml);
        NodeList nodes = getXPathNodes(document, "/APPFEED/ACCOUNTS/ACCOUNT");
        for (int i = 0; i < nodes.getLength(); i++) {
            DepositAccount account = new DepositAccount();
            // XPath positions count from 1, so index 0 reads ACCOUNT[1].
            account.accountNumber = getXPathText(document, "/APPFEED/ACCOUNTS/ACCOUNT[" + (i + 1) + "]/NUMBER");
            account.capabilities = getXPathText(document, "/APPFEED/ACCOUNTS/ACCOUNT[" + (i + 1) + "]/CAPABILITIES");
            accounts.add(account);
        }
    }

    /** The accounts that have the capability ("RDC", "BP"). */
    public List<DepositAccount> getAccounts(String capability) {
        List<DepositAccount> result = new ArrayList<>();
        for (DepositAccount account : accounts) {
            // Wrapping both sides in commas matches whole codes only: "RDC,BP" becomes ",RDC,BP,",
            // which contains ",BP,", but "XRDC" never matches "RDC". Spaces after commas are kept,
            // so "RDC, BP" does not match "BP".
            if (("," + account.capabilities + ",").contains("," + capability + ",")) {
                result.add(account);
            }
        }
        return result;
    }

    public void parseMessages(String xml) {
        // Each call replaces the stored list. An unparsable reply gives an empty list, while
        // resetLoginState sets the list to null.
        messages = getXPathNodes(parseXml(xml), "/APPFEED/MESSAGES/MESSAGE");
    }

    public void parseSettings(String xml) {
        settings = getXPathNodes(parseXml(xml), "/APPFEED/SETTINGS/*");
    }

    public void parseLinks(String xml) {
        links = getXPathNodes(parseXml(xml), "/APPFEED/LINKS/LINK");
    }

    /** The RDC vendor comes from the page's parameters rather than from the menu. */
    public boolean usesQueryStringVendor() {
        // The path mixes upper-case APPFEED with lower-case menu elements, and the result is true
        // when there is no login reply or no vendor text.
        return getFeedValue("/APPFEED/menu/rdc/rdcVendor/text()").isEmpty();
    }

    // ---- credentials and identity

    public void setCredentials(String userId, String password) {
        setUserName(userId);
        setPassword(password);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName == null ? "" : userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId == null ? "" : loginId;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org == null ? "" : org;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket == null ? "" : ticket;
    }

    /** The key that signs this session's requests (NetworkClient.signRequest). */
    public String getCredential() {
        return credential;
    }

    public void setDeviceCookie(String deviceCookie) {
        this.deviceCookie = deviceCookie == null ? "" : deviceCookie;
    }

    public String getDeviceCookie() {
        return deviceCookie;
    }

    public void setEnvInfo(String envInfo) {
        this.envInfo = envInfo == null ? "" : envInfo;
    }

    public void setMember(String member) {
        this.member = member == null ? "" : member;
    }

    public void setMemberLabel(String memberLabel) {
        this.memberLabel = memberLabel == null ? "" : memberLabel;
    }

    public String getUserParamName() {
        // The name is "member" only when a member value is set, and empty otherwise.
        return member.isEmpty() ? "" : "member";
    }

    public String getUserParamValue() {
        return member;
    }

    /** A value of the page parameter the login reply names (/APPFEED/PARAM/name, content). */
    public String getParamValue(String key) {
        // The key goes into the XPath as it stands, so it must be a valid element name.
        return getFeedValue("/APPFEED/PARAM/" + key);
    }

    public void addUrlParam(String name, String value) {
        urlParams.put(name, value);
    }

    /**
     * E.g. "page?a=1" gives "&", while "page" or null gives "?".
     */
    public String getUrlSeparator(String url) {
        return url != null && url.contains("?") ? "&" : "?";
    }

    // ---- session

    public void setLoggedIn(boolean loggedIn) {
        // Signing in also marks the session active and starts both clocks; signing out through
        // this method keeps the times, which clearSession resets.
        this.loggedIn = loggedIn;
        this.sessionActive = loggedIn;
        if (loggedIn) {
            sessionStart = new Date();
            lastActive = sessionStart;
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    /** Clears the signed-in state; the app feed stays. */
    public void clearSession() {
        // The feed text is set aside and applied again at the end, so the app feed, its document
        // and its service URL come through sign-out intact.
        String feed = appFeed;
        loggedIn = sessionActive = false;
        sessionStart = lastActive = nextCompassRefresh = null;
        // The device cookie, org, saved cookies, error message, timeout and refresh interval are
        // kept across sign-out.
        userName = password = loginId = ticket = credential = member = memberLabel = envInfo = compassFeed = "";
        setLoginFeed("");
        resetLoginState();
        urlParams.clear();
        sessionCookie = "";
        setAppFeed(feed);
    }

    /** Parses what a restarted process kept (the login reply) again. */
    public void ensureInitialized() {
        // Parses again only when the text is present but its document is not; text that fails to
        // parse is still unparsed afterwards.
        if (loginDocument == null && !loginFeed.isEmpty()) {
            setLoginFeed(loginFeed);
        }
    }

    public void updateLastActive() {
        lastActive = new Date();
    }

    public Date getLastActiveTime() {
        // With no recorded activity the current time comes back, so the idle time reads as zero.
        return lastActive == null ? new Date() : lastActive;
    }

    public Date getSessionStart() {
        return sessionStart;
    }

    public void setTimeout(String seconds) {
        try {
            // Null or non-numeric text keeps the previous value; e.g. " 600 " sets 600.
            timeoutSeconds = Integer.parseInt(seconds.trim());
        } catch (Exception ignored) {
        }
    }

    /** The idle time after which the session ends. */
    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public String getSessionCookie() {
        return sessionCookie;
    }

    public void setSessionCookie(String cookie) {
        // Writes the static field that every user of SharedData.sessionCookie shares.
        sessionCookie = cookie == null ? "" : cookie;
    }

    public void setSavedCookies(String cookies) {
        savedCookies = cookies == null ? "" : cookies;
    }

    public void setRefreshFlag(int flag) {
        refreshFlag = flag;
    }

    // ---- messages for the login screen

    public void setErrorMessage(String message) {
        errorMessage = message == null ? "" : message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    // ---- status (compass) drawer

    public String getCompassFeed() {
        return compassFeed;
    }

    public void setCompassFeed(String json) {
        compassFeed = json == null ? "" : json;
    }

    public boolean isCompassRefreshDue() {
        // Due when no time is set or when the current time is at or past it; e.g. a time 5 s ahead
        // is not yet due.
        return nextCompassRefresh == null || !new Date().before(nextCompassRefresh);
    }

    public Date getNextCompassRefresh() {
        // Computes the current time plus the interval without storing it; the caller passes it to
        // setCompassRefreshTime. The long literal stops seconds × 1000 from overflowing int.
        return new Date(System.currentTimeMillis() + compassInterval * 1000L);
    }

    public void setCompassRefreshTime(Date time) {
        nextCompassRefresh = time;
    }

    public void setCompassUpdateInterval(int seconds) {
        // Affects only the times computed after the change.
        compassInterval = seconds;
    }

    // ---- UI

    public int getDrawerWidth() {
        return drawerWidth;
    }

    public void setDrawerWidth(int width) {
        drawerWidth = width;
    }
}
