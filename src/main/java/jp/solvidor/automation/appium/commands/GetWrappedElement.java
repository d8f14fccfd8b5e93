/*
 * Resolves the element straight from the locator rather than through the proxy and returns it
 * typed as a MobileElement; a non-mobile element makes the cast fail.
 */
package jp.solvidor.automation.appium.commands;

import com.codeborne.selenide.Command;
import com.codeborne.selenide.SelenideElement;
import com.codeborne.selenide.impl.WebElementSource;

import io.appium.java_client.MobileElement;

import java.io.IOException;

public class GetWrappedElement implements Command<MobileElement> {
    @Override
    public MobileElement execute(SelenideElement proxy, WebElementSource locator, Object[] args) throws IOException {
        return (MobileElement)locator.getWebElement();
    }
}
