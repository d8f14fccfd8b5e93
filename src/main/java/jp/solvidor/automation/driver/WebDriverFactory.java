/*
 * Creates local browser drivers. Each builder, except those for legacy Firefox and Safari, first
 * points the matching webdriver system property at a binary under ../drivers/<os>/, resolved
 * against the working directory. It then adjusts the capabilities and starts the browser. The two
 * desktop Chrome builders share one argument set, and the headless one adds --headless and
 * --disable-gpu. The phone-emulation builder uses a mobileEmulation map built from Configuration
 * instead. Path helpers throw IllegalArgumentException on an unsupported OS, and Edge and IE are
 * Windows-only.
 */
package jp.solvidor.automation.driver;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.solvidor.automation.util.Configuration;

import org.apache.tools.ant.taskdefs.condition.Os;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.safari.SafariDriver;

public class WebDriverFactory {
    /**
     * Changes the caller's capabilities object by replacing any existing goog:chromeOptions with
     * the options built here.
     */
    public static WebDriver createChromeDriver(DesiredCapabilities cap) {
        // The property has to be set before the ChromeDriver is constructed, because the driver
        // service looks up the binary location from it when it starts.
        System.setProperty("webdriver.chrome.driver", chromeDriverPath());
        ChromeOptions options = new ChromeOptions();

        options.addArguments("-incognito");
        options.addArguments("--disable-popup-blocking");
        options.addArguments("no-sandbox");
        options.addArguments("ignore-certificate-errors");
        options.addArguments("--allow-running-insecure-content");
        cap.setCapability("goog:chromeOptions", options);

        return new ChromeDriver(cap);
    }

    public static WebDriver createHeadlessChromeDriver(DesiredCapabilities cap) {
        System.setProperty("webdriver.chrome.driver", chromeDriverPath());
        ChromeOptions options = new ChromeOptions();

        options.addArguments("-incognito");
        options.addArguments("--disable-popup-blocking");
        options.addArguments("no-sandbox");
        options.addArguments("ignore-certificate-errors");
        options.addArguments("--allow-running-insecure-content");
        // Adds only --headless and --disable-gpu to the desktop argument set; everything else
        // matches createChromeDriver.
        options.addArguments("--headless");
        options.addArguments("--disable-gpu");
        cap.setCapability("goog:chromeOptions", options);

        return new ChromeDriver(cap);
    }

    /**
     * Sets only mobileEmulation, so none of the incognito, sandbox or certificate arguments of the
     * other Chrome builders apply here.
     */
    public static WebDriver createSPEmulateChromeDriver(DesiredCapabilities desiredCapabilities) {
        System.setProperty("webdriver.chrome.driver", chromeDriverPath());

        // スマートフォン表示を有効化
        Map<String, Object> mobileEmulation = new HashMap<>();
        Configuration config = Configuration.getInstance();

        Map<String, Object> deviceMetrics = new HashMap<>();
        // Each metric must be an integer string, and a null value or text like "375px" throws
        // NumberFormatException.
        deviceMetrics.put("width", Integer.parseInt(config.get("device.width")));
        deviceMetrics.put("height", Integer.parseInt(config.get("device.height")));
        // The pixel ratio is parsed as an integer, so a fractional value such as "2.5" is rejected
        // instead of rounded.
        deviceMetrics.put("pixelRatio", Integer.parseInt(config.get("device.pixelRatio")));

        mobileEmulation.put("userAgent", config.get("device.userAgent"));
        mobileEmulation.put("deviceMetrics", deviceMetrics);

        Map<String, Object> chromeOptions = new HashMap<>();
        chromeOptions.put("mobileEmulation", mobileEmulation);
        desiredCapabilities.setCapability("goog:chromeOptions", chromeOptions);
        // A plain options map carries no browser name, and ChromeDriver refuses a session without one.
        desiredCapabilities.setBrowserName("chrome");

        return new ChromeDriver(desiredCapabilities);
    }

    /**
     * Edge gets the caller's capabilities unchanged; edgeDriverPath throws on any OS other than
     * Windows before the driver is built.
     */
    public static WebDriver createEgeDriver(DesiredCapabilities cap) {
        System.setProperty("webdriver.edge.driver", edgeDriverPath());
        return new EdgeDriver(cap);
    }

    public static WebDriver createGeckoDriver(DesiredCapabilities cap) {
        System.setProperty("webdriver.gecko.driver", geckoDriverPath());
        // Setting marionette to true makes FirefoxDriver drive the browser through geckodriver.
        cap.setCapability("marionette", true);
        return new FirefoxDriver(cap);
    }

    public static WebDriver createIEDriver(DesiredCapabilities cap) {
        System.setProperty("webdriver.ie.driver", ieDriverPath());
        // IE_ENSURE_CLEAN_SESSION makes IE clear its cache, cookies and history for this session
        // before it starts.
        cap.setCapability(InternetExplorerDriver.IE_ENSURE_CLEAN_SESSION, true);
        return new InternetExplorerDriver(cap);
    }

    /**
     * The cap argument is ignored; a fresh Firefox capability set with marionette turned off is
     * used, and no driver-path property is set.
     */
    public static WebDriver createLegacyFirefoxDriver(DesiredCapabilities cap) {
        DesiredCapabilities capabilities = DesiredCapabilities.firefox();
        capabilities.setCapability("marionette",false);
        return new FirefoxDriver(capabilities);
    }

    /**
     * Sets no driver-path property and passes the capabilities straight to SafariDriver.
     */
    public static WebDriver createSafariDriver(DesiredCapabilities cap) {
        return new SafariDriver(cap);
    }

    private static String chromeDriverPath() {
        String path;
        // mac is tested before unix because Ant's "unix" family also matches macOS, so testing
        // unix first would hand macOS the Linux binary.
        if(Os.isFamily("mac")){
            path = "../drivers/mac/chromedriver";
        }else if(Os.isFamily("windows")){
            path = "../drivers/win/chromedriver.exe";
        } else if(Os.isFamily("unix")) {
            path = "../drivers/linux/chromedriver";
        }else {
            throw new IllegalArgumentException("実行環境に対応するドライバが存在しません");
        }
        // A relative path resolves against the JVM working directory; from /work/project it
        // becomes /work/project/../drivers/mac/chromedriver, which is not normalised.
        File file = new File(path);
        return file.getAbsolutePath();
    }

    private static String edgeDriverPath() {
        // Only Windows has an Edge binary here; any other OS gets IllegalArgumentException.
        if (Os.isFamily("windows")) {
            String path = "../drivers/win/MicrosoftWebDriver.exe";
            File file = new File(path);
            return file.getAbsolutePath();
        } else {
            throw new IllegalArgumentException("実行環境に対応するドライバが存在しません");
        }
    }

    private static String geckoDriverPath() {
        String path;
        // Same OS order as chromeDriverPath, for the same macOS-before-unix reason.
        if(Os.isFamily("mac")){
            path = "../drivers/mac/geckodriver";
        }else if(Os.isFamily("windows")){
            path = "../drivers/win/geckodriver.exe";
        } else if(Os.isFamily("unix")) {
            path = "../drivers/linux/geckodriver";
        } else {
            throw new IllegalArgumentException("実行環境に対応するドライバが存在しません");
        }
        File file = new File(path);
        return file.getAbsolutePath();
    }

    private static String ieDriverPath() {
        // Only Windows has an IE binary here; any other OS gets IllegalArgumentException.
        if (Os.isFamily("windows")) {
            String path = "../drivers/win/IEDriverServer.exe";
            File file = new File(path);
            return file.getAbsolutePath();
        } else {
            throw new IllegalArgumentException("実行環境に対応するドライバが存在しません");
        }
    }
}
