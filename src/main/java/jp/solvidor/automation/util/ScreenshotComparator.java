/*
 * Single shared comparator whose settings are read from Configuration once, with defaults for any
 * missing key. The static step delegates to the instance. In IGNORE mode it does nothing. In any
 * other mode it captures a scrolling screenshot, attaches it and saves it as <imageId>.png in the
 * result directory. Only COMPARE mode then compares that file with the file of the same name in
 * the reference directory, using AShot's ImageDiffer. On a difference it attaches the reference
 * and a marked diff, then throws ScreenshotAssertionError. The setters change the shared instance,
 * so they affect every later check.
 */
package jp.solvidor.automation.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import jp.solvidor.automation.constant.ComparatorMode;
import jp.solvidor.automation.exception.ScreenshotAssertionError;

import ru.yandex.qatools.allure.annotations.Attachment;
import ru.yandex.qatools.allure.annotations.Step;
import ru.yandex.qatools.ashot.comparison.ImageDiff;
import ru.yandex.qatools.ashot.comparison.ImageDiffer;

/**
 * スクリーンショットの比較を行うクラス。
 *
 * <p>本クラスで取得したスクリーンショットの画像は結果ディレクトリに保存される。
 * 基準スクリーンショットが存在する場合、基準スクリーンショットと新たに取得したスクリーンショットを比較する。
 * 両者が異なる場合にテスト失敗と判定する。
 *
 * <p>基準スクリーンショットが存在しない場合は、設定に応じてテスト失敗とするか比較を省略する。
 *
 */
public class ScreenshotComparator {

  /**
   * Configuration keys; each one falls back to the DEFAULT_ constant below when unset.
   */
  private static final String REFERENCE_DIR_KEY = "comparator.reference.dir";
  private static final String RESULT_DIR_KEY = "comparator.result.dir";
  private static final String MODE_KEY = "comparator.mode";
  private static final String IGNORE_NEW_SCREENSHOT_KEY = "comparator.ignore.new.screenshot";

  private static final String DEFAULT_REFERENCE_DIR = "build/comparator/images/reference";
  private static final String DEFAULT_RESULT_DIR = "build/comparator/images/result";
  private static final ComparatorMode DEFAULT_MODE = ComparatorMode.COMPARE;
  /**
   * True lets a check pass when no reference image exists yet.
   */
  private static final boolean DEFAULT_IGNORE_NEW_SCREENSHOT = true;

  /**
   * Created eagerly, so setProperties runs once, when the class is initialised.
   */
  private static ScreenshotComparator instance = new ScreenshotComparator();

  /**
   * 基準スクリーンショットを格納するディレクトリ
   */
  private File referenceDir;

  /**
   * スクリーンショット取得結果を格納するディレクトリ
   */
  private File resultDir;

  /**
   * モード
   */
  private ComparatorMode mode;

  /**
   * 基準スクリーンショットが存在しない場合にテストをスキップするか否か
   */
  private boolean ignoreNewScreenShot;

  public static ScreenshotComparator getInstance() {
    return instance;
  }

  private ScreenshotComparator() {
    setProperties();
  }

  /**
   * 設定ファイルをもとに設定値をセットする。
   */
  private void setProperties() {
    Configuration configuration = Configuration.getInstance();

    String referenceDirPath = configuration.get(REFERENCE_DIR_KEY);
    if (referenceDirPath == null) {
      referenceDirPath = DEFAULT_REFERENCE_DIR;
    }
    referenceDir = new File(referenceDirPath);

    String resultDirPath = configuration.get(RESULT_DIR_KEY);
    if (resultDirPath == null) {
      resultDirPath = DEFAULT_RESULT_DIR;
    }
    resultDir = new File(resultDirPath);

    String modeString = configuration.get(MODE_KEY);
    if (modeString == null) {
      mode = DEFAULT_MODE;
    } else {
      // Must exactly match a constant name. Any other value throws IllegalArgumentException during
      // class initialisation, which surfaces as ExceptionInInitializerError.
      mode = ComparatorMode.valueOf(modeString);
    }

    String ignoreNewScreenShotString = configuration.get(IGNORE_NEW_SCREENSHOT_KEY);
    if (ignoreNewScreenShotString == null) {
      ignoreNewScreenShot = DEFAULT_IGNORE_NEW_SCREENSHOT;
    } else {
      // Only "true", in any case, gives true; a value such as "yes" gives false, so a missing
      // reference then fails the check.
      ignoreNewScreenShot = Boolean.valueOf(ignoreNewScreenShotString);
    }

  }

  /**
   * ステップとして、画像が基準画像と一致すること。
   *
   * @param imageId 画像識別子
   */
  @Step("スクリーンショットが正しいことを確認する")
  public static void shouldHaveSameScreenshot(String imageId) {
    // The static entry point carries the Allure step, and the shared instance does the work.
    instance._shouldHaveSameScreenshot(imageId);
  }

  /**
   * Changes the singleton itself, so the mode stays in effect for all later callers until it is
   * set again.
   */
  public void setMode(ComparatorMode mode) {
    this.mode = mode;
  }

  public void setIgnoreNewScreenshot(boolean ignoreNewScreenShot) {
    this.ignoreNewScreenShot = ignoreNewScreenShot;
  }

  /**
   * 画像が基準画像と一致すること。
   *
   * @param imageId 画像識別子
   */
  void _shouldHaveSameScreenshot(String imageId) {
    // Returns before any capture, so nothing is saved or attached in this mode.
    if (mode == ComparatorMode.IGNORE) {
      return;
    }

    // 実行結果のスクリーンショットを取得する。
    BufferedImage screenshot = ImageUtils.getScreenshot(true);

    // 実行結果を結果ディレクトリに格納する
    save(screenshot, resultDir, imageId);

    // モードがCOMPAREであれば、比較を行う
    if (mode == ComparatorMode.COMPARE) {
      try {
        String fileName = String.format("%s.png", imageId);
        File oldFile = new File(referenceDir, fileName);
        // The new image is read back from the PNG just saved, so both sides of the comparison are
        // decoded files.
        File newFile = new File(resultDir, fileName);

        // If there is no reference, the check passes when ignoreNewScreenShot is true and fails
        // otherwise.
        if (oldFile.exists()) {
          BufferedImage oldImage = ImageIO.read(oldFile);
          BufferedImage newImage = ImageIO.read(newFile);
          ImageDiff diff = new ImageDiffer().makeDiff(oldImage, newImage);
          if (diff.hasDiff()) {
            // Attached before the throw so the report shows the reference and the marked
            // differences for the failed step.
            original(oldImage);
            diff(diff.getMarkedImage());
            throw new ScreenshotAssertionError(String.format("Screenshot does not match the expected one : imageId=%s", imageId));
          }
        } else if (!ignoreNewScreenShot) {
          throw new ScreenshotAssertionError(String.format("Old image does not exist : imageId=%s", imageId));
        }

        return;

      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  @Attachment(type = "image/png")
  private byte[] original(BufferedImage image) {
    return ImageUtils.attachImage(image);
  }

  @Attachment(type = "image/png")
  private byte[] latest(BufferedImage image) {
    return ImageUtils.attachImage(image);
  }

  @Attachment(type = "image/png")
  private byte[] diff(BufferedImage image) {
    return ImageUtils.attachImage(image);
  }

  /**
   * 画像を比較対象ディレクトリに保存する。
   */
  private void save(BufferedImage screenshot, File outputDir, String imageId) {
    if (!outputDir.exists()) {
      // Creates any missing parent directories as well.
      outputDir.mkdirs();
    }

    try {
      // Attached before writing, so the capture appears in the report even if saving the file
      // fails.
      latest(screenshot);
      ImageIO.write(screenshot, "png", new File(outputDir, String.format("%s.png", imageId)));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

}
