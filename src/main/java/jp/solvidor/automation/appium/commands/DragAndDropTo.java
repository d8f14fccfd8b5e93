/*
 * Drags the element onto a target: it presses the element, holds for 3000 ms, moves to the target,
 * releases, and performs this as one gesture, then returns the proxy for chaining.
 */
package jp.solvidor.automation.appium.commands;

import com.codeborne.selenide.Command;
import com.codeborne.selenide.SelenideElement;
import com.codeborne.selenide.impl.WebElementSource;

import java.io.IOException;
import java.time.Duration;

import jp.solvidor.automation.appium.MobileSelenide;
import jp.solvidor.automation.appium.MobileSelenideElement;

import org.openqa.selenium.WebElement;

public class DragAndDropTo implements Command<MobileSelenideElement> {
    @Override
    public MobileSelenideElement execute(SelenideElement proxy, WebElementSource locator, Object[] args) throws IOException {
        // args[0] must be the target WebElement; an empty args array throws
        // ArrayIndexOutOfBoundsException, and a value of another type throws ClassCastException.
        MobileSelenide.touchAction()
                .press(proxy.getWrappedElement())
                .waitAction(Duration.ofMillis(3000))
                .moveTo((WebElement)args[0]).release().perform();
        return (MobileSelenideElement) proxy;
    }
}
