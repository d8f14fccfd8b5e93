/*
 * Loads named screen coordinates from YAML resources once, when the class is initialized, and
 * returns them scaled to the current device window. The static initializer first reads the window
 * size of the WebDriver that Selenide currently holds, so a driver must already be running when
 * the class is first used. It then parses every file in the resource directory into one shared
 * CoordinateManager: base.yml gives the reference width and height, and each other file maps names
 * to x/y pairs. getPoint only delegates to that manager.
 */
package jp.solvidor.automation.appium;

import com.codeborne.selenide.WebDriverRunner;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.yaml.snakeyaml.Yaml;

/**
 * resourcesから座標をロードするクラス
 */
public final class CoordinateUtils {

    /**
     * 座標定義のYMLファイルを格納するディレクトリのパス
     */
    private static final String CONFIGURATION_DIR_PATH = "/jp/solvidor/automation/appium/CoordinateUtils";

    /**
     * 読み込んだ座標を管理するインスタンス
     */
    private static CoordinateManager coordinateManager;

    static {
        initializeCoordinateManager();
    }

    private static void initializeCoordinateManager() {
        coordinateManager = new CoordinateManager();
        // The window size is read only once here, so a later rotation or resize does not change
        // how points are scaled.
        Dimension windowSize = WebDriverRunner.getWebDriver().manage().window().getSize();
        coordinateManager.setDeviceWidth(windowSize.getWidth());
        coordinateManager.setDeviceHeight(windowSize.getHeight());

        try {
            // listFiles gives no guaranteed order, so base.yml may be read before or after the
            // point files. A name defined in two files keeps the value from whichever file is read
            // last.
            File[] files = new File(CoordinateUtils.class.getResource(CONFIGURATION_DIR_PATH).toURI()).listFiles();
            for (File file : files) {
                readCoordinateFile(file);
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void readCoordinateFile(File file) {
        try (FileReader reader = new FileReader(file)) {
            // Only this exact file name sets the base size; every other file is parsed as point
            // definitions.
            if (file.getName().equals("base.yml")) {
                Map<String, Integer> map = new Yaml().load(reader);
                if (!map.containsKey("width") || !map.containsKey("height")) {
                    throw new RuntimeException("base.yml has to include 'width' and 'height' property");
                }
                coordinateManager.setBaseWidth(map.get("width"));
                coordinateManager.setBaseHeight(map.get("height"));
            } else {
                // Each top-level key is a point name whose value is a map. For example, "menu: {x:
                // 100, y: 200}" registers menu at (100, 200).
                Map<String, Map<String, Integer>> pointMap = new Yaml().load(reader);
                for (Map.Entry<String, Map<String, Integer>> entry : pointMap.entrySet()) {
                    Map<String, Integer> value = entry.getValue();
                    // A missing x or y falls back to 0, so "menu: {x: 100}" becomes (100, 0).
                    coordinateManager.addPoint(entry.getKey(),
                                               value.getOrDefault("x", 0),
                                               value.getOrDefault("y", 0));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 文字列から端末のサイズに応じた{@link Point}を取得する
     *
     * @param key 座標に対応する文字列
     * @return 対応する座標
     */
    public static Point getPoint(String key) {
        return coordinateManager.getPoint(key);
    }
}
