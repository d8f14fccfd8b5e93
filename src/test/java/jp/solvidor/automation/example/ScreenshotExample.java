/*
 * Opens a local page in headless Chrome and runs ScreenshotComparator twice. First it runs in SAVE
 * mode, then the saved image is copied in as the reference, then it runs in COMPARE mode.
 * Comparing against a copy of its own screenshot lets the second call pass. The driver is closed
 * in finally even if a step throws.
 */
package jp.solvidor.automation.example;

import static com.codeborne.selenide.Selenide.open;

import com.codeborne.selenide.Configuration;
import com.codeborne.selenide.WebDriverRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import jp.solvidor.automation.constant.ComparatorMode;
import jp.solvidor.automation.driver.HeadlessChromeDriverProvider;
import jp.solvidor.automation.util.ScreenshotComparator;

/**
 * README example: opens a local page in headless Chrome, saves its screenshot, takes it as the
 * reference and compares the page against it.
 */
public class ScreenshotExample {

  public static void main(String[] args) throws Exception {
    Path page = Files.createTempFile("example", ".html");
    Files.write(page, "<h1>Screenshot example</h1>".getBytes("UTF-8"));
    Configuration.browser = HeadlessChromeDriverProvider.class.getName();
    try {
      open(page.toUri().toString());
      ScreenshotComparator comparator = ScreenshotComparator.getInstance();

      comparator.setMode(ComparatorMode.SAVE);
      ScreenshotComparator.shouldHaveSameScreenshot("example");
      // This is the path where SAVE is expected to write the screenshot for the id "example".
      Path result = Paths.get("build/comparator/images/result/example.png");
      System.out.println("SAVE wrote " + result);

      Path reference = Paths.get("build/comparator/images/reference/example.png");
      // The reference directory may not exist yet. REPLACE_EXISTING lets the example run again
      // over an earlier reference.
      Files.createDirectories(reference.getParent());
      Files.copy(result, reference, StandardCopyOption.REPLACE_EXISTING);

      comparator.setMode(ComparatorMode.COMPARE);
      // In COMPARE mode a difference from the reference throws, so reaching the next line means
      // the images matched.
      ScreenshotComparator.shouldHaveSameScreenshot("example");
      System.out.println("COMPARE passed: the page matches " + reference);
    } finally {
      WebDriverRunner.closeWebDriver();
    }
  }
}
