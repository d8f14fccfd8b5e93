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
 * Existence check wrapped in up to two attempts. The error of the second failed attempt is passed on.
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
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                // Any exception or timeout counts as a failed attempt; wait one polling interval
                // before retrying. A second failure is passed on, so that a broken locator is not
                // taken for a missing element.
                if (i == 1) {
                    Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
                }
                Selenide.sleep(Configuration.pollingInterval);
            }
        }
        return false;
    }
}
