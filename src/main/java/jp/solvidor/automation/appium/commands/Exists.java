package jp.solvidor.automation.appium.commands;

import com.codeborne.selenide.Command;
import com.codeborne.selenide.Configuration;
import com.codeborne.selenide.Selenide;
import com.codeborne.selenide.SelenideElement;
import com.codeborne.selenide.impl.WebElementSource;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Existence check wrapped in up to two attempts. Returns false only after both attempts fail.
 */
public class Exists implements Command<Boolean> {
    @Override
    public Boolean execute(SelenideElement proxy, WebElementSource locator, Object[] args) {
        // Selenide の Exists コマンドを上書きし、失敗時にはリトライ処理を行う
        for (int i = 0; i < 2; i ++) {
            // Delegates to Selenide's own Exists command for the actual check.
            FutureTask<Boolean> ft = new FutureTask<>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return new com.codeborne.selenide.commands.Exists().execute(proxy, locator, args);
                }
            });
            try {
                // run() executes the check on the calling thread before get() is reached.
                ft.run();
                return ft.get(Configuration.timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                // Any exception or timeout counts as a failed attempt; wait one polling interval
                // before retrying.
                Selenide.sleep(Configuration.pollingInterval);
            }
        }
        return false;
    }
}
