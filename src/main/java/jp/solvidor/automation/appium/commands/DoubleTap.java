/*
 * Double-taps the element with an iOS touch action on the current driver and returns the same
 * proxy so element calls can chain. On an Android driver it throws UnsupportedOperationException
 * before any touch is sent.
 */
package jp.solvidor.automation.appium.commands;

import com.codeborne.selenide.Command;
import com.codeborne.selenide.SelenideElement;
import com.codeborne.selenide.WebDriverRunner;
import com.codeborne.selenide.impl.WebElementSource;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;
import io.appium.java_client.ios.IOSTouchAction;

import java.io.IOException;

import jp.solvidor.automation.appium.MobileSelenideElement;

public class DoubleTap implements Command<MobileSelenideElement> {
    @Override
    public MobileSelenideElement execute(SelenideElement proxy, WebElementSource locator, Object[] args) throws IOException {
        // Only Android is turned away here, so any other driver reaches the IOSDriver cast below,
        // which throws ClassCastException if the driver is not an IOSDriver.
        if (WebDriverRunner.getWebDriver() instanceof AndroidDriver)
            throw new UnsupportedOperationException();

        new IOSTouchAction((IOSDriver)WebDriverRunner.getWebDriver()).doubleTap(proxy.getWrappedElement()).perform();
        return (MobileSelenideElement)proxy;
    }
}
