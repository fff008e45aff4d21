import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// each image in the stream is preceded by its byte length as five ASCII digits
public class ImageStreamReader {

  /**
   * Header digits are parsed as decimal, so "01234" means 1234 bytes. A single image is at most
   * 99999 bytes.
   */
  int length;

  byte[] buffer;

  byte[] lengthBuffer;

  InputStream input;

  public ImageStreamReader(String resourcePath) {
    this.input = null;
    this.length = 0;
    this.buffer = null;
    lengthBuffer = new byte[5];
    this.input = getClass().getResourceAsStream(resourcePath);
  }

  public ImageStreamReader(InputStream inputStream) {
    this.input = null;
    this.length = 0;
    this.buffer = null;
    lengthBuffer = new byte[5];
    this.input = inputStream;
  }

  // A resource stream may pass fewer bytes a call than asked, so the header and the image are read
  // or skipped whole through DataInputStream.
  public void skipImage() throws IOException {
    new DataInputStream(input).readFully(lengthBuffer);
    this.length = Integer.parseInt(new String(lengthBuffer));
    new DataInputStream(input).skipBytes(this.length);
  }

  public Image readImage() {
    try {
      new DataInputStream(input).readFully(lengthBuffer);
      this.length = Integer.parseInt(new String(lengthBuffer));
      this.buffer = new byte[this.length];
      new DataInputStream(input).readFully(this.buffer);
      return Image.createImage(this.buffer, 0, this.length);
    } catch (Throwable throwable) {
      // Checked exceptions such as IOException propagate unchanged even though readImage declares
      // none.
      throw sneakyThrow(throwable);
    }
  }

  public void close() throws IOException {
    input.close();
    this.input = null;
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    // The cast to T is erased at runtime, so the throwable is thrown as-is.
    throw (T) throwable;
  }

}
