import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class TextFileReader {

  byte[] data;

  // reads the whole resource in blocks of up to 14000 bytes and decodes it as UTF-8
  public synchronized String readText(String resourcePath) {
    byte[] bytes = null;
    int length = 0;
    try {
      InputStream resourceAsStream = getClass().getResourceAsStream(resourcePath);
      // Only the bytes read are decoded. Returns null if the resource is missing, a read fails or
      // decoding fails.
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      byte[] block = new byte[14000];
      for (int read; (read = resourceAsStream.read(block)) != -1; length += read) {
        text.write(block, 0, read);
      }
      resourceAsStream.close();
      bytes = text.toByteArray();
    } catch (Exception e) {
      System.out.println("filemanager..before new String()" + e);
    }
    try {
      return new String(bytes, 0, length, "UTF-8");
    } catch (Exception e) {
      return null;
    }
  }

}
