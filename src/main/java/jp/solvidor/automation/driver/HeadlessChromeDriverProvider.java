package jp.solvidor.automation.driver;

import com.codeborne.selenide.WebDriverProvider;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * Selenide driver provider that passes its capabilities to WebDriverFactory's headless Chrome
 * builder and returns the driver it starts.
 */
public class HeadlessChromeDriverProvider implements WebDriverProvider {
    @Override
    public WebDriver createDriver(DesiredCapabilities desiredCapabilities) {
        return WebDriverFactory.createHeadlessChromeDriver(desiredCapabilities);
    }
}
