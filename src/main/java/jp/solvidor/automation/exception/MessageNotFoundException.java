/*
 * Checked exception with only a message, thrown when no matching mail is found.
 */
package jp.solvidor.automation.exception;

/**
 * 指定したメールアドレスに該当するメールが存在しない場合の例外を表す。
 */
public class MessageNotFoundException extends Exception {

  public MessageNotFoundException(String message) {
    super(message);
  }

}
