package jp.solvidor.automation.driver;

import com.codeborne.selenide.WebDriverProvider;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * Selenide driver provider that starts Chrome with the phone-emulation settings WebDriverFactory
 * reads from Configuration.
 */
public class SPEmulateChromeDriverProvider implements WebDriverProvider {
    @Override
    public WebDriver createDriver(DesiredCapabilities desiredCapabilities) {
        return WebDriverFactory.createSPEmulateChromeDriver(desiredCapabilities);
    }
}
