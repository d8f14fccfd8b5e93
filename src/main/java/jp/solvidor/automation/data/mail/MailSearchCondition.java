package jp.solvidor.automation.data.mail;

import lombok.Data;

/**
 * メールの検索条件。nullの項目はすべてのメールに一致する。
 */
@Data
public class MailSearchCondition {

  /**
   * 件名に含まれる文字列、または件名全体に一致する正規表現
   */
  private String subject;

  /**
   * 本文に含まれる文字列、または本文全体に一致する正規表現
   */
  private String content;
}
