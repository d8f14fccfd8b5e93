package jp.solvidor.automation.appium;

import com.codeborne.selenide.SelenideElement;

import io.appium.java_client.MobileElement;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.internal.HasIdentity;

/**
 * Android/iOS共用の{@link MobileSelenideElement}インタフェース。
 */
public interface MobileSelenideElement extends SelenideElement, HasIdentity {

  /**
   * 要素をタップする
   *
   * @return このMobileSelenideElementインスタンス
   */
  MobileSelenideElement tap();

  /**
   * 要素にテキストを入力する
   *
   * @param text 入力するテキスト
   * @return このMobileSelenideElementインスタンス
   */
  MobileSelenideElement setTextValue(String text);

  /**
   * 要素をダブルタップする
   *
   * @return このMobileSelenideElementインスタンス
   */
  MobileSelenideElement doubleTap();

  /**
   * 要素を長押しする。
   *
   * @return このMobileSelenideElementインスタンス
   */
  MobileSelenideElement longPress();

  /**
   * この要素を、otherの位置にドラッグする。
   *
   * @param other ドラッグ先の要素
   * @return このMobileSelenideElementインスタンス
   */
  @Override
  MobileSelenideElement dragAndDropTo(WebElement other);

  /**
   * ラップされた要素をMobileElementとして取得する
   *
   * @return MobileElementにキャストされたwrappedElement
   */
  @Override
  MobileElement getWrappedElement();
}
