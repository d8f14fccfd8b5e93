/*
 * Builds the page-object locator for one field according to the platform of the running Selenide
 * driver. The constructor fixes the platform and the field, and buildMobileNativeBy later reads
 * the field's mobile annotation. It finds the single String attribute that was filled in by
 * looking at the annotation type's own methods. It then passes that attribute's name to
 * java-client's private getMobileBy. A null result leaves the choice of locator to the base
 * builder.
 */
package jp.solvidor.automation.appium;

import com.codeborne.selenide.WebDriverRunner;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.pagefactory.AndroidFindBy;
import io.appium.java_client.pagefactory.DefaultElementByBuilder;
import io.appium.java_client.pagefactory.bys.builder.AppiumByBuilder;
import io.appium.java_client.pagefactory.iOSFindBy;
import io.appium.java_client.pagefactory.iOSXCUITFindBy;
import io.appium.java_client.remote.AutomationName;
import io.appium.java_client.remote.MobilePlatform;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.openqa.selenium.By;

/**
 * ページオブジェクトのフィールドから、現在のドライバのプラットフォームに応じた{@link By}を作るクラス。
 * <p>
 * AndroidDriverなら@AndroidFindBy、それ以外なら@iOSXCUITFindBy/@iOSFindByを使い、
 * モバイル用のアノテーションがなければ@FindByかフィールド名を使う。
 */
public class MobileAnnotations extends DefaultElementByBuilder {

    public MobileAnnotations(Field field) {
        // The platform is read from WebDriverRunner when the object is built, so it depends on the
        // driver that is open at that moment. Any driver that is not an AndroidDriver counts as
        // iOS. The automation name passed here is always the XCUITest one.
        super(WebDriverRunner.getWebDriver() instanceof AndroidDriver ? MobilePlatform.ANDROID : MobilePlatform.IOS,
              AutomationName.IOS_XCUI_TEST);
        // The field must be set before any build call, because buildMobileNativeBy reads it back
        // through annotatedElementContainer.
        setAnnotated(field);
    }

    /**
     * java-client 5 looks for the filled attribute among the methods of the annotation's proxy class,
     * which on Java 16 and later include a private one that it cannot call. The attribute is found
     * here from the annotation type, and java-client builds the {@link By} for it.
     */
    @Override
    protected By buildMobileNativeBy() {
        AnnotatedElement field = annotatedElementContainer.getAnnotated();
        Annotation annotation = isAndroid() ? field.getAnnotation(AndroidFindBy.class) : field.getAnnotation(iOSXCUITFindBy.class);
        // On iOS the XCUITest annotation takes priority, and the older iOS annotation is used only
        // when the XCUITest one is absent.
        if (annotation == null && isIOS()) {
            annotation = field.getAnnotation(iOSFindBy.class);
        }
        if (annotation == null) {
            return null;
        }
        try {
            // getDeclaredMethods returns the attributes in no fixed order, so exactly one String
            // attribute is expected to differ from its default. Attributes that are not Strings
            // are skipped.
            for (Method attribute : annotation.annotationType().getDeclaredMethods()) {
                Object value = attribute.invoke(annotation);
                // For @AndroidFindBy(uiAutomator = "new UiSelector().text(\"OK\")"), uiAutomator
                // is the attribute that differs from its default. getMobileBy is therefore called
                // with the name "uiAutomator".
                if (value instanceof String && !value.equals(attribute.getDefaultValue())) {
                    Method getMobileBy = AppiumByBuilder.class.getDeclaredMethod("getMobileBy", Annotation.class, String.class);
                    // getMobileBy is a private static method, so it needs setAccessible, and it is
                    // invoked with a null receiver.
                    getMobileBy.setAccessible(true);
                    return (By) getMobileBy.invoke(null, annotation, attribute.getName());
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            // Any failure inside getMobileBy arrives here as an InvocationTargetException and is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
