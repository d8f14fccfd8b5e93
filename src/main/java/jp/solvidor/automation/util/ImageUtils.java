/*
 * Captures the page in the current Selenide browser and encodes images as PNG bytes. screenshot
 * combines the two steps, and Allure's @Attachment adds the returned bytes to the report. A
 * scrollable capture stitches viewport images with AShot, using a single plain shot for Internet
 * Explorer. A non-scrolling capture reads back the file Selenide saves.
 */
package jp.solvidor.automation.util;

import com.codeborne.selenide.Screenshots;
import com.codeborne.selenide.WebDriverRunner;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

import ru.yandex.qatools.allure.annotations.Attachment;
import ru.yandex.qatools.ashot.AShot;
import ru.yandex.qatools.ashot.Screenshot;
import ru.yandex.qatools.ashot.shooting.ShootingStrategies;
import ru.yandex.qatools.ashot.shooting.ShootingStrategy;

public class ImageUtils {

  /**
   * スクリーンショットを取得して、Allureのレポートに貼り付ける。
   *
   * @param scroll ページがスクロール可能な場合はtrue
   * @return スクリーンショットの画像データ
   */
  @Attachment(type = "image/png")
  public static byte[] screenshot(boolean scroll) {
    final BufferedImage screenshot = getScreenshot(scroll);
    return attachImage(screenshot);
  }

  /**
   * 画像をpngフォーマットのバイト配列に変換する。
   *
   * @param image 画像
   * @return pngフォーマットの画像数値化データ
   */
  public static byte[] attachImage(BufferedImage image) {
    try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         BufferedOutputStream bufferedStream = new BufferedOutputStream(byteStream)) {
      image.flush();
      // Any IOException is rethrown unchecked, so callers need no throws clause.
      ImageIO.write(image, "png", bufferedStream);
      return byteStream.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * ページのスクリーンショットを取得する。
   *
   * @param scroll ページがスクロール可能な場合はtrue
   * @return スクリーンショットの画像
   */
  public static BufferedImage getScreenshot(boolean scroll) {
    if (scroll) {
      // Scrolls one viewport at a time and pastes the parts together, waiting 100 ms after each
      // scroll.
      ShootingStrategy strategy = ShootingStrategies.viewportPasting(100);
      // Requires the driver to be a RemoteWebDriver; any other driver fails here with
      // ClassCastException.
      Capabilities capabilities = ((RemoteWebDriver) WebDriverRunner.getWebDriver()).getCapabilities();
      // Exact name comparison: Internet Explorer gets a single capture of what is visible instead
      // of stitching.
      if (capabilities.getBrowserName().equals("internet explorer")) {
        strategy = ShootingStrategies.simple();
      }
      Screenshot screenshot = new AShot()
          .shootingStrategy(strategy)
          .takeScreenshot(WebDriverRunner.getWebDriver());
      return screenshot.getImage();
    } else {
      // Selenide writes the screenshot to a file, which is decoded back into an image.
      File file = Screenshots.takeScreenShotAsFile();
      try {
        return ImageIO.read(file);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

}
