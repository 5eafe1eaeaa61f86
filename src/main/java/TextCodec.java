/*
 * Converts text for the network and the screen: URL and form escaping, Windows-1251 and UTF-8
 * bytes, Base64, a two-byte length field, tag stripping and error messages. All methods are static
 * and keep no state.
 */
import java.io.UnsupportedEncodingException;

public final class TextCodec {

  private static final String
    urlChars = "-_.~:/?#[]@!$&'()*+,;=%",
    hexDigits = "0123456789ABCDEF",
    base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  /**
   * Letters, digits and urlChars pass through unchanged, so a URL's own separators and any
   * existing %XX escapes survive. Any other char becomes its UTF-8 bytes as %XX, for example a
   * space becomes %20 and Я becomes %D0%AF.
   */
  public static final String encodeUrl(String url) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < url.length(); ++i) {
      char c = url.charAt(i);
      if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9'))
          || (urlChars.indexOf(c) >= 0))
        sb.append(c);
      else {
        byte[] b = encodeUtf8(String.valueOf(c));
        for (int j = 0; j < b.length; ++j)
          sb.append('%').append(hexDigits.charAt((b[j] >> 4) & 0x0F)).append(hexDigits.charAt(b[j] & 0x0F));
      }
    }
    return sb.toString();
  }

  // a text for a form field or a query: the characters that would end or change it (% & + = #) as %XX
  public static final String encodeFormValue(String s) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      if ("%&+=#".indexOf(c) >= 0)
        sb.append('%').append(hexDigits.charAt(c >> 4)).append(hexDigits.charAt(c & 0x0F));
      else sb.append(c);
    }
    return sb.toString();
  }

  // Windows-1251: А..я are 0xC0..0xFF, Ё is 0xA8, ё is 0xB8
  public static final byte[] encodeWin1251(String s) {
    byte[] b = new byte[s.length()];
    for (int i = 0; i < b.length; ++i) {
      char c = s.charAt(i);
      if (c < 0x80) b[i] = (byte)c;
      else
        if ((c >= 'А') && (c <= 'я')) b[i] = (byte)(c-'А'+0xC0);
        else
          if (c == 'Ё') b[i] = (byte)0xA8;
          else
            if (c == 'ё') b[i] = (byte)0xB8;
            else b[i] = '?';
    }
    return b;
  }

  public static final String decodeWin1251(byte[] b, int from, int to) {
    StringBuffer sb = new StringBuffer(to-from);
    for (int i = from; i < to; ++i) {
      int c = b[i] & 0xFF;
      if (c < 0x80) sb.append((char)c);
      else
        if (c >= 0xC0) sb.append((char)(c-0xC0+'А'));
        else
          if (c == 0xA8) sb.append('Ё');
          else
            if (c == 0xB8) sb.append('ё');
            else sb.append('?');
    }
    return sb.toString();
  }

  public static final byte[] encodeUtf8(String s) {
    try {
      return s.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so the checked exception is rethrown unchecked.
      throw new RuntimeException(e.toString());
    }
  }

  public static final void writeLength(byte[] b, int off, int len) {
    // Writes big-endian 16 bits, so 300 gives 0x01 then 0x2C; lengths above 65535 lose their high
    // bits.
    b[off] = (byte)(len >> 8);
    b[off+1] = (byte)len;
  }

  public static final String toDisplayText(char[] c, int from, int to) {
    StringBuffer sb = new StringBuffer();
    boolean inTag = false;
    for (int i = from; i < to; ++i)
      if (c[i] == '<') inTag = true;
      else
        if (c[i] == '>') inTag = false;
        else
          if (!inTag) sb.append(c[i]);
    return sb.toString();
  }

  public static final String errorText(Exception e) {
    return (e.getMessage() != null) ? e.getMessage():e.getClass().getName();
  }

  public static final String encodeBase64(String s) {
    byte[] b = encodeUtf8(s);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < b.length; i += 3) {
      // Each group of up to three bytes forms a 24-bit n, and the test i+j <= length pads the
      // tail, so sms- ends in a one-byte group that gives LQ==.
      int n = (b[i] & 0xFF) << 16;
      if (i+1 < b.length) n |= (b[i+1] & 0xFF) << 8;
      if (i+2 < b.length) n |= b[i+2] & 0xFF;
      for (int j = 0; j < 4; ++j)
        sb.append((i+j <= b.length) ? base64Chars.charAt((n >> (18-6*j)) & 0x3F):'=');
    }
    return sb.toString();
  }
}
