package jp.solvidor.automation.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMultipart;

import jp.solvidor.automation.data.mail.MailConfiguration;
import jp.solvidor.automation.data.mail.MailSearchCondition;
import jp.solvidor.automation.data.mail.MessageForYaml;
import jp.solvidor.automation.exception.MessageNotFoundException;

import org.yaml.snakeyaml.Yaml;

import ru.yandex.qatools.allure.annotations.Step;

/**
 * MailUtils
 * <p>
 * メールを受信する。
 */

public class MailUtils {
  /**
   * Allows up to five connection attempts, 10 seconds apart, and inspects only the ten newest
   * messages per attempt.
   */
  private static final int TRIAL_COUNT = 5;
  private static final int MAX_CHECK_COUNT = 10;

  public static String getContentFromMail(Message message) {
    try {
      // Content that is not multipart is taken to be text; any other content type fails the cast.
      if (message.getContent() instanceof MimeMultipart) {
        return getContentFromMultiPart(message);
      } else {
        return (String) message.getContent();
      }
    } catch (IOException | MessagingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns only the first body part; later parts, such as attachments, are ignored.
   */
  public static String getContentFromMultiPart(Message message) {
    try {
      MimeMultipart content = (MimeMultipart) message.getContent();
      BodyPart bp = content.getBodyPart(0);
      return bp.getContent().toString();
    } catch (IOException | MessagingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * 指定されたメールアドレスに送られた、直近のメールを取得する。
   *
   * @param conf メールアカウント情報格納YAMLをもとにしたメールアカウント設定
   * @return 該当するメール
   * @throws MessageNotFoundException メールが存在しない場合の例外
   */
  @Step("直近のメールを受信する(アカウント：{0}")
  public static Message receiveLatest(MailConfiguration conf) throws MessageNotFoundException {
    // The epoch as lower bound rejects nothing by date. Messages are collected newest first, so
    // index 0 is the latest match.
    List<Message> messageList = receive(conf, null, Date.from(Instant.EPOCH), 1);
    return messageList.get(0);
  }

  /**
   * 指定された条件に一致するメールのうち、直近のメールを取得する。
   *
   * @param conf      メールアカウント情報格納YAMLをもとにしたメールアカウント設定
   * @param condition 検索条件
   * @return 該当するメール
   * @throws MessageNotFoundException メールが存在しない場合の例外
   */
  @Step("検索条件に合う直近のメールを受信する(検索条件：{1}, アカウント：{0}")
  public static Message receiveLatest(MailConfiguration conf, MailSearchCondition condition)
      throws MessageNotFoundException {
    List<Message> messageList = receive(conf, condition, Date.from(Instant.EPOCH), 1);
    return messageList.get(0);
  }

  /**
   * 指定された条件に一致するメールを必要数取得する。
   *
   * @param conf      メールアカウント情報格納YAMLをもとにしたメールアカウント設定
   * @param condition 検索条件
   * @param fromDate  取得対象メールの送信日時の最古の年月日
   * @param limit     取得するメールの件数
   * @return 該当するメール
   * @throws MessageNotFoundException 該当するメールが1件も見つからなかった場合の例外
   */
  @Step("検索条件に合うメールを受信する(検索条件:{1},アカウント:{0},{2}以降に受信,最大{3}件")
  public static List<Message> receive(MailConfiguration conf, MailSearchCondition condition, Date fromDate, int limit)
      throws MessageNotFoundException {
    Properties props = new Properties();
    Session session = Session.getInstance(props);
    List<Message> messageList = new ArrayList<>();

    for (int i = 0; i < TRIAL_COUNT; i++) {
      Store store = null;
      try {
        store = session.getStore(conf.getProtocol());
        store.connect(conf.getHost(), conf.getPort(), conf.getUserName(), conf.getPassword());
        Folder folder = store.getFolder("INBOX");
        if (folder.exists()) {
          // 新しいメールから判定してMAX_CHECK_COUNT件以内に対象メールが見つからなかったら
          // loop終了する
          folder.open(Folder.READ_WRITE);
          Message[] messages = folder.getMessages();
          // Walks backwards from the newest message. An empty inbox skips the scan and waits for
          // the next attempt.
          for (int j = 0; j < Math.min(MAX_CHECK_COUNT, messages.length) && messages.length != 0; j++) {
            if (messageList.size() >= limit) {
              break;
            }
            Message message = messages[messages.length - j - 1];
            // Sent dates are taken to rise with folder order, so the first message older than
            // fromDate ends the scan.
            if (message.getSentDate().before(fromDate)) {
              break;
            }
            // Groups as condition == null || (subject && content), so both criteria must hold when
            // a condition is given.
            if (condition == null || matchCondition(message.getSubject(), condition.getSubject())
                && matchCondition(getContentFromMail(message), condition.getContent())) {
              messageList.add(message);
            }
          }
          // Retrying stops at the first attempt that finds anything, even if that is fewer than
          // limit matches.
          if (messageList.size() != 0) {
            break;
          }
          // Reached only when INBOX exists; when it is missing, the next attempt starts without
          // waiting.
          Thread.sleep(10000);
        }
        // Only an attempt that found nothing gets here; the returned messages are read through the
        // connection of the attempt that found them, so that one stays open.
        store.close();
      } catch (MessagingException | InterruptedException e) {
        closeQuietly(store);
        // An interrupted sleep aborts the search unchecked instead of retrying.
        throw new RuntimeException("メール受信の確認中にエラーが発生しました", e);
      }
    }
    if (messageList.size() == 0) {
      throw new MessageNotFoundException(String.format("%sへの%s以降のメールが見つかりません（検索条件：%s)",
          conf.getUserName(), fromDate.toString(), condition));
    }
    return messageList;
  }

  /**
   * 期待値が実際値中に含まれるか、または実際値が期待値の正規表現に一致するかを判定する。
   *
   * @param actual   実際値
   * @param expected 期待値
   * @return 含まれているならtrue
   * @throws MessagingException 失敗した場合の例外
   */
  private static boolean matchCondition(String actual, String expected) throws MessagingException {
    // A substring match is tried first, so expected text containing regex metacharacters still
    // matches literally. Otherwise the whole actual text must match the expected regular
    // expression. A null expectation matches anything.
    // A message without that text (such as one without a subject) does not match.
    return expected == null || actual != null && (actual.contains(expected) || actual.matches(expected));
  }

  /**
   * 指定されたアカウントのメールをすべて削除する。削除前に内容をreportsDir直下にyamlとして出力する。
   */
  public static void cleanup(MailConfiguration conf, File reportsDir) {

    Properties props = new Properties();
    Session session = Session.getInstance(props);

    // Closing the store also ends the connection of a folder still open when the cleanup fails.
    try (Store store = session.getStore(conf.getProtocol())) {
      store.connect(conf.getHost(), conf.getPort(), conf.getUserName(), conf.getPassword());

      Folder folder = store.getFolder("INBOX");
      if (folder.exists()) {

        folder.open(Folder.READ_WRITE);
        Message[] messages = folder.getMessages();
        // This check runs before any flag is set, so a missing report directory aborts the cleanup
        // without deleting mail.
        if (reportsDir == null || !reportsDir.exists()) {
          throw new RuntimeException("削除メールの情報を残すフォルダが存在しないか指定されていないため処理を中止します");
        } else {
          if (messages.length > 0) {
            File mailLog = new File(reportsDir, "mailLog.yml");
            if (!mailLog.exists()) {
              mailLog.createNewFile();
            }
            // FileWriter without append overwrites the log from a previous cleanup.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(mailLog))) {
              for (Message message : messages) {
                new Yaml().dump(
                    MessageForYaml.fromMessage(message)
                    , bw);
              }
            }
          }
        }
        Flags flags = new Flags(Flags.Flag.DELETED);
        folder.setFlags(messages, flags, true);
        // Closing with true expunges, so flagged messages are removed for good at this point.
        folder.close(true);
      }
    } catch (IOException | MessagingException e) {
      throw new RuntimeException("メール削除中にエラーが発生しました", e);
    }
  }

  private static void closeQuietly(Store store) {
    try {
      if (store != null) {
        store.close();
      }
    } catch (MessagingException e) {
      // The error that ends the receive is the one reported.
    }
  }
}
