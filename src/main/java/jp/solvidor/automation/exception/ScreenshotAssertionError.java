/*
 * Selenide UI assertion error built from a message, thrown when a screenshot differs from its
 * reference or has none.
 */
package jp.solvidor.automation.exception;

import com.codeborne.selenide.ex.UIAssertionError;

/**
 * スクリーンショット比較に失敗した場合の例外を表す。
 *
 */
public class ScreenshotAssertionError extends UIAssertionError {

  public ScreenshotAssertionError(String message) {
    super(message);
  }

}
