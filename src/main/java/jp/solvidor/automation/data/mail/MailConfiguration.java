/*
 * Holds the settings for a mail account, with Lombok accessors, and is filled from YAML by the
 * mail utilities and their tests.
 */
package jp.solvidor.automation.data.mail;

import lombok.Data;

/**
 * メールアカウント情報格納YAMLをもとにしたメールアカウント設定。
 */
@Data
public class MailConfiguration {

  /**
   * pop3 または imap
   */
  private String protocol;

  private String host;

  private int port;

  private String userName;

  private String password;
}
