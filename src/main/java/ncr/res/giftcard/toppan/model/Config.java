/*
 * Holds the program's settings, bound by JAXB from a Config XML root element. With
 * XmlAccessType.NONE only the fields marked @XmlElement are bound. JAXB builds the object through
 * the no-arg constructor, so an element missing from the XML leaves its field initializer as the
 * default. Timeouts and intervals are in milliseconds as CenterAccess uses them, for
 * Socket.connect, setSoTimeout and Thread.sleep. The setters store values without any checks.
 */
package ncr.res.giftcard.toppan.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XMLにあるConfig情報を保持するクラス
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="Config")
public class Config {
    public final static String FILENAME = "toppan-gift.xml";
    /**
     * Also the initial value of revocatorPort below.
     */
    public final static int DEFAULT_REVOCATOR_PORT = 13080;
    /**
     * Port of the center that CenterAccess connects to; 13000 unless the XML sets it.
     */
    @XmlElement(name = "serverPort")
    int serverPort = 13000;
    @XmlElement(name = "serverAddress")
    String serverAddress;
    @XmlElement(name = "companyCode")
    String companyCode;
    /**
     * Per-attempt connect timeout for Socket.connect: 3*60*1000 = 180000 ms.
     */
    @XmlElement(name = "connectionTimeout")
    int connectionTimeout = 3 * 60 * 1000;
    /**
     * 60000 ms. After this long without a response, CenterAccess discards the socket before the
     * next send.
     */
    @XmlElement(name = "nonActivityTimeout")
    int nonActivityTimeout = 1 * 60 * 1000;
    /**
     * 30000 ms, applied as the socket read timeout before each exchange.
     */
    @XmlElement(name = "responseTimeout")
    int responseTimeout = 30 * 1000;
    /**
     * Pause after each failed connect attempt, 180000 ms. With an unlimited retry count this sets
     * the reconnect pace.
     */
    @XmlElement(name = "connectionRetryInterval")
    int connectionRetryInterval = 3 * 60 * 1000;
    @XmlElement(name = "connectionRetryOver")
    int connectionRetryOver = 0; // 繰り返し試行回数（0は無制限）
    @XmlElement(name = "revocatorPort")
    int revocatorPort = DEFAULT_REVOCATOR_PORT;
    @XmlElement(name = "readInterval")
    int readInterval = 5 * 60 * 1000;
    /**
     * Raw value; getMyServer supplies the fallback when it is unset.
     */
    @XmlElement(name = "myServer")
    String myServer;
    @XmlElement(name = "driver")
    String driver;
    @XmlElement(name = "jdbc")
    String jdbc;
    @XmlElement(name = "user")
    String user;
    @XmlElement(name = "password")
    String password;
    @XmlElement(name = "iowpath")
    String iowpath;
    /**
     * CenterAccess appends a separator and its program name, so this should name a directory.
     */
    @XmlElement(name = "snappath")
    String snappath;
    @XmlElement(name = "tracepath")
    String tracepath;
    @XmlElement(name = "spmpath")
    String spmpath;

    public void setServerPort(int val) {
        serverPort = val;
    }
    public int getServerPort() {
        return serverPort;
    }

    public void setServerAddress(String val) {
        serverAddress = val;
    }
    public String getServerAddress() {
        return serverAddress;
    }

    public void setCompanyCode(String val) {
        companyCode = val;
    }
    public String getCompanyCode() {
        return companyCode;
    }

    public void setConnectionTimeout(int val) {
        connectionTimeout = val;
    }
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setNonActivityTimeout(int val) {
        nonActivityTimeout = val;
    }
    public int getNonActivityTimeout() {
        return nonActivityTimeout;
    }

    public void setResponseTimeout(int val) {
        responseTimeout = val;
    }
    public int getResponseTimeout() {
        return responseTimeout;
    }

    public void setConnectionRetryInterval(int val) {
        connectionRetryInterval = val;
    }
    public int getConnectionRetryInterval() {
        return connectionRetryInterval;
    }

    public void setConnectionRetryOver(int val) {
        connectionRetryOver = val;
    }
    public int getConnectionRetryOver() {
        return connectionRetryOver;
    }

    public void setRevocatorPort(int val) {
        revocatorPort = val;
    }
    public int getRevocatorPort() {
        return revocatorPort;
    }

    public void setReadInterval(int val) {
        readInterval = val;
    }
    public int getReadInterval() {
        return readInterval;
    }

    public void setMyServer(String val) {
        myServer = val;
    }
    public String getMyServer() {
        // Both null and the empty string return "A010". Any other value, even whitespace, is
        // returned unchanged.
        return ((myServer != null && myServer.length()!= 0)? myServer: "A010");
    }

    public void setDriver(String val) {
        driver = val;
    }
    public String getDriver() {
        return driver;
    }

    public void setJdbc(String val) {
        jdbc = val;
    }
    public String getJdbc() {
        return jdbc;
    }

    public void setUser(String val) {
        user = val;
    }
    public String getUser() {
        return user;
    }

    public void setPassword(String val) {
        password = val;
    }
    public String getPassword() {
        return password;
    }

    public void setIowpath(String val) {
        iowpath = val;
    }
    public String getIowpath() {
        return iowpath;
    }

    public void setSnappath(String val) {
        snappath = val;
    }
    public String getSnappath() {
        return snappath;
    }

    public void setTracepath(String val) {
        tracepath = val;
    }
    public String getTracepath() {
        return tracepath;
    }

    public void setSpmpath(String val) {
        spmpath = val;
    }
    public String getSpmpath() {
        return spmpath;
    }
}
