/*
 * Sends a text message on a background thread: the constructor shows the form and starts worker,
 * whose run picks a profile by the phone number's prefix, splits the text into parts and passes
 * each part to send (an HTTP request) or go (an SMTP dialogue). Both paths keep their open streams
 * and connection in fields, so closeConnections can release them from send's finally block and
 * from say. say and direct writes to si are the only way results reach the screen, with step
 * naming the phase in error labels. The part loop ends at the first non-zero return or once
 * cancelled is set.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class SmsSendForm extends Form {

  /**
   * Read only by the two reading loops of send used when no length is announced; when true,
   * reading ends and the bytes already read are decoded as the reply.
   */
  public boolean
    stopped = false;

  private String
    phone = null,
    msg = null;

  private int
    profileIndex = -1;

  private String
    localPhone = null,
    prefix = null,
    chunk = null;

  /**
   * Checked after the HTTP connection opens, before each SMTP read, between parts and in say,
   * which leaves the status item unchanged once it is set.
   */
  public boolean
    cancelled = false;

  /**
   * Phase name placed after "Ошибка при " in error labels, so each stage sets it before doing work
   * that can fail.
   */
  private String
    step = "";

  /**
   * closeConnections closes hc when set, otherwise sc.
   */
  public HttpConnection
    hc;

  public Connection
    sc;

  private OutputStream
    httpOut;

  private InputStream
    httpIn;

  private DataOutputStream
    dos;

  private DataInputStream
    dis;

  /**
   * The form's only item; its label carries the status heading and its text the detail or server
   * reply.
   */
  public StringItem
    si = new StringItem(null, null);

  public static SMSSend
    midlet;

  /**
   * run is the entry point; the constructor starts this thread only after phone and msg are
   * assigned.
   */
  public Thread worker = new Thread() {

    // Returns 0 on success, the HTTP status when it is not 200, -1 on a read, cancel or other
    // failure and -2 when the connection target is not found; postData becomes Windows-1251 or
    // UTF-8 bytes, and pS, pI, pE and pN pick the slice of the reply that is shown.
    public final int send(String url, String postData, boolean win1251, String pS, int pI, String pE, int pN) {
      try {
        try {
          setStep("соединении");
          url = TextCodec.encodeUrl(url);
          byte[] postBytes = (win1251) ? TextCodec.encodeWin1251(postData):TextCodec.encodeUtf8(postData);
          hc = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
          if (cancelled) return -1;
          setStep("отправке данных");
          {
            String httpReferer = (url.indexOf("?") > 0)
              ? url.substring(0, url.indexOf("?")):url;
            {
              hc.setRequestProperty("Referer", 	  httpReferer);
              hc.setRequestProperty("Accept", 	  "*/*;q=0.1");
              hc.setRequestProperty("Accept-Charset", "utf-8");
              hc.setRequestProperty("User-Agent", "Nokia3100/1.0 (05.02) Profile");
            }
          }
          hc.setRequestProperty("Content-Type",   "application/x-www-form-urlencoded");
          hc.setRequestProperty("Content-Length", String.valueOf(postBytes.length));
          // An empty body switches to GET, though Content-Length "0" is still sent.
          if (postBytes.length > 0 ) {
            hc.setRequestMethod(HttpConnection.POST);
            setOutputStream(hc.openOutputStream());
            getOutputStream().write(postBytes);
          }
          else
            hc.setRequestMethod(HttpConnection.GET);
          setStep("получении данных");
          setInputStream(hc.openInputStream());
          int rC, cL = 0;
          if ((rC = hc.getResponseCode()) != HttpConnection.HTTP_OK) {
            say("Ошибка HTTP №"+rC+" ", hc.getResponseMessage());
            return rC;
          }
          else {
            // Motorola stacks: keep 4 spare bytes, a lone 0xFF byte ends the data
            final boolean isMot = "com.mot.cldc.io.j2me.http.Protocol".equals(hc.getClass().getName());
            byte[] buf = null;
            // data is read from offset 2; bytes 0-1 later receive its length
            if ((int)hc.getLength() >= 0) {
              // cL counts the two reserved bytes, e.g. an announced length of 3000 gives cL 3002
              // and a first capacity of 1024.
              cL = (int)hc.getLength()+2;
              // the buffer grows with the data actually received, up to the announced length
              int cap = (cL < 1024) ? cL:1024;
              buf = new byte[cap+((isMot) ? 4:0)];
              for (int ret = 2, rd = 0; ret < cL; ret += rd) {
                // A full buffer doubles unless that would pass cL, then jumps to cL: for cL 3002,
                // cap goes 1024 to 2048 (1024 < 1978) and then to 3002 (2048 < 954 fails); isMot
                // buffers keep their 4 extra bytes on each copy.
                if (ret == cap)
                  System.arraycopy(buf, 0, buf = new byte[(cap = ((cap < cL-cap) ? cap*2:cL))+((isMot) ? 4:0)], 0, ret);
                // The read only fills up to cap, so an end of stream before the announced length
                // is reported as no answer.
                if ((rd = getInputStream().read(buf, ret, (cap-ret))) < 0) {
                  say("Ошибка при"+getStep(), "Нет ответа от сервера");
                  return -1;
                }
              }
            }
            else {
              // With no announced length the loop reads to end of stream; the plain buffer grows
              // by 16 KiB when full, while the isMot buffer keeps 4 bytes free and doubles (e.g.
              // cL 1020 in 1024 gives 2048) until that would reach 16 KiB, then adds 16 KiB.
              buf = new byte[1024];
              cL = 2;
              int rd;
              if (isMot) {
                while ((stopped == false) && ((rd = getInputStream().read(buf, cL, ((buf.length-cL)-4))) > 0) && ((rd != 1) || (buf[cL] != -1)))
                  if ((cL += rd)+4 == buf.length)
                    System.arraycopy(buf, 0, buf = new byte[(cL+4)*2 < (1024*16) ? (cL+4)*2:(cL+4+1024*16)], 0, cL);
              }
              else
                while ((stopped == false) && ((rd = getInputStream().read(buf, cL, (buf.length-cL))) > 0))
                  if ((cL += rd) == buf.length)
                    System.arraycopy(buf, 0, buf = new byte[cL+(1024*16)], 0, cL);
            }
            setStep("конвертировании текста");
            // The reply length goes into bytes 0-1, the two bytes readUTF below takes as its
            // length prefix.
            TextCodec.writeLength(buf, 0, cL-2);
            String str = null;
            if (win1251) {
              str = TextCodec.decodeWin1251(buf, 2, cL);
            }
            else {
              try {
                ByteArrayInputStream bin = new ByteArrayInputStream(buf);
                DataInputStream din = new DataInputStream(bin);
                str = din.readUTF();
                din.close();
                bin.close();
              }
              catch (Exception e) {
                // When readUTF rejects the bytes, they are decoded as standard UTF-8 from offset
                // 2.
                str = new String(buf, 2, cL-2, "UTF-8");
              }
            }
            setStep("поиске тегов");
            // cut the reply from the pI-th pS up to the pN-th pE after it
            int strLength = str.length(), p = -1, e;
            // p ends at the pI-th match of pS, or -1 if there are fewer; each search starts one
            // character past the previous match. With pS empty or pI not above 0 the slice starts
            // at 0.
            if ((pS.length() > 0) && (pI > 0)) {
              int s = 0;
              do { ++p; p = str.indexOf(pS, p); } while ((++s < pI) && (p >= 0));
            }
            else p = 0;
            // The search for pE starts one character past the end of the start tag, so the slice
            // keeps pS but stops before the pN-th pE.
            if ((p >= 0) && (pE.length() > 0) && (pN > 0) && ((e = p+pS.length()) < strLength)) {
              int s = 0;
              do { ++e; e = str.indexOf(pE, e); } while ((++s < pN) && (e > 0));
            }
            else e = strLength;
            // A missing start, or an end search that gave -1, falls back to showing the whole
            // reply.
            if ((p < 0) || (e < p)) {
              p = 0;
              e = strLength;
            }
            say("Ответ сервера ", TextCodec.toDisplayText((str = str.substring(p, e)).toCharArray(), 0, str.length()));
            return 0;
          }
        }
        finally {
          // Runs on every return, including the early ones, so no stream stays open after a part.
          closeConnections();
        }
      }
      catch (ConnectionNotFoundException ccnfe) {
        si.setText(TextCodec.errorText(ccnfe));
        si.setLabel("Ошибка при "+getStep());
        return -2;
      }
      catch (Exception e) {
        si.setText(TextCodec.errorText(e));
        si.setLabel("Ошибка при "+getStep());
        return -1;
      }
    }

    // Returns 0 on success, -2 when the server is not found and -1 otherwise; every command's
    // reply goes through chk, whose failure has already shown the reply and closed the session.
    public final int go(String smtpSrv, String smtpUsr, String smtpPwd, String senderName, String senderAddr,
                         String recipient, String subject, String text) {
      try {
        try {
          // RFC 2047 encoded subject
          if ((subject != null) && (subject.length() > 0)) {
            byte[] subjectBytes = TextCodec.encodeWin1251(subject);
            String res = "=?Windows-1251?Q?";
            for (int u = 0; u < subjectBytes.length; ++u) {
              String s = null;
              int sL = (s = Integer.toHexString(subjectBytes[u])).length();
              if (sL == 1) s = "0"+s;
              else
                if (sL > 2) s = s.substring(sL-2);
              res += '='+s;
            }
            res += "?=";
            subject = res;
          }
        }
        catch (Exception e) { }
        setStep("соединении");
        sc = Connector.open("socket://"+smtpSrv+":25", Connector.READ_WRITE);
        setDataOutput(((OutputConnection)sc).openDataOutputStream());
        setDataInput(((InputConnection)sc).openDataInputStream());
        if (!chk(readResponse(), 220)) return -1;
        // A non-empty user selects EHLO and AUTH LOGIN with the base64 user and password,
        // expecting 250, 334, 334 and 235 in turn; otherwise plain HELO expecting 250.
        if (smtpUsr.length() > 0) {
          writeLine("EHLO j2me.SMSSend\r\n");
          if (!chk(readResponse(), 250)) return -1;
          setStep("авторизации");
          writeLine("AUTH LOGIN\r\n");
          if (!chk(readResponse(), 334)) return -1;
          setStep("проверке логина");
          writeLine(TextCodec.encodeBase64(smtpUsr)+"\r\n");
          if (!chk(readResponse(), 334)) return -1;
          setStep("проверке пароля");
          writeLine(TextCodec.encodeBase64(smtpPwd)+"\r\n");
          if (!chk(readResponse(), 235)) return -1;
        }
        else {
          setStep("соединении");
          writeLine("HELO j2me.SMSSend\r\n");
          if (!chk(readResponse(), 250)) return -1;
        }
        setStep("MAIL FROM");
        writeLine("MAIL FROM:<"+senderAddr+">\r\n");
        if (!chk(readResponse(), 250)) return -1;
        setStep("MAIL TO");
        writeLine("RCPT TO:<"+recipient+">\r\n");
        if (!chk(readResponse(), 250)) return -1;
        setStep("отправке текста");
        writeLine("DATA\r\n");
        if (!chk(readResponse(), 354)) return -1;
        String header =                    ("Date: "     + currentDate()            + "\r\n");
        header += 			"From: "     + senderName + " <"+senderAddr+">" + "\r\n";
        header += 			"Reply-To: " + senderName + " <"+senderAddr+">" + "\r\n";
        header += 			"To: "       + recipient     + "\r\n";
        header += 			"Subject: "  + subject       + "\r\n";
        header += 			"MIME-Version: 1.0" + "\r\n";
        header += 			"Content-Type: text/plain; charset=windows-1251" + "\r\n";
        header += 			"Content-Transfer-Encoding: 8bit" + "\r\n";
        writeLine(header+"\r\n");
        // Dot-stuffing: a CR LF is prepended so a dot starting the first line is doubled too, then
        // the two added characters are dropped, e.g. ".hi" becomes "..hi".
        writeBytes(TextCodec.encodeWin1251(replaceAll("\r\n"+text, "\r\n.", "\r\n..").substring(2)));
        writeLine("\r\n.\r\n");
        if (!chk(readResponse(), 250)) return -1;
        setStep("завершении соединения");
        writeLine("QUIT\r\n");
        // The QUIT reply is read but not checked, so success is shown whatever the server answers.
        readResponse(); say(null, "Сообщение отправлено");
        return 0;
      }
      catch (ConnectionNotFoundException ccnfe) {
        say("Ошибка при "+getStep(), TextCodec.errorText(ccnfe));
        return -2;
      }
      catch (Exception e) {
        say("Ошибка при "+getStep(), TextCodec.errorText(e));
        return -1;
      }
    }

    public final void writeLine(final String data) throws IOException {
      getDataOutput().write(data.getBytes());
      getDataOutput().flush();
    }

    public final void writeBytes(final byte[] data) throws IOException {
      getDataOutput().write(data);
      getDataOutput().flush();
    }

    // reads one reply: up to the end (CR LF or LF LF) of its last line; a line "ddd-..." has more after it
    public final String readResponse() {
      // Bytes arrive in chunks of at most 256, and reply grows by 256 chars before each refill, so
      // it always has room. e counts the line ending: CR sets 1, LF adds 1, anything else resets,
      // so CR LF and LF LF both reach 2.
      byte[] b = new byte[1024/4];
      char[] reply = null;
      int l = 0, r = 0, n = 0;
      try {
        for (int e = 0, ls = 0; e != 2; ) {
          if (r < l) {
            if (b[r] == '\r') e = 1;
            else
              if (b[r] == '\n') ++e; else e = 0;
            reply[n++] = (char)b[r++];
            // A fourth character '-' marks a continuation line, e.g. "250-SIZE" then "250 OK"; ls
            // records where the next line starts so its code is checked the same way.
            if ((e == 2) && (n > ls+3) && (reply[ls+3] == '-')) { e = 0; ls = n; }
            continue;
          }
          if (reply == null) reply = new char[b.length];
          else {
            char[] old = reply;
            reply = new char[old.length+b.length];
            System.arraycopy(old, 0, reply, 0, old.length);
          }
          if (cancelled) return "";
          // available() may report 0, so at least one byte is requested and the read blocks
          // instead of spinning.
          if ((l = getDataInput().available()) <= 0) l = 1;
          if (l > b.length) l = b.length;
          r = 0;
          if ((l = getDataInput().read(b, 0, l)) < 0) throw new IOException("Сервер закрыл соединение");
        }
      }
      catch (Exception e) {
        // The error text is returned as the reply; chk then finds no matching code and reports it.
        return TextCodec.errorText(e);
      }
      return new String(reply, 0, n);
    }

    // Builds "DD MON YY HH:MM:SS" in local time with each number zero-padded to two digits and no
    // time zone.
    public final String currentDate() {
      String date = "";
      Calendar cal = Calendar.getInstance();
      int value = cal.get(Calendar.DAY_OF_MONTH);
      date = date+((value < 10) ? "0"+value+" ":value+" ");
      date = date+getMonthNames()[cal.get(Calendar.MONTH)]+" ";
      if ((value = cal.get(Calendar.YEAR) % 100) < 10) date+="0"+value+" ";
      else                                             date+=value+" ";
      if ((value = cal.get(Calendar.HOUR_OF_DAY)) < 10) date+="0"+value+":";
      else                                              date+=value+":";
      if ((value = cal.get(Calendar.MINUTE)) < 10) date+="0"+value+":";
      else                                         date+=value+":";
      if ((value = cal.get(Calendar.SECOND)) < 10) date+="0"+value;
      else                                         date+=""+value;
      return date;
    }

    // A reply shorter than three characters or without a numeric code counts as -1; a mismatch is
    // shown through say, which also closes the session.
    public final boolean chk(String reply, int code) {
      int replyCode = -1;
      try {
        replyCode = (reply.length() < 3) ? -1:Integer.parseInt(reply.substring(0, 3));
      }
      catch (Exception e) { }
      if (code == replyCode) return true;
      say("Ошибка при "+getStep(), reply);
      return false;
    }

    // The first configured prefix the phone starts with picks the profile. Profile fields used: 0
    // name, 2 maximum part length, 3 "0" for SMTP, 4 and 5 recipient and subject templates, 6 and
    // 7 URL and post templates, 8 "1" for Windows-1251, 9 to 12 the reply slice.
    public final void run() {
      String[] profile;
      for (int i = 0; i < SmsConfig.prefixCount; ++i)
        if (getPhone().startsWith(SmsConfig.prefixes[i])) {
          setProfileIndex(SmsConfig.profileIndexes[i]);
          setPrefix(SmsConfig.prefixes[i]);
          try { setLocalPhone(getPhone().substring(getPrefix().length()));
          } catch (Exception e) {
            SmsSendForm.midlet.showMessage("хрень какая-то :(");
          }
          break;
        }
      if ((getProfileIndex()) >= 0) {
        si.setText(getPhone()+"\n"+
          (profile = (String[])SmsConfig.profiles.elementAt(getProfileIndex()))[0]);
        // s is the part count rounded up and at least 1: 150 characters with a maximum of 70 give
        // 3 parts, 0-70, 70-140 and 140-150; a maximum of 0 or less sends the text in one part.
        si.setLabel("Отправка СМС "); int maxPart = Integer.parseInt(
          profile[2]), textLength = getMessageText().length(), ret = 0, partLength = ((maxPart <= 0) ? textLength:maxPart),
          s = (textLength > 0) ? ((((textLength-1)/partLength)+1)):1;
        if (profile[3].equals("0")) {
          String smtpSrv = SmsConfig.getSmtpServer();
          if (smtpSrv.length() == 0) {
            si.setText("В настройках не указан SMTP сервер");
            si.setLabel("Ошибка");
            return;
          }
          String smtpUsr = SmsConfig.getSmtpUser();
          String smtpPwd = SmsConfig.getSmtpPassword();
          String senderAddr = SmsConfig.getSenderAddress();
          for (int u = 1; (!cancelled && (u <= s)) && (ret == 0); ++u)
            try {
              if (s > 1) si.setLabel("Отправка СМС ("+u+"/"+s+") ");
              else       si.setLabel("Отправка СМС ");
              // chunk must be set before go runs, since fillTemplate reads it for ":text:".
              setChunk(getMessageText().substring((u-1)*partLength, (u < s) ? u*partLength:textLength));
              ret = go(smtpSrv, smtpUsr, smtpPwd, "", senderAddr, fillTemplate(profile[4]), fillTemplate(profile[5]), getChunk());
            } catch (Exception e) { ret = -1; }
          if (ret == 0) {
            // Set whenever the loop ends with ret 0, which includes a cancel between parts.
            midlet.lastSentText = getMessageText();
          }
        }
        else {
          final boolean win1251 = profile[8].equals("1");
          final String
            pS = profile[9].toLowerCase(), pE = profile[11].toLowerCase();
          final int
            pI = Integer.parseInt(profile[10]), pN = Integer.parseInt(profile[12]);
          for (int u = 1; (!cancelled && (u <= s)) && (ret == 0); ++u)
            try {
              if (s > 1) si.setLabel("Отправка СМС ("+u+"/"+s+") ");
              else       si.setLabel("Отправка СМС ");
              // The HTTP part is form-encoded before it is put into the URL and post templates.
              setChunk(TextCodec.encodeFormValue(getMessageText().substring((u-1)*partLength, (u < s) ? u*partLength:textLength)));
              ret = send(fillTemplate(profile[6]), fillTemplate(profile[7]), win1251, pS, pI, pE, pN);
            }
            catch (Exception ee) {
              ret = -1;
              System.out.println(ee.toString());
            }
          if (ret == 0) {
            midlet.lastSentText = getMessageText();
          }
        }
      }
      else {
        si.setText(
          "Не удалось найти подходящий профиль для отправки СМС на номер "+
          getPhone());
        si.setLabel("Ошибка");
      }
    }
  };

  /**
   * SmsSendForm.midlet must be assigned before construction, since the form uses it for its
   * commands, listener and display.
   */
  public SmsSendForm(final String phone, final String msg) {
    super("Отправка СМС"); 
    {
      append(si);
      addCommand(SMSSend.backCommand);
      addCommand(SMSSend.stopCommand);
      setCommandListener(SmsSendForm.midlet);
      SmsSendForm.midlet.display.setCurrent(this);
    }
    this.phone = phone;
    this.msg   = msg;
    worker.start();
  }

  /**
   * Closes the session first, so every reported result or error also ends the open connection.
   */
  public final void say(final String l, final String t) {
    closeConnections();
    if (!cancelled) {
      si.setText(t);
      si.setLabel(l);
    }
  }

  /**
   * Fields are nulled in finally blocks even when a close throws, so repeat calls do nothing; an
   * IOException from closing is dropped.
   */
  public final void closeConnections() {
    try
    {
      try
      {
        if (httpOut != null) httpOut.close(); if (httpIn != null) httpIn.close();
        if (dos != null) dos.close(); if (dis != null) dis.close();
      }
      finally
      {
        dis = null; dos = null;
        httpOut = null; httpIn = null;
        try
        {
          if (hc != null) hc.close();
          else if (sc != null) sc.close();
        }
        finally
        {
          sc = null; hc = null;
        }
      }
    }
    catch (IOException e) {}
  }

  /**
   * Replaces matches left to right without rescanning inserted text, so "\r\n." becoming "\r\n.."
   * cannot loop. On an exception it shows a message and returns s unchanged.
   */
  public final String replaceAll(String s, String target, String replacement) {
    try {
      int sL = s.length(), i = 0, j = 0;
      String result = "";
      for (;
        (i < sL) && (j = s.indexOf(target, i)) >= 0;  i = j+target.length())
        result = result+s.substring(i, j)+replacement;
      return (result + ((i < sL) ? s.substring(i, sL):""));
    }
    catch (Exception e) {
      midlet.showMessage(TextCodec.errorText(e)+"\nПроверьте правильность заполнения профиля!");
    }
    return s;
  }

  /**
   * Placeholders are filled in a fixed order: ":nik:" with the first nick, ":prefix:", ":phone:",
   * ":shpref:" (the prefix minus its first character) and ":text:" last, so placeholders inside
   * the message text are not expanded. Prefix "+7912" with phone "+79121234567" gives ":phone:"
   * "1234567" and ":shpref:" "7912".
   */
  public final String fillTemplate(String template) {
    if ((SmsConfig.nickCount > 0)) template = replaceAll(template, ":nik:", SmsConfig.nicks[0]);
    return replaceAll(
      replaceAll(
        replaceAll(
          replaceAll(
            template,
            ":prefix:", getPrefix()),
          ":phone:", getLocalPhone()),
        ":shpref:", getPrefix().substring(1)),
      ":text:", getChunk());
  }

  /**
   * Setters return the value they store, so they can be used inside expressions.
   */
  private final String setStep(String step) { return this.step = step; }
  private final OutputStream setOutputStream(OutputStream stream) { return this.httpOut = stream; }
  private final OutputStream getOutputStream() { return httpOut; }
  private final InputStream setInputStream(InputStream stream) { return this.httpIn = stream; }
  private final InputStream getInputStream() { return httpIn; }
  private final String getStep() { return step; }
  private final DataOutputStream setDataOutput(DataOutputStream dos) { return this.dos = dos; }
  private final DataInputStream setDataInput(DataInputStream dis) { return this.dis = dis; }
  private final DataOutputStream getDataOutput() { return dos; }
  private final DataInputStream getDataInput() { return dis; }
  private final static String[] getMonthNames() { return monthNames; }
  /**
   * Indexed by Calendar.MONTH, which counts from 0.
   */
  private final static String[] monthNames = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };
  private final String getPhone() { return this.phone; }
  private final int setProfileIndex(int index) { return this.profileIndex = index; }
  private final String setPrefix(String prefix) { return this.prefix = prefix; }
  private final String setLocalPhone(String localPhone) { return this.localPhone = localPhone; }
  private final String getPrefix() { return this.prefix; }
  private final String getLocalPhone() { return this.localPhone; }
  private final int getProfileIndex() { return this.profileIndex; }
  private final String getMessageText() { return this.msg; }
  private final String setChunk(String chunk) { return this.chunk = chunk; }
  private final String getChunk() { return this.chunk; }
}
