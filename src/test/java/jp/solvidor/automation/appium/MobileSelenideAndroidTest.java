/*
 * Drives the MobileSelenide helpers on an Android session that Selenide opens through
 * AppiumDriverProvider. The driver is created by the first getWebDriver, shared by all tests in
 * the class, and closed after them. The server's page source is JSON, and screen and
 * assertRecorded read the record of commands from it. The iOS test class reuses Page, screen and
 * assertRecorded.
 */
package jp.solvidor.automation.appium;

import static com.codeborne.selenide.WebDriverRunner.getWebDriver;
import static jp.solvidor.automation.appium.MobileSelenide.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codeborne.selenide.Configuration;
import com.codeborne.selenide.WebDriverRunner;
import com.google.gson.Gson;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.android.AndroidElement;
import io.appium.java_client.ios.IOSDriver;
import io.appium.java_client.pagefactory.AndroidFindBy;
import io.appium.java_client.pagefactory.iOSFindBy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.solvidor.automation.appium.experimental.AndroidUtils;
import jp.solvidor.automation.driver.AppiumDriverProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.InvalidSelectorException;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.DesiredCapabilities;

/** Mobile helpers against the Appium stand-in (stubs/appium), with the Android capability file. */
public class MobileSelenideAndroidTest {

  /**
   * button has locators for both platforms, so the Android and iOS tests each resolve it
   * differently. title has no annotation.
   */
  static class Page {
    @AndroidFindBy(uiAutomator = "new UiSelector().text(\"OK\")")
    @iOSFindBy(accessibility = "title-label")
    MobileSelenideElement button;

    MobileSelenideElement title;
  }

  @BeforeClass
  public static void useAppium() {
    // Setting the provider opens nothing: the driver starts on the first getWebDriver call.
    Configuration.browser = AppiumDriverProvider.class.getName();
  }

  @AfterClass
  public static void close() {
    WebDriverRunner.closeWebDriver();
  }

  /** The stand-in's page source: the screen state with the record of what it received. */
  static Map<?, ?> screen() {
    return new Gson().fromJson(getWebDriver().getPageSource(), Map.class);
  }

  static void assertRecorded(String... entries) {
    List<?> record = (List<?>) screen().get("record");
    // indexOfSubList requires the entries to be adjacent and in order. With a record [a, b, c],
    // the entries (b, c) pass while (a, c) fail. The whole record is shown as the failure message.
    assertTrue(record.toString(), Collections.indexOfSubList(record, Arrays.asList(entries)) >= 0);
  }

  @Test
  public void providerPicksTheDriverByPlatformName() {
    assertTrue(getWebDriver() instanceof AndroidDriver);
    // The platformName property overrides the capability file for this one driver. It is cleared
    // in finally so that later sessions are Android again.
    System.setProperty("appium.platformName", "iOS");
    try {
      // createDriver is called directly, outside Selenide, so this test has to quit the driver
      // itself.
      WebDriver driver = new AppiumDriverProvider().createDriver(new DesiredCapabilities());
      assertTrue(driver instanceof IOSDriver);
      driver.quit();
    } finally {
      System.clearProperty("appium.platformName");
    }
  }

  @Test
  public void elementsAndTheirCommands() {
    assertEquals("Welcome", $a("title-label").getText());
    assertEquals("Welcome", getElement(byAndroidTextMatches("Wel.*")).getText());
    // On Android $m uses only its Android locator, so the iOS label "none" never matters.
    assertEquals("Welcome", $m(byAndroidText("Welcome"), byIOSLabel("none")).getText());

    MobileSelenideElement name = getElement(By.id("name"));
    name.setTextValue("Taro");
    assertEquals("Taro", name.getText());
    // On Android, setTextValue also sends a keycode after typing, and the iOS test checks that no
    // keycode is sent there.
    assertRecorded("keycode(66)");

    MobileSelenideElement ok = getElement(byAndroidText("OK"));
    // Each command returns the element, so they chain. The drag is recorded as one press, wait,
    // moveTo and release sequence.
    ok.tap().longPress().dragAndDropTo(getElement(By.id("cancel")));
    assertRecorded("tap(element=ok)", "longPress(element=ok,duration=3000)");
    assertRecorded("press(element=ok) wait(ms=3000) moveTo(element=cancel) release()");
    assertEquals("ok", ok.getId());
    assertTrue(ok.getWrappedElement() instanceof AndroidElement);
    assertFalse(getElement(byAndroidText("missing")).exists());
    // A broken XPath has to come out of exists() as InvalidSelectorException, not be reported as a
    // missing element.
    try {
      getElement(By.xpath("//[")).exists();
      throw new AssertionError("a broken locator was taken for a missing element");
    } catch (InvalidSelectorException expected) {
      // passed on after the retry
    }
    try {
      ok.doubleTap();
      throw new AssertionError("doubleTap ran on Android");
    } catch (UnsupportedOperationException expected) {
      // iOS only
    }
  }

  @Test
  public void mobilePageUsesAndroidAnnotationsOrTheFieldName() {
    Page page = mobilePage(Page.class);
    assertEquals("OK", page.button.getText());
    assertEquals("Welcome", page.title.getText());
  }

  @Test
  public void swipesAreClampedToTheScreen() {
    swipe(100, -200);
    swipe(1000, 10, 500, -50);
    swipeByRatio(0.5, 0.5, 0.1, 0.1);
    swipe(getElement(By.id("title")), 1, 2, 3, 4);
    // The expectations imply a 1080 by 1920 window. swipeByRatio(0.5, 0.5, 0.1, 0.1) starts at
    // 0.5×1080=540 and 0.5×1920=960 and moves to 0.1×1080=108 and 0.1×1920=192. The element swipe
    // keeps its offsets relative to the element.
    assertRecorded("press(x=540,y=960) moveTo(x=100,y=-200) release()",
        "press(x=1000,y=10) moveTo(x=79,y=-9) release()",
        "press(x=540,y=960) moveTo(x=108,y=192) release()",
        "press(element=title,x=1,y=2) moveTo(x=3,y=4) release()");
  }

  @Test
  public void scrollToFindsByAndroidText() {
    // On Android scrollTo searches by its first argument, the Android text, and ignores the iOS
    // label.
    assertEquals("Far item", scrollTo("Far item", "none").getText());
  }

  @Test
  public void alertsTapTheButtonByText() {
    confirmAlert("OK");
    dismissAlert("Cancel");
    // Both alert helpers tap the element whose text matches, in the order they were called.
    assertRecorded("tap(element=ok)", "tap(element=cancel)");
  }

  @Test
  public void switchToWebViewAndBack() {
    AppiumDriver<?> driver = (AppiumDriver<?>) getWebDriver();
    // switchToWebView returns the context that was active before it switched.
    assertEquals("NATIVE_APP", switchToWebView());
    assertEquals("WEBVIEW_app", driver.getContext());
    switchToContext("NATIVE_APP");
    assertEquals("NATIVE_APP", driver.getContext());
  }

  @Test
  public void coordinatesAreScaledToTheWindow() {
    // The driver is started first, because getPoint scales the declared coordinates to the open
    // window.
    getWebDriver();
    assertEquals(new Point(1000, 1800), CoordinateUtils.getPoint("searchKey"));
    try {
      CoordinateUtils.getPoint("unknown");
      throw new AssertionError("no IllegalArgumentException");
    } catch (IllegalArgumentException expected) {
      // not declared in the coordinate files
    }
  }

  @Test
  public void searchTypesWithTheUnicodeImeAndPressesTheSearchKey() {
    AndroidUtils.search(By.id("search"), "coffee");
    assertEquals("coffee", getElement(By.id("search")).getText());
    // The record shows the full order for search: switch to the Unicode IME, type, send the
    // keycode, switch back to the Latin IME, tap the field, then tap the searchKey point (1000,
    // 1800) and wait a second.
    assertRecorded("ime(io.appium.android.ime/.UnicodeIME)", "keycode(66)",
        "ime(com.android.inputmethod.latin/.LatinIME)", "press(element=search) release()",
        "press(x=1000,y=1800) release() wait(ms=1000)");
  }
}
