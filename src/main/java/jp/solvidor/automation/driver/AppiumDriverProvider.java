/*
 * Builds an Appium mobile driver for Selenide. Capabilities come from a YAML classpath resource,
 * and any "appium."-prefixed system properties are laid over them. A local Appium server is then
 * started, and an Android or iOS driver connects to its URL, depending on platformName.
 */
package jp.solvidor.automation.driver;

import com.codeborne.selenide.WebDriverProvider;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;
import io.appium.java_client.service.local.AppiumDriverLocalService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.yaml.snakeyaml.Yaml;

public class AppiumDriverProvider implements WebDriverProvider {
    private static final String CONFIG_PATH_KEY = "appium.capabilities.path";
    /**
     * Holds the server most recently started by createDriver; each call starts a new one and
     * overwrites this reference.
     */
    private static AppiumDriverLocalService service;

    @Override
    public WebDriver createDriver(DesiredCapabilities desiredCapabilities) {
        // The desiredCapabilities argument is not used; only the YAML file and system properties
        // shape the session.
        DesiredCapabilities capabilities = readCapabilities();
        service = AppiumDriverLocalService.buildDefaultService();
        service.start();
        // Any platformName other than exactly "Android" gets an IOSDriver; if platformName is
        // absent, getCapability returns null and the equals call throws NullPointerException.
        if (capabilities.getCapability("platformName").equals("Android"))
            return new AndroidDriver(service.getUrl(), capabilities);
        else
            return new IOSDriver(service.getUrl(), capabilities);
    }

    private DesiredCapabilities readCapabilities() {
        // デフォルトでは同じクラス名のディレクトリ下の capabilities.yml を読む
        // プロパティ appium.capabilities.path でパスを変更可能
        // （./ から始まる相対パス、/ から始まる絶対パスの指定どちらにも対応する
        String capabilitiesConfigDir = this.getClass().getCanonicalName().replaceAll("\\.", "/");
        // Example: "/jp/solvidor/automation/driver/AppiumDriverProvider/capabilities.yml".
        String capabilitiesConfigPath = String.format("/%s/capabilities.yml", capabilitiesConfigDir);

        // A value without a slash is a file name in the default directory, so "dev.yml" becomes
        // "/jp/solvidor/automation/driver/AppiumDriverProvider/dev.yml". A value with a slash is
        // used as is and resolved as a classpath resource: from the root when it starts with "/",
        // otherwise relative to this class's package.
        if (System.getProperties().containsKey(CONFIG_PATH_KEY)) {
            String path= System.getProperty(CONFIG_PATH_KEY);
            if (path.contains("/")) {
                capabilitiesConfigPath = path;
            } else {
                capabilitiesConfigPath = String.format("/%s/%s", capabilitiesConfigDir, path);
            }
        }

        Map<String, Object> capabilitiesMap;
        // try-with-resources closes the stream once the YAML has been parsed.
        try (InputStream stream = this.getClass().getResourceAsStream(capabilitiesConfigPath)) {
            // The YAML top level must be a mapping; each key becomes a capability name with its
            // value unchanged.
            capabilitiesMap = new Yaml().load(stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        DesiredCapabilities capabilities = new DesiredCapabilities();

        for (Map.Entry<String, Object> entry : capabilitiesMap.entrySet()) {
            capabilities.setCapability(entry.getKey(), entry.getValue());
        }

        // Runs after the file entries, so a property overrides a file capability of the same name.
        // For example, -Dappium.deviceName=X sets deviceName to "X", always as a String, even
        // where the YAML held a number. appium.capabilities.path also matches and is copied as
        // capability "capabilities.path".
        for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
            String key = (String) entry.getKey();
            if (key.startsWith("appium.")) {
                String trimmedKey = key.replaceFirst("appium\\.", "");
                capabilities.setCapability(trimmedKey, (String) entry.getValue());
            }
        }

        return capabilities;
    }
}
