/*
 * Reads the bundled smssend.cfg resource as UTF-8 into static settings: the SMTP server, login and
 * sender, a list of nicks, profiles split into fields, and phone prefixes each paired with an
 * index into profiles. load must run before the fields are read, and until then they hold empty
 * defaults.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

// settings of src/main/resources/smssend.cfg: "key=value" lines, '|' between the fields of one value
public final class SmsConfig {

  public static int
    prefixCount = 0,
    nickCount = 0;

  public static String[]
    prefixes = {},
    nicks = {};

  /**
   * profileIndexes[i] belongs to prefixes[i], and both arrays are rebuilt together and sized by
   * prefixCount.
   */
  public static int[]
    profileIndexes = {};

  public static Vector
    profiles = new Vector();

  static String
    smtpServer = "",
    smtpUser = "",
    smtpPassword = "",
    senderAddress = "";

  public static final void load() throws IOException {
    InputStream in = SmsConfig.class.getResourceAsStream("/smssend.cfg");
    InputStreamReader r = new InputStreamReader(in, "UTF-8");
    StringBuffer sb = new StringBuffer();
    for (int c; (c = r.read()) >= 0; ) sb.append((char)c);
    r.close();
    Vector pre = new Vector(), nik = new Vector();
    profiles = new Vector();
    // The extra newline lets a last line that has none still be parsed, and trim also drops a
    // carriage return, so CRLF files work.
    String text = sb.toString()+"\n";
    for (int i = 0, j; (j = text.indexOf('\n', i)) >= 0; i = j+1) {
      String line = text.substring(i, j).trim();
      int eq = line.indexOf('=');
      if (line.startsWith("#") || (eq < 0)) continue;
      String key = line.substring(0, eq).trim(), value = line.substring(eq+1).trim();
      // A repeated smtp or sender key keeps its last value, while nick, prefix and profile lines
      // add entries in file order; other keys are ignored.
      if (key.equals("smtp.server")) smtpServer = value;
      else if (key.equals("smtp.user")) smtpUser = value;
      else if (key.equals("smtp.password")) smtpPassword = value;
      else if (key.equals("sender")) senderAddress = value;
      else if (key.equals("nick")) nik.addElement(value);
      else if (key.equals("prefix")) pre.addElement(fields(value));
      else if (key.equals("profile")) profiles.addElement(fields(value));
    }
    prefixes = new String[prefixCount = pre.size()];
    profileIndexes = new int[prefixCount];
    for (int i = 0; i < prefixCount; ++i) {
      // Each prefix value needs at least two fields with an integer second, or this loop throws;
      // for example prefix=+7916|0 gives prefix +7916 with profile 0.
      String[] p = (String[])pre.elementAt(i);
      prefixes[i] = p[0];
      profileIndexes[i] = Integer.parseInt(p[1]);
    }
    nik.copyInto(nicks = new String[nickCount = nik.size()]);
  }

  private static final String[] fields(String value) {
    Vector v = new Vector();
    int i = 0;
    // Empty fields are kept: a||b gives three fields with an empty middle one, and a value without
    // a bar gives one field.
    for (int j; (j = value.indexOf('|', i)) >= 0; i = j+1) v.addElement(value.substring(i, j));
    v.addElement(value.substring(i));
    String[] f = new String[v.size()];
    v.copyInto(f);
    return f;
  }

  public static final String getSmtpServer() { return smtpServer; }
  public static final String getSmtpUser() { return smtpUser; }
  public static final String getSmtpPassword() { return smtpPassword; }
  public static final String getSenderAddress() { return senderAddress; }
}
