/*
 * Three screenshot modes: keep a baseline, check against one, or neither.
 */
package jp.solvidor.automation.constant;

public enum ComparatorMode {
    SAVE, // アサートせずにスクリーンショットを保存する
    COMPARE, // ベースラインのスクリーンショットをアサートする
    IGNORE // アサートしない
}
