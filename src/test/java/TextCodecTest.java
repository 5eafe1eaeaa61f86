/*
 * Checks TextCodec against hand-worked bytes and strings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextCodecTest {

  @Test
  public void win1251BothWaysWithYo() {
    // € has no Windows-1251 byte here, so it becomes ?, and decoding bytes 1 through 4 yields ё
    // Ая.
    byte[] b = TextCodec.encodeWin1251("Ёё Аяz€");
    assertArrayEquals(new byte[] {(byte) 0xA8, (byte) 0xB8, ' ', (byte) 0xC0, (byte) 0xFF, 'z', '?'}, b);
    assertEquals("ё Ая", TextCodec.decodeWin1251(b, 1, 5));
  }

  @Test
  public void base64WithEachTailLength() {
    // Three, four and five UTF-8 bytes give a full last group, a one-byte tail with == and a
    // two-byte tail with =.
    assertEquals("c21z", TextCodec.encodeBase64("sms"));
    assertEquals("c21zLQ==", TextCodec.encodeBase64("sms-"));
    assertEquals("c21zLTE=", TextCodec.encodeBase64("sms-1"));
  }

  @Test
  public void urlKeepsItsOwnCharactersAndEscapesTheRest() {
    // %25 stays as it is, while the space and the Cyrillic letters are escaped.
    assertEquals("http://h:80/s?a=%D0%AF%20%D1%91&b=1-_.~%25",
      TextCodec.encodeUrl("http://h:80/s?a=Я ё&b=1-_.~%25"));
  }

  @Test
  public void displayTextDropsTags() {
    String s = "<p id=\"sms\"><b>Принято</b> для 7916: да";
    assertEquals("Принято для 7916: да", TextCodec.toDisplayText(s.toCharArray(), 0, s.length()));
  }
}
