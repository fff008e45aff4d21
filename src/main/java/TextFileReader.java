import java.io.InputStream;

public class TextFileReader {

  byte[] data;

  // reads a fixed block of 14000 bytes from the resource and decodes it as UTF-8
  public synchronized String readText(String resourcePath) {
    byte[] bs_text = null;
    int length = 0;
    try {
      InputStream resourceAsStream = getClass().getResourceAsStream(resourcePath);
      // The decoded string always spans all 14000 bytes, and bytes beyond what was read stay zero.
      // Returns null if decoding fails.
      int endIdx = 14000;
      bs_text = new byte[length = endIdx - 0];
      resourceAsStream.read(bs_text);
      resourceAsStream.close();
    } catch (Exception e) {
      System.out.println("filemanager..before new String()" + e);
    }
    String tmpStr = null;
    try {
        tmpStr = new String(bs_text, 0, length, "UTF-8");
    } catch (Exception unsie) {
    }
    return tmpStr;
  }

}
