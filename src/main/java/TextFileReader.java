import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class TextFileReader {

  byte[] data;

  // reads the whole resource in blocks of up to 14000 bytes and decodes it as UTF-8
  public synchronized String readText(String resourcePath) {
    byte[] bs_text = null;
    int length = 0;
    try {
      InputStream resourceAsStream = getClass().getResourceAsStream(resourcePath);
      // Only the bytes read are decoded. Returns null if the resource is missing, a read fails or
      // decoding fails.
      int endIdx = 14000;
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      byte[] block = new byte[endIdx];
      for (int read; (read = resourceAsStream.read(block)) != -1; length += read) {
        text.write(block, 0, read);
      }
      resourceAsStream.close();
      bs_text = text.toByteArray();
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
