/*
 * Types a search keyword into an Android field and submits it by switching input methods and
 * tapping a screen point. The Unicode IME is active while the text goes in and Enter is pressed.
 * Then a regular keyboard is switched back on, the field is tapped, and, after a 500 ms pause, a
 * tap lands on the coordinates stored under "searchKey".
 */
package jp.solvidor.automation.appium.experimental;

import com.codeborne.selenide.Selenide;
import com.codeborne.selenide.WebDriverRunner;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.android.AndroidKeyCode;

import java.time.Duration;

import jp.solvidor.automation.appium.CoordinateUtils;
import jp.solvidor.automation.appium.MobileSelenide;

import org.openqa.selenium.By;
import org.openqa.selenium.Point;

// 実験的な実装
@SuppressWarnings("Duplicates")
public class AndroidUtils {
    public static void search(By selector, String keyword) {
        AndroidDriver driver = (AndroidDriver)WebDriverRunner.getWebDriver();
        // The Unicode IME is switched on before sendKeys, so the keyword is typed through that
        // engine.
        driver.manage().ime().activateEngine("io.appium.android.ime/.UnicodeIME");
        driver.findElement(selector).sendKeys(keyword);
        driver.pressKeyCode(AndroidKeyCode.ENTER);
        // Picks the Mozc engine if the device lists it and otherwise falls back to LatinIME;
        // whichever was active before the call is not looked at.
        String originalIme = driver.manage().ime().getAvailableEngines()
                .contains("com.google.android.inputmethod.japanese/.MozcService") ?
                "com.google.android.inputmethod.japanese/.MozcService" : "com.android.inputmethod.latin/.LatinIME";
        driver.manage().ime().activateEngine(originalIme);
        // The field is looked up again and tapped; the 500 ms sleep then comes before the
        // coordinate tap.
        MobileSelenide.touchAction().press(driver.findElement(selector)).release().perform();
        Selenide.sleep(500);

        // The tap lands on fixed screen coordinates stored under "searchKey", so it only hits the
        // key when the device and keyboard layout match those coordinates.
        Point searchKeyPoint = CoordinateUtils.getPoint("searchKey");
        MobileSelenide.touchAction().press(searchKeyPoint.getX(), searchKeyPoint.getY()).release()
                .waitAction(Duration.ofMillis(1000)).perform();
    }
}
