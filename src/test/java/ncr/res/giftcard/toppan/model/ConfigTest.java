/*
 * Loads the settings file from the working directory through JAXB, as GiftCardExample does, and
 * checks server, retry, timeout, database, log and server-name values against it.
 */
package ncr.res.giftcard.toppan.model;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.xml.bind.JAXB;

import org.junit.Test;

/**
 * 設定ファイルの読み込みのテスト
 */
public class ConfigTest {
    @Test
    public void theSettingsFileLoadsAndLeftOutElementsKeepTheirDefaults() {
        Config config = JAXB.unmarshal(new File(Config.FILENAME), Config.class);
        assertEquals("localhost", config.getServerAddress());
        assertEquals(13000, config.getServerPort());
        assertEquals(3, config.getConnectionRetryOver());
        assertEquals(5000, config.getResponseTimeout());
        assertEquals("org.h2.Driver", config.getDriver());
        assertEquals("run/log", config.getIowpath());
        assertEquals(60 * 1000, config.getNonActivityTimeout());
        assertEquals("A010", config.getMyServer());
    }
}
