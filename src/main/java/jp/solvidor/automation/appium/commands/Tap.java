/*
 * Taps the element once with the touch action from MobileSelenide.touchAction(), performs it
 * immediately, and returns the same proxy so element calls can chain.
 */
package jp.solvidor.automation.appium.commands;

import com.codeborne.selenide.Command;
import com.codeborne.selenide.SelenideElement;
import com.codeborne.selenide.impl.WebElementSource;

import java.io.IOException;

import jp.solvidor.automation.appium.MobileSelenide;
import jp.solvidor.automation.appium.MobileSelenideElement;

public class Tap implements Command<MobileSelenideElement> {
    @Override
    public MobileSelenideElement execute(SelenideElement proxy, WebElementSource locator, Object[] args) throws IOException {
        MobileSelenide.touchAction().tap(proxy.getWrappedElement()).perform();
        return (MobileSelenideElement)proxy;
    }
}
