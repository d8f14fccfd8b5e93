package jp.solvidor.automation.appium;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.openqa.selenium.Point;

/**
 * 座標の変換を担うクラス
 * <p>
 * 座標の読み込みはこのクラスでは行わない
 *
 * @see jp.solvidor.automation.appium.CoordinateUtils
 */
@Data
class CoordinateManager {

    /**
     * ベースの端末の設定を図る際の横幅(px)
     */
    private int baseWidth;

    /**
     * ベースの端末の設定を図る際の縦幅(px)
     */
    private int baseHeight;

    /**
     * テストを実行する端末の横幅(px)
     */
    private int deviceWidth;

    /**
     * テストを実行する端末の縦幅(px)
     */
    private int deviceHeight;

    /**
     * 座標を格納するMap
     * <p>
     * keyにはテストで利用するための文字列、valueの座標は ${baseWidth} ${baseHeight}の場合の値をセットする。
     * テストで利用する場合、端末の大きさに応じて座標は変換される
     */
    private Map<String, Point> pointMap = new HashMap<>();

    /**
     * Mapに座標を追加する
     *
     * @param key 座標に対応する文字列
     * @param x x座標
     * @param y y座標
     * @see CoordinateManager#pointMap
     */
    void addPoint(String key, int x, int y) {
        // A key added twice keeps only the last point, because put replaces the earlier value.
        pointMap.put(key, new Point(x, y));
    }

    /**
     * テスト端末の大きさに応じた座標を取得する
     *
     * @param key 座標に対応する文字列
     * @return 変換された新しいPoint
     * @exception IllegalArgumentException Mapに存在しないkeyが引数として渡された場合にスローされる
     */
    Point getPoint(String key) {
        // Checking first makes an unknown key throw IllegalArgumentException instead of failing
        // later with a NullPointerException on rawPoint.
        if (!containsKey(key)) {
            throw new IllegalArgumentException(String.format("No point for key %s is declared", key));
        }
        Point rawPoint = pointMap.get(key);
        // The double cast avoids integer division, and the int cast truncates. For example, base
        // 1080, device 720 and x 540 give 540 * 720 / 1080 = 360. A base of 0 gives infinity or
        // NaN, which the cast turns into Integer.MAX_VALUE or 0 without throwing.
        return new Point((int)(rawPoint.getX() * (double) deviceWidth / baseWidth),
                         (int)(rawPoint.getY() * (double) deviceHeight / baseHeight));
    }

    /**
     * Mapにkeyが存在するかを確認する
     *
     * @param key 座標に対応する文字列
     * @return keyが含まれていたらtrue、なければfalse
     */
    boolean containsKey(String key) {
        return pointMap.containsKey(key);
    }

}
