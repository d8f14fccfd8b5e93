/*
 * Replaces the element's text and returns the proxy for chaining. It clears the field, types
 * args[0] and, only on an Android driver, also presses Enter.
 */
package jp.solvidor.automation.appium.commands;

import com.codeborne.selenide.Command;
import com.codeborne.selenide.SelenideElement;
import com.codeborne.selenide.WebDriverRunner;
import com.codeborne.selenide.impl.WebElementSource;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.android.AndroidKeyCode;

import java.io.IOException;

import jp.solvidor.automation.appium.MobileSelenideElement;

import org.openqa.selenium.WebElement;

public class SetTextValue implements Command<MobileSelenideElement> {

    @Override
    public MobileSelenideElement execute(SelenideElement proxy, WebElementSource locator, Object[] args) throws IOException {
        WebElement element = proxy.getWrappedElement();
        // Clearing first makes the field hold exactly the new text instead of the new text
        // appended to the old.
        element.clear();
        // args[0] must be a String; any other type throws ClassCastException, and by then the
        // field has already been cleared.
        element.sendKeys((String)args[0]);
        if (WebDriverRunner.getWebDriver() instanceof AndroidDriver) {
            // android ではテキスト入力後に Enter を入力して確定させる
            ((AndroidDriver)WebDriverRunner.getWebDriver()).pressKeyCode(AndroidKeyCode.ENTER);
        }
        return (MobileSelenideElement)proxy;
    }
}
