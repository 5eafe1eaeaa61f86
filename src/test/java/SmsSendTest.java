/*
 * Runs the MIDlet headless once for the whole class, with the WebGateway HTTP server on port 8080.
 * The tests drive it by setting the entry fields and calling commandAction directly. Each send is
 * watched by polling the current displayable and then joining the form's worker thread. All tests
 * share one MIDlet and the SmsConfig statics, so a test that changes SmsConfig puts the value back
 * in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;
import jakarta.mail.internet.MimeMessage;
import java.net.ServerSocket;
import java.net.Socket;
import javax.microedition.lcdui.Displayable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

// the jobs, each through SMSSend as MicroEmulator starts it: entry form, send command, SmsSendForm
public class SmsSendTest {

  static SMSSend midlet;
  static HttpServer gateway;
  static Displayable firstShown;

  @BeforeClass
  public static void start() throws Exception {
    gateway = WebGateway.start(8080);
    Headless.main(new String[] {"--appclassloader", "system", "SMSSend"});
    // The instance is taken from the static that startApp fills.
    midlet = SmsSendForm.midlet;
    firstShown = shownAfter(null);
  }

  @AfterClass
  public static void stop() {
    gateway.stop(0);
  }

  static Displayable shownAfter(Displayable before) throws InterruptedException {
    // Polls every 25 ms for at most 200 rounds, about five seconds; on timeout it returns the
    // unchanged screen, so the caller's cast or assertion fails.
    for (int i = 0; (i < 200) && (midlet.display.getCurrent() == before); ++i) Thread.sleep(25);
    return midlet.display.getCurrent();
  }

  static SmsSendForm startSend(String phone, String text) throws Exception {
    midlet.phoneField.setString(phone);
    midlet.textField.setString(text);
    // Recorded before the command so the wait below detects the new SmsSendForm rather than the
    // entry form.
    Displayable before = midlet.display.getCurrent();
    midlet.commandAction(SMSSend.sendCommand, midlet.entryForm);
    return (SmsSendForm) shownAfter(before);
  }

  static SmsSendForm send(String phone, String text) throws Exception {
    SmsSendForm form = startSend(phone, text);
    // join returns after ten seconds even if the worker still runs.
    form.worker.join(10000);
    return form;
  }

  static GreenMail mailServer() {
    GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    mail.setUser("sms@localhost", "sms", "secret");
    mail.start();
    return mail;
  }

  @Test
  public void startShowsEntryFormThatSendsAndBackReturnsToIt() throws Exception {
    assertEquals(midlet.entryForm, firstShown);
    // Three prefix lines are expected in the bundled config, and +7000 matches none, so the send
    // ends in the no-profile error.
    assertEquals(3, SmsConfig.prefixCount);
    SmsSendForm form = send("+70001234567", "текст");
    assertEquals("Ошибка", form.si.getLabel());
    assertEquals("Не удалось найти подходящий профиль для отправки СМС на номер +70001234567", form.si.getText());
    // Back must show the entry form again with the typed number still in it.
    midlet.commandAction(SMSSend.backCommand, form);
    assertEquals(midlet.entryForm, shownAfter(form));
    assertEquals("+70001234567", midlet.phoneField.getString());
  }

  @Test
  public void webGatewayUtf8GetShowsMarkedPartOfReply() throws Exception {
    // The chars % & + = must survive the round trip, and only the reply's marked paragraph, with
    // its tags removed, reaches the screen.
    SmsSendForm form = send("+79161234567", "Привет, мир! 2+2=4 & 100% Ёлка");
    assertEquals("Ответ сервера ", form.si.getLabel());
    assertEquals("Принято для 79161234567: Привет, мир! 2+2=4 & 100% Ёлка", form.si.getText());
  }

  @Test
  public void webGatewayWin1251PostSendsLongTextInParts() throws Exception {
    String text = "Съешь же ещё 2+2=4 & 100% мягких булок, да выпей чаю";
    int before = WebGateway.accepted.size();
    SmsSendForm form = send("+79031234567", text);
    assertEquals("Ответ сервера ", form.si.getLabel());
    // The text goes out in 20-char parts, three requests here, each counted in the gateway's
    // accepted list.
    assertEquals(before + 3, WebGateway.accepted.size());
    assertEquals("79031234567: " + text.substring(0, 20), WebGateway.accepted.get(before));
    assertEquals("79031234567: " + text.substring(20, 40), WebGateway.accepted.get(before + 1));
    assertEquals("79031234567: " + text.substring(40), WebGateway.accepted.get(before + 2));
  }

  @Test
  public void emailGatewaySendsWithLoginAndWithHelo() throws Exception {
    GreenMail mail = mailServer();
    try {
      // A wrong password fails at login and sends nothing, so two of the three sends arrive; an
      // empty user then sends without login.
      SmsConfig.smtpUser = "sms";
      SmsConfig.smtpPassword = "wrong";
      SmsSendForm form = send("+79211234567", "Привет, Ёжик!");
      assertEquals("Ошибка при проверке пароля", form.si.getLabel());
      SmsConfig.smtpPassword = "secret";
      assertEquals("Сообщение отправлено", send("+79211234567", "Привет, Ёжик!").si.getText());
      SmsConfig.smtpUser = "";
      assertEquals("Сообщение отправлено", send("+79211234567", "Второе").si.getText());
      MimeMessage[] got = mail.getReceivedMessages();
      assertEquals(2, got.length);
      assertEquals("79211234567@sms.localhost", got[0].getAllRecipients()[0].toString());
      assertEquals("SMS от Вася", got[0].getSubject());
      assertEquals("Привет, Ёжик!", ((String) got[0].getContent()).trim());
      assertEquals("Второе", ((String) got[1].getContent()).trim());
    } finally {
      SmsConfig.smtpUser = SmsConfig.smtpPassword = "";
      mail.stop();
    }
  }

  @Test
  public void errorsReachTheScreen() throws Exception {
    // An empty text gets HTTP 400 from the gateway, which must show in the error, and no SMTP
    // server listens for the second send.
    SmsSendForm form = send("+79161234567", "");
    assertEquals("Ошибка при получении данных", form.si.getLabel());
    assertTrue(form.si.getText(), form.si.getText().contains("400"));
    form = send("+79211234567", "текст");
    assertEquals("Ошибка при соединении", form.si.getLabel());
    assertEquals("Connection refused", form.si.getText());
    SmsConfig.smtpServer = "";
    try {
      form = send("+79211234567", "текст");
    } finally {
      SmsConfig.smtpServer = "localhost";
    }
    assertEquals("Ошибка", form.si.getLabel());
    assertEquals("В настройках не указан SMTP сервер", form.si.getText());
  }

  @Test
  public void stopEndsSendBeforeServerGreets() throws Exception {
    // A socket that accepts but never greets keeps the sender waiting; stop must end the worker
    // and close the connection, which the server side reads as -1.
    try (ServerSocket silent = new ServerSocket(25)) {
      SmsSendForm form = startSend("+79211234567", "текст");
      try (Socket client = silent.accept()) {
        midlet.commandAction(SMSSend.stopCommand, form);
        form.worker.join(10000);
        assertFalse(form.worker.isAlive());
        assertEquals("Отправка остановлена", form.si.getText());
        assertEquals(-1, client.getInputStream().read());
      }
    }
  }
}
