/*
 * Checks each browser provider by having Selenide open a local HTML file and read the page back.
 * The driver is closed after every test, so the Configuration.browser set by the next test takes
 * effect. Edge and IE are only created directly, and an IllegalArgumentException from createDriver
 * is expected.
 */
package jp.solvidor.automation.driver;

import static com.codeborne.selenide.Selenide.$;
import static com.codeborne.selenide.Selenide.executeJavaScript;
import static com.codeborne.selenide.Selenide.open;
import static org.junit.Assert.assertEquals;

import com.codeborne.selenide.Configuration;
import com.codeborne.selenide.WebDriverRunner;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.openqa.selenium.remote.DesiredCapabilities;

public class BrowserDriverProviderTest {

  @After
  public void close() {
    // Selenide keeps reusing an open driver, so without this a later test would still run on the
    // previous browser.
    WebDriverRunner.closeWebDriver();
  }

  private static String page(String html) throws Exception {
    Path file = Files.createTempFile("page", ".html");
    Files.write(file, html.getBytes("UTF-8"));
    // A file URI lets the page load without any server.
    return file.toUri().toString();
  }

  private static void openAndRead(Class<?> provider) throws Exception {
    Configuration.browser = provider.getName();
    open(page("<h1 id='title'>Hello</h1>"));
    assertEquals("Hello", $("#title").getText());
  }

  @Test
  public void chromeOpensAPage() throws Exception {
    openAndRead(ChromeDriverProvider.class);
  }

  @Test
  public void headlessChromeOpensAPage() throws Exception {
    openAndRead(HeadlessChromeDriverProvider.class);
  }

  @Test
  public void spEmulateChromeUsesDeviceSettings() throws Exception {
    // These device.* properties are what the emulating provider reads to build its mobile
    // emulation.
    System.setProperty("device.width", "375");
    System.setProperty("device.height", "667");
    System.setProperty("device.pixelRatio", "2");
    System.setProperty("device.userAgent", "TestPhone/1.0");
    Configuration.browser = SPEmulateChromeDriverProvider.class.getName();
    open(page("<meta name='viewport' content='width=device-width'><p>sp</p>"));
    assertEquals("TestPhone/1.0", executeJavaScript("return navigator.userAgent"));
    // With the viewport meta set to width=device-width, innerWidth follows device.width. Selenide
    // returns JavaScript numbers as Long.
    assertEquals(375L, (long) executeJavaScript("return window.innerWidth"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void edgeNeedsWindows() {
    new EdgeDriverProvider().createDriver(new DesiredCapabilities());
  }

  @Test(expected = IllegalArgumentException.class)
  public void ieNeedsWindows() {
    new IEDriverProvider().createDriver(new DesiredCapabilities());
  }
}
