/*
 * Repeats the helper checks on an iOS session, where the capability file is picked by its bare
 * name through a system property. It reuses Page, screen and assertRecorded from the Android test.
 * Each call checks the iOS branch of a helper: label locators, doubleTap, mobile: scroll, and the
 * alert commands.
 */
package jp.solvidor.automation.appium;

import static com.codeborne.selenide.WebDriverRunner.getWebDriver;
import static jp.solvidor.automation.appium.MobileSelenide.*;
import static jp.solvidor.automation.appium.MobileSelenideAndroidTest.assertRecorded;
import static jp.solvidor.automation.appium.MobileSelenideAndroidTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.codeborne.selenide.Configuration;
import com.codeborne.selenide.WebDriverRunner;

import io.appium.java_client.ios.IOSDriver;

import jp.solvidor.automation.driver.AppiumDriverProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;

/** Mobile helpers against the Appium stand-in, with the iOS capability file chosen by its bare name. */
public class MobileSelenideIOSTest {

  @BeforeClass
  public static void useIOS() {
    // Both settings must be in place before the first getWebDriver, because the capabilities are
    // read when the driver is created.
    System.setProperty("appium.capabilities.path", "ios.yml");
    Configuration.browser = AppiumDriverProvider.class.getName();
  }

  @AfterClass
  public static void close() {
    WebDriverRunner.closeWebDriver();
    // The property is cleared after the driver closes, so later classes fall back to the default
    // capability file.
    System.clearProperty("appium.capabilities.path");
  }

  @Test
  public void elementsAndTheirCommands() {
    assertTrue(getWebDriver() instanceof IOSDriver);
    assertEquals("Welcome", getElement(byIOSLabel("Welcome")).getText());
    assertEquals("Welcome", getElement(byIOSLabelMatches("Wel.*")).getText());
    assertEquals("Welcome", $m(byAndroidText("none"), byIOSLabel("Welcome")).getText());

    MobileSelenideElement name = getElement(By.id("name"));
    name.setTextValue("Hanako");
    assertEquals("Hanako", name.getText());
    getElement(byIOSLabel("Welcome")).doubleTap();
    assertRecorded("doubleTap(element=title)");
    // iOS text entry must not send the Android keycode.
    assertFalse(screen().get("record").toString().contains("keycode"));
  }

  @Test
  public void mobilePageUsesIOSAnnotations() {
    // On iOS the button is found through its iOSFindBy accessibility locator, which points at the
    // title label, so the text is "Welcome".
    assertEquals("Welcome", mobilePage(MobileSelenideAndroidTest.Page.class).button.getText());
  }

  @Test
  public void scrollToRunsMobileScroll() {
    assertEquals("Far item", scrollTo("none", "Far item").getText());
    // On iOS scrollTo uses its second argument and turns it into a label predicate for the mobile:
    // scroll script.
    assertRecorded("script(mobile: scroll [{\"predicateString\":\"label == 'Far item'\"}])");
  }

  @Test
  public void alertsAreAcceptedOrDismissed() {
    confirmAlert("OK");
    assertNull(screen().get("alert"));
    // Closing the driver means that dismissAlert runs in a new session with its own record, so the
    // dismissAlert entry can only come from that call.
    WebDriverRunner.closeWebDriver();
    dismissAlert("Cancel");
    assertNull(screen().get("alert"));
    assertRecorded("dismissAlert");
  }

  @Test(expected = RuntimeException.class)
  public void switchToWebViewNeedsAWebView() {
    // The iOS screen offers no web view, so switchToWebView fails with an unchecked exception.
    switchToWebView();
  }
}
