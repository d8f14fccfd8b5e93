/*
 * Turns a javax.mail Message into a Lombok bean of plain fields so it can be written out as YAML.
 * fromMessage reads each header and the body once, and toStringList turns address arrays into
 * strings.
 */
package jp.solvidor.automation.data.mail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;

import jp.solvidor.automation.util.MailUtils;

import lombok.Data;

/**
 * 削除前のメールをYAMLとして出力するためのクラス。
 */
@Data
public class MessageForYaml {

  private String from;

  private List<String> recipients;

  private String subject;

  private Date sentDate;

  private String content;

  public static MessageForYaml fromMessage(Message message) {
    MessageForYaml messageForYaml = new MessageForYaml();
    try {
      // Several From addresses are joined into one string, for example "a@x, b@y".
      messageForYaml.setFrom(String.join(", ", toStringList(message.getFrom())));
      messageForYaml.setRecipients(toStringList(message.getAllRecipients()));
      messageForYaml.setSubject(message.getSubject());
      messageForYaml.setSentDate(message.getSentDate());
      // The body is taken through MailUtils.getContentFromMail, so multipart messages are read in
      // the same way as when they are received.
      messageForYaml.setContent(MailUtils.getContentFromMail(message));
    } catch (MessagingException e) {
      // Any failure while reading a header or the body is rethrown unchecked, so no partial bean
      // is returned.
      throw new RuntimeException(e);
    }
    return messageForYaml;
  }

  private static List<String> toStringList(Address[] addresses) {
    List<String> list = new ArrayList<>();
    // A message without such a header gives null, and that becomes an empty list rather than null.
    if (addresses != null) {
      for (Address address : addresses) {
        list.add(address.toString());
      }
    }
    return list;
  }
}
