/*
 * Tests MailUtils against a GreenMail server built from the same mail.yml that the client reads.
 * Each test gets a fresh server and user, and deliver gives each message a sent date a chosen
 * number of minutes after START. This makes the ordering and the date filter predictable. The
 * tests also count open client sockets to the mail port, which shows that connections are closed
 * after a failed search or a failed cleanup.
 */
package jp.solvidor.automation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import jp.solvidor.automation.data.mail.MailConfiguration;
import jp.solvidor.automation.data.mail.MailSearchCondition;
import jp.solvidor.automation.exception.MessageNotFoundException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.yaml.snakeyaml.Yaml;

public class MailUtilsTest {

  private static final MailConfiguration conf =
      new Yaml().loadAs(MailUtilsTest.class.getResourceAsStream("/mail.yml"), MailConfiguration.class);
  /**
   * The time is cut to whole seconds because mail Date headers carry only seconds, so the date
   * filter compares exactly. Going back one hour keeps minutes 1 to 5 in the past.
   */
  private static final long START = System.currentTimeMillis() / 1000 * 1000 - 3600_000;

  @Rule
  public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup(conf.getPort(), conf.getHost(), conf.getProtocol()));

  private GreenMailUser user;

  @Before
  public void createUser() {
    // The login matches conf, so MailUtils can sign in as this user.
    user = greenMail.setUser("tester@localhost", conf.getUserName(), conf.getPassword());
  }

  /** Delivers a message sent the given number of minutes after START. */
  private void deliver(String subject, Object content, int minute) throws Exception {
    MimeMessage message = new MimeMessage((Session) null);
    message.setFrom("sender@localhost");
    message.setRecipients(Message.RecipientType.TO, "tester@localhost");
    message.setSubject(subject);
    if (content instanceof MimeMultipart) {
      message.setContent((MimeMultipart) content);
    } else {
      message.setText((String) content);
    }
    // Minute 3 gives START + 180000 ms. The long literal keeps the product in long arithmetic.
    message.setSentDate(new Date(START + minute * 60_000L));
    user.deliver(message);
  }

  /** Client connections to the POP3 port that are still open, or closed by the server alone. */
  private static long openPop3Connections() throws IOException {
    // /proc lists ports as four uppercase hex digits, so a port of 3110 gives ":0C26".
    String remote = String.format(":%04X", conf.getPort());
    long open = 0;
    for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
      if (new File(table).exists()) {
        // Column 2 is the remote address, so only client sockets that point at the mail port
        // count. Column 3 is the state, either 01 or 08, for the two cases above. A system without
        // these files counts 0.
        open += Files.readAllLines(Paths.get(table)).stream().map(line -> line.trim().split("\\s+"))
            .filter(f -> f[2].endsWith(remote) && (f[3].equals("01") || f[3].equals("08"))).count();
      }
    }
    return open;
  }

  private static MailSearchCondition condition(String subject, String content) {
    MailSearchCondition condition = new MailSearchCondition();
    condition.setSubject(subject);
    condition.setContent(content);
    return condition;
  }

  private static List<String> subjects(MailSearchCondition condition, int fromMinute, int limit) throws Exception {
    List<String> subjects = new ArrayList<>();
    for (Message message : MailUtils.receive(conf, condition, new Date(START + fromMinute * 60_000L), limit)) {
      subjects.add(message.getSubject());
    }
    return subjects;
  }

  @Test
  public void receiveLatestReturnsTheNewestMatch() throws Exception {
    deliver("first", "a", 1);
    deliver("second", "b", 2);
    deliver("third", "c", 3);
    // The result is the newest by sent date. The message without a subject, added next, must not
    // stop a subject search from matching.
    assertEquals("third", MailUtils.receiveLatest(conf).getSubject());
    deliver(null, "no subject", 4);
    assertEquals("first", MailUtils.receiveLatest(conf, condition("first", null)).getSubject());
  }

  @Test
  public void receiveMatchesBySubstringOrRegexFromDateUpToLimit() throws Exception {
    for (int i = 1; i <= 5; i++) {
      deliver("Order " + i, "body " + i, i);
    }
    // A null condition matches every message, and the limit of 2 caps the result.
    assertEquals(2, MailUtils.receive(conf, null, new Date(0), 2).size());
    // The regex has to match the whole subject. Results come newest first, so Order 4 comes before
    // Order 2.
    assertEquals(Arrays.asList("Order 4", "Order 2"), subjects(condition("Order [24]", null), 0, 10));
    // The subject "Order" matches all five as a substring, and the content condition narrows that
    // to one.
    assertEquals(Arrays.asList("Order 3"), subjects(condition("Order", "body 3"), 0, 10));
    // fromMinute 4 keeps the messages sent at minutes 4 and 5, so the start date is inclusive.
    assertEquals(Arrays.asList("Order 5", "Order 4"), subjects(null, 4, 10));
  }

  @Test
  public void noMatchThrowsAndClosesEachAttempt() throws Exception {
    deliver("present", "a", 1);
    long open = openPop3Connections();
    try {
      MailUtils.receiveLatest(conf, condition("absent", null));
      throw new AssertionError("receive found an absent mail");
    } catch (MessageNotFoundException expected) {
      // No more connections than before means every receive attempt was closed before
      // MessageNotFoundException was thrown.
      assertTrue(openPop3Connections() <= open);
    }
  }

  @Test
  public void contentIsReadFromPlainAndMultipartMessages() throws Exception {
    MimeMultipart multipart = new MimeMultipart();
    for (String text : new String[] {"part one", "part two"}) {
      MimeBodyPart part = new MimeBodyPart();
      part.setText(text);
      multipart.addBodyPart(part);
    }
    deliver("plain", "plain text", 1);
    deliver("multipart", multipart, 2);
    // The newest message comes first, so index 0 is the multipart one, and its content is read
    // from its first part.
    List<Message> messages = MailUtils.receive(conf, null, new Date(0), 2);
    assertEquals("part one", MailUtils.getContentFromMail(messages.get(0)));
    assertEquals("plain text", MailUtils.getContentFromMail(messages.get(1)).trim());
  }

  @Test
  public void cleanupLogsAndDeletesEveryMessage() throws Exception {
    deliver("kept", "kept body", 1);
    long open = openPop3Connections();
    try {
      MailUtils.cleanup(conf, new File("missing-reports-dir"));
      throw new AssertionError("cleanup ran without a reports directory");
    } catch (RuntimeException expected) {
      // A missing reports directory makes cleanup throw. The message must survive and no
      // connection may stay open.
      assertEquals(1, greenMail.getReceivedMessages().length);
      assertTrue(openPop3Connections() <= open);
    }

    File reportsDir = Files.createTempDirectory("reports").toFile();
    MailUtils.cleanup(conf, reportsDir);
    String log = new String(Files.readAllBytes(new File(reportsDir, "mailLog.yml").toPath()), "UTF-8");
    // The log records the subject, the start of the content and the sender before the message is
    // deleted.
    assertTrue(log, log.contains("subject: kept") && log.contains("content: \"kept body") && log.contains("sender@localhost"));
    assertEquals(0, greenMail.getReceivedMessages().length);
  }
}
