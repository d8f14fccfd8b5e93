/*
 * Unwraps the proxy to its Appium MobileElement and returns that element's id; a wrapped element
 * of another type makes the cast throw ClassCastException.
 */
package jp.solvidor.automation.appium.commands;

import com.codeborne.selenide.Command;
import com.codeborne.selenide.SelenideElement;
import com.codeborne.selenide.impl.WebElementSource;

import io.appium.java_client.MobileElement;

import java.io.IOException;

public class GetId implements Command<String> {
    @Override
    public String execute(SelenideElement proxy, WebElementSource locator, Object[] args) throws IOException {
        return ((MobileElement)proxy.getWrappedElement()).getId();
    }
}
