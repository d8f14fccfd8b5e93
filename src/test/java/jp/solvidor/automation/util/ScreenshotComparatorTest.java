/*
 * Checks ScreenshotComparator's SAVE, COMPARE and IGNORE modes and its PNG screenshot in headless
 * Chrome. The reference and result directories are pointed into a temp directory through system
 * properties. All tests share one comparator instance, so each test sets the mode it needs and
 * restores any flag it changes. show rewrites and reopens a single page file.
 */
package jp.solvidor.automation.util;

import static com.codeborne.selenide.Selenide.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codeborne.selenide.WebDriverRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import jp.solvidor.automation.constant.ComparatorMode;
import jp.solvidor.automation.driver.HeadlessChromeDriverProvider;
import jp.solvidor.automation.exception.ScreenshotAssertionError;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScreenshotComparatorTest {

  private static Path dir;
  private static ScreenshotComparator comparator;

  @BeforeClass
  public static void setUp() throws Exception {
    dir = Files.createTempDirectory("comparator");
    // These are set before getInstance, and the path checks below expect the images to be under
    // this temp directory.
    System.setProperty("comparator.reference.dir", dir.resolve("reference").toString());
    System.setProperty("comparator.result.dir", dir.resolve("result").toString());
    com.codeborne.selenide.Configuration.browser = HeadlessChromeDriverProvider.class.getName();
    comparator = ScreenshotComparator.getInstance();
  }

  @AfterClass
  public static void tearDown() {
    WebDriverRunner.closeWebDriver();
  }

  private static void show(String text) throws Exception {
    Path file = dir.resolve("page.html");
    // Every call overwrites the same file, so only the reopened page decides the screenshot.
    Files.write(file, ("<h1>" + text + "</h1>").getBytes("UTF-8"));
    open(file.toUri().toString());
  }

  private static void shouldThrow(String imageId) {
    try {
      ScreenshotComparator.shouldHaveSameScreenshot(imageId);
    } catch (ScreenshotAssertionError expected) {
      return;
    }
    // This is reached only when the comparison returned normally.
    throw new AssertionError("no ScreenshotAssertionError for " + imageId);
  }

  @Test
  public void savedScreenshotComparesWithTheSamePageOnly() throws Exception {
    show("Hello");
    comparator.setMode(ComparatorMode.SAVE);
    ScreenshotComparator.shouldHaveSameScreenshot("page");
    File result = dir.resolve("result/page.png").toFile();
    assertTrue(result.exists());

    Files.createDirectories(dir.resolve("reference"));
    // Copying the saved result in as the reference makes the next COMPARE of the same page match.
    // Without REPLACE_EXISTING the copy relies on the fresh temp directory.
    Files.copy(result.toPath(), dir.resolve("reference/page.png"));
    comparator.setMode(ComparatorMode.COMPARE);
    ScreenshotComparator.shouldHaveSameScreenshot("page");

    show("Changed");
    // The changed heading alters the screenshot, so the comparison has to fail.
    shouldThrow("page");
  }

  @Test
  public void missingReferencePassesUnlessNewScreenshotsAreRefused() throws Exception {
    show("New");
    comparator.setMode(ComparatorMode.COMPARE);
    // With new screenshots ignored, a missing reference passes. With the flag false, the same
    // missing reference throws.
    comparator.setIgnoreNewScreenshot(true);
    ScreenshotComparator.shouldHaveSameScreenshot("new");
    comparator.setIgnoreNewScreenshot(false);
    try {
      shouldThrow("new");
    } finally {
      // The flag is restored because the comparator is shared by the other tests.
      comparator.setIgnoreNewScreenshot(true);
    }
  }

  @Test
  public void ignoreTakesNoScreenshot() throws Exception {
    show("Ignored");
    comparator.setMode(ComparatorMode.IGNORE);
    ScreenshotComparator.shouldHaveSameScreenshot("ignored");
    // IGNORE takes no screenshot, so no result file is written.
    assertFalse(dir.resolve("result/ignored.png").toFile().exists());
  }

  @Test
  public void screenshotReturnsPngBytes() throws Exception {
    show("Bytes");
    byte[] png = ImageUtils.screenshot(false);
    // Every PNG file begins with these four signature bytes.
    assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
  }
}
