package jp.solvidor.automation.appium;

import com.codeborne.selenide.commands.Commands;
import com.codeborne.selenide.impl.ElementFinder;

import jp.solvidor.automation.appium.commands.DoubleTap;
import jp.solvidor.automation.appium.commands.DragAndDropTo;
import jp.solvidor.automation.appium.commands.Exists;
import jp.solvidor.automation.appium.commands.GetId;
import jp.solvidor.automation.appium.commands.GetWrappedElement;
import jp.solvidor.automation.appium.commands.LongPress;
import jp.solvidor.automation.appium.commands.SetTextValue;
import jp.solvidor.automation.appium.commands.Tap;

import org.openqa.selenium.By;
import org.openqa.selenium.SearchContext;

/**
 * Android/iOS共用の{@link MobileSelenideElement}をWrapするクラス
 */
public class MobileElementFinder {
  static {
    // This registers the implementations in Selenide's shared command registry when the class is
    // loaded. Calls on the element proxy are dispatched by these names, so each name must match a
    // MobileSelenideElement method name.
    Commands commands = Commands.getInstance();
    commands.add("tap", new Tap());
    commands.add("setTextValue", new SetTextValue());
    commands.add("doubleTap", new DoubleTap());
    commands.add("longPress", new LongPress());
    commands.add("dragAndDropTo", new DragAndDropTo());
    commands.add("getWrappedElement", new GetWrappedElement());
    commands.add("exists", new Exists());
    commands.add("getId", new GetId());
  }
  /**
   * {@link By}で指定されたセレクター対象のオブジェクトをWrapする. Wrapされたオブジェクトを利用することで、AndroidとiOSどちらの端末からでもテストできるようになる。
   * @param criteria {@link MobileSelenideElement}に変換される`WebElement`を特定するための{@link By}インスタンス（非 {@code null}）
   * @return セレクターに一致する最初のMobileSelenideElement
   */
  public static MobileSelenideElement wrap(By criteria) {
    // A null parent searches from the driver root, and index 0 selects the first match.
    return wrap(null, criteria, 0);
  }

  /**
   * @param parent the context to search MobileSelenideElement. usually SelenideElement
   * @param criteria the By to find MobileSelenideElement
   * @param index index of element to return
   * @return MobileSelenideElement instance
   */
  public static MobileSelenideElement wrap(SearchContext parent, By criteria, int index) {
    // ElementFinder creates a proxy implementing the given interface.
    return ElementFinder.wrap(MobileSelenideElement.class, parent, criteria, index);
  }
}
