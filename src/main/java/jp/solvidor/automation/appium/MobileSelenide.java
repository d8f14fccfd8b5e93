/*
 * Static helpers for Appium tests: building page objects, finding elements, swiping, handling
 * alerts and switching contexts, all on the driver that Selenide's WebDriverRunner currently
 * holds. Platform-specific behaviour is picked by instanceof checks on that driver. Element
 * lookups all end in MobileElementFinder.wrap and return MobileSelenideElement proxies. Every
 * swipe overload except the element one ends in the four-int swipe, which clamps the start and end
 * points inside the window before it builds a TouchAction.
 */
package jp.solvidor.automation.appium;

import com.codeborne.selenide.Selenide;
import com.codeborne.selenide.SelenidePageFactory;
import com.codeborne.selenide.WebDriverRunner;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.MobileBy;
import io.appium.java_client.TouchAction;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class MobileSelenide {

    /**
     * Builds the page object through its no-argument constructor, made accessible so that a
     * private constructor also works. Any failure, such as a missing constructor or one that
     * throws, is rethrown as a RuntimeException naming the class.
     */
    public static <PageObjectClass> PageObjectClass mobilePage(Class<PageObjectClass> pageObjectClass) {
        try {
            Constructor<PageObjectClass> constructor = pageObjectClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return mobilePage(constructor.newInstance());
        } catch (Exception e) {
            throw new RuntimeException("Failed to create new instance of " + pageObjectClass, e);
        }
    }

    public static <PageObjectClass, T extends PageObjectClass> PageObjectClass mobilePage(T pageObject) {
        // The custom decorator turns the page object's WebElement-typed fields into
        // MobileSelenideElement proxies, and the same instance is returned.
        SelenidePageFactory.initElements(new MobileSelenideFieldDecorator(WebDriverRunner.getWebDriver()), pageObject);
        return pageObject;
    }

    public static MobileSelenideElement $a(String accessibilityId) {
        return MobileElementFinder.wrap(MobileBy.AccessibilityId(accessibilityId));
    }

    /**
     * Any driver that is not an AndroidDriver, iOS included, gets iosSelector.
     */
    public static MobileSelenideElement $m(By androidSelector, By iosSelector) {
        WebDriver driver = WebDriverRunner.getWebDriver();
        if (driver instanceof AndroidDriver) {
            return getElement(androidSelector);
        } else {
            return getElement(iosSelector);
        }
    }

    public static By byAndroidText(String text) {
        // The text is placed inside the UiAutomator expression as given. For example, "OK"
        // produces new UiSelector().text("OK").
        return MobileBy.AndroidUIAutomator(String.format("new UiSelector().text(\"%s\")", text));
    }

    public static By byAndroidTextMatches(String regex) {
        return MobileBy.AndroidUIAutomator(String.format("new UiSelector().textMatches(\"%s\")", regex));
    }

    public static By byIOSLabel(String label) {
        // Builds an NSPredicate string. For example, "OK" produces label == 'OK'.
        return MobileBy.iOSNsPredicateString(String.format("label == '%s'", label));
    }

    public static By byIOSLabelMatches(String regex) {
        return MobileBy.iOSNsPredicateString(String.format("label MATCHES '%s'", regex));
    }

    public static MobileSelenideElement getElement(By selector) {
        return MobileElementFinder.wrap(selector);
    }

    /**
     * The current driver must be an AppiumDriver; any other driver makes this cast throw
     * ClassCastException.
     */
    public static TouchAction touchAction() {
        return new TouchAction((AppiumDriver) WebDriverRunner.getWebDriver());
    }

    /**
     * 画面中央点を始点とし、指定した距離だけずらした座標へ移動する
     * @param x x方向への移動距離(px)
     * @param y y方向への移動距離(px)
     */
    public static void swipe(int x, int y) {
        Dimension size = WebDriverRunner.getWebDriver().manage().window().getSize();
        // Example: with a 1080x1920 window, swipe(0, -500) presses at (540, 960) and moves toward
        // (540, 460).
        int centerX = size.getWidth() / 2;
        int centerY = size.getHeight() / 2;
        swipe(centerX, centerY, x, y);
    }


    public static void swipe(WebElement element, int startX, int startY, int moveX, int moveY) {
        // The start point is given relative to the element and is not clamped, unlike the other
        // swipe overloads.
        touchAction().press(element, startX, startY)
                     .moveTo(moveX, moveY)
                     .release()
                     .perform();
    }

    /**
     * 始点と移動距離を端末の横幅/縦幅に対する比率で指定してスワイプする。
     * @param startX 始点のx座標(0-1)
     * @param startY 始点のy座標(0-1)
     * @param moveX x方向への移動距離(0-1)
     * @param moveY y方向への移動距離(0-1)
     */
    public static void swipeByRatio(double startX, double startY, double moveX, double moveY) {
        Dimension size = WebDriverRunner.getWebDriver().manage().window().getSize();

        // Each ratio is multiplied by the window size and truncated. For example, with a width of
        // 1080, startX 0.5 gives 540 and moveX -0.3 gives -324.
        swipe((int) (size.getWidth() * startX),
              (int) (size.getHeight() * startY),
              (int) (size.getWidth() * moveX),
              (int) (size.getHeight() * moveY));
    }

    /**
     * 指定座標を始点とし、指定した距離だけずらした座標へ移動する
     * @param startX 始点のx座標
     * @param startY 始点のy座標
     * @param moveX startXからのx方向への移動距離
     * @param moveY startYからのy方向への移動距離
     * @see MobileSelenide#swipeByRatio(double, double, double, double)
     */
    public static void swipe(int startX, int startY, int moveX, int moveY){
        // 始点・終点が画面外にならないように補正する
        Dimension size = WebDriverRunner.getWebDriver().manage().window().getSize();
        int refinedStartX = refineCoordinate(startX, size.getWidth());
        int refinedStartY = refineCoordinate(startY, size.getHeight());
        // The end point is clamped after the move is added to the already clamped start. For
        // example, with a width of 1080, startX 500 and moveX 800 give 1300, which is clamped to
        // 1079.
        int endX = refineCoordinate(refinedStartX + moveX, size.getWidth());
        int endY = refineCoordinate(refinedStartY + moveY, size.getHeight());
        touchAction().press(refinedStartX, refinedStartY)
                        .moveTo(endX - refinedStartX, endY - refinedStartY)
                        .release()
                        .perform();
    }

    /**
     * Keeps a value within 1..max-1 and never on the window edge. For example, with max 1920, -5
     * becomes 1 and 2000 becomes 1919.
     */
    private static int refineCoordinate(int value, int max){
        if (value <= 0){
            value = 1;
        }else if (value >= max){
            value = max - 1;
        }
        return value;
    }

    /**
     * スクロールして要素を見つける。
     * @param androidText　UiAutomatorで使用する `text`
     * @param iOSLabel iOSPredicate string で使用する`label == 'hoge'`とかの'hoge'の部分
     * @return 指定したテキストをもつ要素
     */
    public static MobileSelenideElement scrollTo(String androidText, String iOSLabel) {

        if (WebDriverRunner.getWebDriver() instanceof IOSDriver) {
            // On iOS the "mobile: scroll" script scrolls until an element matching the label
            // predicate is visible. The element is then found by an XPath on the same label.
            JavascriptExecutor js = (JavascriptExecutor) WebDriverRunner.getWebDriver();
            HashMap<String, String> scrollObject = new HashMap<>();
            scrollObject.put("predicateString", String.format("label == '%s'", iOSLabel));
            js.executeScript("mobile: scroll", scrollObject);

            return getElement(By.xpath(String.format("//*[@label='%s']", iOSLabel)));

        } else {
            // On Android no scroll is run here. UiScrollable scrolls the first scrollable
            // container until the text appears, and it does this when the element is looked up.
            return getElement(MobileBy.AndroidUIAutomator(String.format(
                    "new UiScrollable(new UiSelector().scrollable(true))" +
                    ".scrollIntoView(new UiSelector().text(\"%s\"))", androidText)));
        }

    }

    /**
     * アラートのボタンをタップする
     * 使用時の注意としては、androidの場合アラートはnative view扱いのため、WebViewのコンテキストの場合switchToContext()などしてからつかってください
     * @param actionText アラート上のボタン（OK, Yes, 確認 など）
     */
    public static void confirmAlert(String actionText) {
        if (WebDriverRunner.getWebDriver() instanceof IOSDriver) {
            // On iOS the alert is accepted through Selenide's alert handling, and actionText is
            // ignored.
            Selenide.confirm();
        } else {
            tapByText(actionText);
        }
    }

    /**
     * アラートのボタンをタップする
     * 使用時の注意としては、androidの場合アラートはnative view扱いのため、WebViewのコンテキストの場合switchToContext()などしてからつかってください
     * @param actionText アラート上のボタン（Cancel, Yes, 確認 など）
     */
    public static void dismissAlert(String actionText) {
        if (WebDriverRunner.getWebDriver() instanceof IOSDriver) {
            Selenide.dismiss();
        } else {
            tapByText(actionText);
        }
    }

    private static void tapByText(String actionText) {
        // Requires an exact text match on Android, so actionText must equal the button label.
        MobileSelenideElement actionButton = MobileSelenide.getElement(MobileSelenide.byAndroidText(actionText));
        actionButton.tap();
    }

    /**
     * 一番最初のWEBVIEWにswitchする. 複数のWEBVIEWがあるときは注意.
     * @return 元のcontext （NATIVE_APPとか）
     */
    public static String switchToWebView() {
        AppiumDriver<?> driver = (AppiumDriver<?>) WebDriverRunner.getWebDriver();

        // The old context is returned so that the caller can go back to it with switchToContext.
        String oldContext = driver.getContext();
        String newContext = null;
        // The first handle starting with "WEBVIEW_", in the order the driver returns them, is
        // chosen.
        for (String context : driver.getContextHandles()) {
            if (context.startsWith("WEBVIEW_")) {
                newContext = context;
                break;
            }
        }
        // When no WebView exists, this throws and leaves the current context unchanged.
        if (newContext == null) {
            throw new RuntimeException("There is no WebView context");
        }
        driver.context(newContext);
        return oldContext;
    }

    public static void switchToContext(String context){
        AppiumDriver driver = (AppiumDriver)WebDriverRunner.getWebDriver();
        driver.context(context);
    }
}
