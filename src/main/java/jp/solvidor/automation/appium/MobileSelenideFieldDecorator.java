/*
 * Decorates page-object fields during SelenidePageFactory.initElements. Fields whose type is
 * WebElement or a subtype become MobileSelenideElement proxies searched under the given context.
 * Other fields go to Selenide's default decoration.
 */
package jp.solvidor.automation.appium;

import com.codeborne.selenide.impl.SelenideFieldDecorator;

import java.lang.reflect.Field;

import org.openqa.selenium.By;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

/**
 * WebElement型のフィールドを{@link MobileSelenideElement}としてラップするFieldDecorator。
 */
public class MobileSelenideFieldDecorator extends SelenideFieldDecorator {

    private SearchContext searchContext;

    public MobileSelenideFieldDecorator(SearchContext searchContext) {
        super(searchContext);
        this.searchContext = searchContext;
    }

    @Override
    public Object decorate(ClassLoader loader, Field field) {
        // The selector is built from the field's annotations even for fields that end up passed to
        // the superclass.
        By selector = new MobileAnnotations(field).buildBy();
        if (WebElement.class.isAssignableFrom(field.getType())) {
            return MobileElementFinder.wrap(searchContext, selector, 0);
        } else {
            return super.decorate(loader, field);
        }
    }
}
