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

  public boolean
    stopped = false;

  private String
    phone = null,
    msg = null;

  private int
    sid = -1;

  private String
    mNum = null,
    mPref = null,
    sMsg = null;

  public boolean
    cancelled = false;

  private String
    step = "";

  public HttpConnection
    hc;

  public Connection
    sc;

  private OutputStream
    og;

  private InputStream
    ig;

  private DataOutputStream
    dos;

  private DataInputStream
    dis;

  public StringItem
    si = new StringItem(null, null);

  public static SMSSend
    midlet;

  public Thread worker = new Thread() {

    public final int send(String url, String sate, boolean sparse, String pS, int pI, String pE, int pN) {
      try {
        try {
          setStep("соединении");
          url = TextCodec.encodeUrl(url);
          byte[] stData = (sparse) ? TextCodec.encodeWin1251(sate):TextCodec.encodeUtf8(sate);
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
          hc.setRequestProperty("Content-Length", String.valueOf(stData.length));
          if (stData.length > 0 ) {
            hc.setRequestMethod(HttpConnection.POST);
            setOutputStream((og = hc.openOutputStream()));
            getOutputStream().write(stData);
          }
          else
            hc.setRequestMethod(HttpConnection.GET);
          setStep("получении данных");
          setInputStream((ig = hc.openInputStream()));
          int rC, cL = 0;
          if ((rC = hc.getResponseCode()) != HttpConnection.HTTP_OK) {
            say("Ошибка HTTP №"+rC+" ", hc.getResponseMessage());
            return rC;
          }
          else {
            // Motorola stacks: keep 4 spare bytes, a lone 0xFF byte ends the data
            final boolean isMot = "com.mot.cldc.io.j2me.http.Protocol".equals(hc.getClass().getName());
            byte[] sb = null;
            // data is read from offset 2; bytes 0-1 later receive its length
            if ((int)hc.getLength() >= 0) {
              cL = (int)hc.getLength()+2;
              // the buffer grows with the data actually received, up to the announced length
              int cap = (cL < 1024) ? cL:1024;
              sb = new byte[cap+((isMot) ? 4:0)];
              for (int ret = 2, rd = 0; ret < cL; ret += rd) {
                if (ret == cap)
                  System.arraycopy(sb, 0, sb = new byte[(cap = ((cap < cL-cap) ? cap*2:cL))+((isMot) ? 4:0)], 0, ret);
                if ((rd = getInputStream().read(sb, ret, (cap-ret))) < 0) {
                  say("Ошибка при"+getStep(), "Нет ответа от сервера");
                  return -1;
                }
              }
            }
            else {
              sb = new byte[1024];
              cL = 2;
              int rd;
              if (isMot) {
                while ((stopped == false) && ((rd = getInputStream().read(sb, cL, ((sb.length-cL)-4))) > 0) && ((rd != 1) || (sb[cL] != -1)))
                  if ((cL += rd)+4 == sb.length)
                    System.arraycopy(sb, 0, sb = new byte[(cL+4)*2 < (1024*16) ? (cL+4)*2:(cL+4+1024*16)], 0, cL);
              }
              else
                while ((stopped == false) && ((rd = getInputStream().read(sb, cL, (sb.length-cL))) > 0))
                  if ((cL += rd) == sb.length)
                    System.arraycopy(sb, 0, sb = new byte[cL+(1024*16)], 0, cL);
            }
            setStep("конвертировании текста");
            TextCodec.writeLength(sb, 0, cL-2);
            String str = null;
            if (sparse) {
              str = TextCodec.decodeWin1251(sb, 2, cL);
            }
            else {
              try {
                ByteArrayInputStream bin = new ByteArrayInputStream(sb);
                DataInputStream din = new DataInputStream(bin);
                str = din.readUTF();
                din.close();
                bin.close();
              }
              catch (Exception e) {
                str = new String(sb, 2, cL-2, "UTF-8");
              }
            }
            setStep("поиске тегов");
            // cut the reply from the pI-th pS up to the pN-th pE after it
            int pxL = str.length(), p = -1, e;
            if ((pS.length() > 0) && (pI > 0)) {
              int s = 0;
              do { ++p; p = str.indexOf(pS, p); } while ((++s < pI) && (p >= 0));
            }
            else p = 0;
            if ((p >= 0) && (pE.length() > 0) && (pN > 0) && ((e = p+pS.length()) < pxL)) {
              int s = 0;
              do { ++e; e = str.indexOf(pE, e); } while ((++s < pN) && (e > 0));
            }
            else e = pxL;
            if ((p < 0) || (e < p)) {
              p = 0;
              e = pxL;
            }
            say("Ответ сервера ", TextCodec.toDisplayText((str = str.substring(p, e)).toCharArray(), 0, str.length()));
            return 0;
          }
        }
        finally {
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

    public final int go(String smtpSrv, String smtpUsr, String smtpPwd, String altName, String altAddr,
                         String adrTo, String theme, String text) {
      try {
        try {
          // RFC 2047 encoded subject
          if ((theme != null) && (theme.length() > 0)) {
            byte[] basData = TextCodec.encodeWin1251(theme);
            String res = "=?Windows-1251?Q?";
            for (int u = 0; u < basData.length; ++u) {
              String s = null;
              int sL = (s = Integer.toHexString((int)basData[u])).length();
              if (sL == 1) s = "0"+s;
              else
                if (sL > 2) s = s.substring(sL-2);
              res += '='+s;
            }
            res += "?=";
            theme = res;
          }
        }
        catch (Exception e) { }
        setStep("соединении");
        sc = Connector.open("socket://"+smtpSrv+":25", Connector.READ_WRITE);
        setDataOutput((dos = ((OutputConnection)sc).openDataOutputStream()));
        setDataInput((dis = ((InputConnection)sc).openDataInputStream()));
        if (!chk(readResponse(), 220)) return -1;
        if (smtpUsr.length() > 0) {
          writeLine("EHLO j2me.SMSSend"+"\r\n");
          if (!chk(readResponse(), 250)) return -1;
          setStep("авторизации");
          writeLine("AUTH"+" "+"LOGIN"+"\r\n");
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
          writeLine("HELO j2me.SMSSend"+"\r\n");
          if (!chk(readResponse(), 250)) return -1;
        }
        setStep("MAIL FROM");
        writeLine("MAIL"+" "+"FROM"+":"+"<"+altAddr+">"+"\r\n");
        if (!chk(readResponse(), 250)) return -1;
        setStep("MAIL TO");
        writeLine("RCPT"+" "+"TO"+":"+"<"+adrTo+">"+"\r\n");
        if (!chk(readResponse(), 250)) return -1;
        setStep("отправке текста");
        writeLine("DATA"+"\r\n");
        if (!chk(readResponse(), 354)) return -1;
        String sData =                     ("Date: "     + currentDate()            + "\r\n");
        sData += 			"From: "     + altName + " " + "<"+altAddr+">" + "\r\n";
        sData += 			"Reply-To: " + altName + " " + "<"+altAddr+">" + "\r\n";
        sData += 			"To: "       + adrTo         + "\r\n";
        sData += 			"Subject: "  + theme         + "\r\n";
        sData += 			"MIME"+"-"+  "Version"+ ": " + "1.0"             + "\r\n";
        sData += 			"Content"+"-"+"Type"+   ": " + "text/plain"+ "; " + "charset=windows-1251" + "\r\n";
        sData += 			"Content"+"-"+"Transfer"+ "-"+"Encoding"+": " + "8bit" + "\r\n";
        writeLine(sData += "\r\n");
        writeBytes(TextCodec.encodeWin1251(replaceAll("\r\n"+text, "\r\n.", "\r\n..").substring(2)));
        writeLine("\r\n"+"."+"\r\n");
        if (!chk(readResponse(), 250)) return -1;
        setStep("завершении соединения");
        writeLine("QUIT"+"\r\n");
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
      byte[] b = new byte[1024/4];
      char[] byNo = null;
      int l = 0, r = 0, n = 0;
      try {
        for (int e = 0, ls = 0; e != 2; ) {
          if (r < l) {
            if ((byte)b[r] == '\r') e = 1;
            else
              if ((byte)b[r] == '\n') ++e; else e = 0;
            byNo[n++] = (char)b[r++];
            if ((e == 2) && (n > ls+3) && (byNo[ls+3] == '-')) { e = 0; ls = n; }
            continue;
          }
          if (byNo == null) byNo = new char[b.length];
          else {
            char[] old = byNo;
            byNo = new char[old.length+b.length];
            System.arraycopy(old, 0, byNo, 0, old.length);
          }
          if (cancelled) return "";
          if ((l = getDataInput().available()) <= 0) l = 1;
          if (l > b.length) l = b.length;
          r = 0;
          if ((l = getDataInput().read(b, 0, l)) < 0) throw new IOException("Сервер закрыл соединение");
        }
      }
      catch (Exception e) {
        return TextCodec.errorText(e);
      }
      return new String(byNo, 0, n);
    }

    public final String currentDate() {
      String date = "";
      Calendar cal = Calendar.getInstance();
      int tm1 = cal.get(Calendar.DAY_OF_MONTH);
      date = date+((tm1 < 10) ? "0"+tm1+" ":tm1+" ");
      date = date+getMonthNames()[cal.get(Calendar.MONTH)]+" ";
      if ((tm1 = cal.get(Calendar.YEAR) % 100) < 10) date+="0"+tm1+" ";
      else                                           date+=tm1+" ";
      if ((tm1 = cal.get(Calendar.HOUR_OF_DAY)) < 10) date+="0"+tm1+":";
      else                                            date+=tm1+":";
      if ((tm1 = cal.get(Calendar.MINUTE)) < 10) date+="0"+tm1+":";
      else                                       date+=tm1+":";
      if ((tm1 = cal.get(Calendar.SECOND)) < 10) date+="0"+tm1;
      else                                       date+=""+tm1;
      return date;
    }

    public final boolean chk(String readResponse, int mC) {
      int mSpE = -1;
      try {
        mSpE = (readResponse.length() < 3) ? -1:Integer.parseInt(readResponse.substring(0, 3));
      }
      catch (Exception e) { }
      if (mC == mSpE) return true;
      say("Ошибка при "+getStep(), readResponse);
      return false;
    }

    public final void run() {
      String[] prf;
      for (int i = 0; i < SmsConfig.prefixCount; ++i)
        if (getPhone().startsWith(SmsConfig.prefixes[i])) {
          setProfileIndex(SmsConfig.profileIndexes[i]);
          setPrefix(SmsConfig.prefixes[i]);
          try { setLocalPhone(getPhone().substring(getPrefix().length()));
          } catch (Exception sis) {
            SmsSendForm.midlet.showMessage("хрень какая-то :(");
          }
          break;
        }
      if ((getProfileIndex()) >= 0) {
        si.setText(getPhone()+"\n"+
          (prf = (String[])SmsConfig.profiles.elementAt(getProfileIndex()))[0]);
        si.setLabel("Отправка СМС "); int fP = Integer.parseInt(
          prf[2]), tL = getMessageText().length(), ret = 0, mL = ((fP <= 0) ? tL:fP),
          s = (tL > 0) ? ((((tL-1)/mL)+1)):1;
        if (prf[3].equals("0")) {
          String smtpSrv = SmsConfig.getSmtpServer();
          if (smtpSrv.length() == 0) {
            si.setText("В настройках не указан SMTP сервер");
            si.setLabel("Ошибка");
            return;
          }
          String smtpUsr = SmsConfig.getSmtpUser();
          String smtpPwd = SmsConfig.getSmtpPassword();
          String altAddr = SmsConfig.getSenderAddress();
          for (int u = 1; (!cancelled && (u <= s)) && (ret == 0); ++u)
            try {
              if (s > 1) si.setLabel("Отправка СМС ("+u+"/"+s+") ");
              else       si.setLabel("Отправка СМС ");
              setChunk(getMessageText().substring((u-1)*mL, (u < s) ? u*mL:tL));
              ret = go(smtpSrv, smtpUsr, smtpPwd, "", altAddr, fillTemplate(prf[4]), fillTemplate(prf[5]), getChunk());
            } catch (Exception sis) { ret = -1; }
          if (ret == 0) {
            midlet.lastSentText = getMessageText();
          }
        }
        else {
          final boolean moto = prf[8].equals("1");
          final String
            pS = prf[9].toLowerCase(), pE = prf[11].toLowerCase();
          final int
            pI = Integer.parseInt(prf[10]), pN = Integer.parseInt(prf[12]);
          for (int u = 1; (!cancelled && (u <= s)) && (ret == 0); ++u)
            try {
              if (s > 1) si.setLabel("Отправка СМС ("+u+"/"+s+") ");
              else       si.setLabel("Отправка СМС ");
              setChunk(TextCodec.encodeFormValue(getMessageText().substring((u-1)*mL, (u < s) ? u*mL:tL)));
              ret = send(fillTemplate(prf[6]), fillTemplate(prf[7]), moto, pS, pI, pE, pN);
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

  public final void say(final String l, final String t) {
    closeConnections();
    if (!cancelled) {
      si.setText(t);
      si.setLabel(l);
    }
  }

  public final void closeConnections() {
    try
    {
      try
      {
        if (og != null) og.close(); if (ig != null) ig.close();
        if (dos != null) dos.close(); if (dis != null) dis.close();
      }
      finally
      {
        dis = null; dos = null;
        og = null; ig = null;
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

  public final String replaceAll(String ms, String mt, String rs) {
    try {
      int sL = ms.length(), i = 0, j = 0;
      String sb = "";
      for (;
        (i < sL) && (j = ms.indexOf(mt, i)) >= 0;  i = j+mt.length())
        sb = sb+ms.substring(i, j)+rs;
      return (sb + ((i < sL) ? ms.substring(i, sL):""));
    }
    catch (Exception e) {
      midlet.showMessage(TextCodec.errorText(e)+"\n"+"Проверьте правильность заполнения профиля!");
    }
    return ms;
  }

  public final String fillTemplate(String tM) {
    if ((SmsConfig.nickCount > 0)) tM = replaceAll(tM, ":nik:", SmsConfig.nicks[0]);
    return replaceAll(
      replaceAll(
        replaceAll(
          replaceAll(
            tM,
            ":prefix:", getPrefix()),
          ":phone:", getLocalPhone()),
        ":shpref:", getPrefix().substring(1)),
      ":text:", getChunk());
  }

  private final String setStep(String step) { return this.step = step; }
  private final OutputStream setOutputStream(OutputStream importantData) { return this.og = importantData; }
  private final OutputStream getOutputStream() { return og; }
  private final InputStream setInputStream(InputStream importantData) { return this.ig = importantData; }
  private final InputStream getInputStream() { return ig; }
  private final String getStep() { return step; }
  private final DataOutputStream setDataOutput(DataOutputStream dos) { return this.dos = dos; }
  private final DataInputStream setDataInput(DataInputStream dis) { return this.dis = dis; }
  private final DataOutputStream getDataOutput() { return dos; }
  private final DataInputStream getDataInput() { return dis; }
  private final static String[] getMonthNames() { return monthNames; }
  private final static String[] monthNames = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };
  private final String getPhone() { return this.phone; }
  private final int setProfileIndex(int index) { return this.sid = index; }
  private final String setPrefix(String prefix) { return this.mPref = prefix; }
  private final String setLocalPhone(String msgN) { return this.mNum = msgN; }
  private final String getPrefix() { return this.mPref; }
  private final String getLocalPhone() { return this.mNum; }
  private final int getProfileIndex() { return this.sid; }
  private final String getMessageText() { return this.msg; }
  private final String setChunk(String sMsg) { return this.sMsg = sMsg; }
  private final String getChunk() { return this.sMsg; }
}
