/*
 * Long-presses the element for a fixed 3000 ms with the touch action from
 * MobileSelenide.touchAction(). The gesture is performed at once, and the same proxy is returned
 * so element calls can chain.
 */
package jp.solvidor.automation.appium.commands;

import com.codeborne.selenide.Command;
import com.codeborne.selenide.SelenideElement;
import com.codeborne.selenide.impl.WebElementSource;

import java.io.IOException;
import java.time.Duration;

import jp.solvidor.automation.appium.MobileSelenide;
import jp.solvidor.automation.appium.MobileSelenideElement;

public class LongPress implements Command<MobileSelenideElement> {
    @Override
    public MobileSelenideElement execute(SelenideElement proxy, WebElementSource locator, Object[] args) throws IOException {
        MobileSelenide.touchAction().longPress(proxy.getWrappedElement(), Duration.ofMillis(3000)).perform();
        return (MobileSelenideElement) proxy;
    }
}
