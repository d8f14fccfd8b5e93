package jp.solvidor.automation.appium;

import com.codeborne.selenide.WebDriverRunner;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.pagefactory.DefaultElementByBuilder;
import io.appium.java_client.remote.AutomationName;
import io.appium.java_client.remote.MobilePlatform;

import java.lang.reflect.Field;

/**
 * ページオブジェクトのフィールドから、現在のドライバのプラットフォームに応じた{@link org.openqa.selenium.By}を作るクラス。
 * <p>
 * AndroidDriverなら@AndroidFindBy、それ以外なら@iOSXCUITFindBy/@iOSFindByを使い、
 * モバイル用のアノテーションがなければ@FindByかフィールド名を使う。
 */
public class MobileAnnotations extends DefaultElementByBuilder {

    public MobileAnnotations(Field field) {
        super(WebDriverRunner.getWebDriver() instanceof AndroidDriver ? MobilePlatform.ANDROID : MobilePlatform.IOS,
              AutomationName.IOS_XCUI_TEST);
        setAnnotated(field);
    }
}
