/*
 * Checks that PNGz turns bytes into an image and back unchanged, with and without a password, and
 * that decoding fails on a wrong password, a PNG it did not make, or a cut-off deflate stream.
 * Each image passes through a real PNG file in a temporary folder first, so what is checked is
 * what survives PNG storage.
 */
package pngz;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PNGzTest
{
  @TempDir
  File dir;

  // A few hundred bytes of text, made the same way on every run
  private static byte[] sample()
  {
    StringBuilder text = new StringBuilder();
    // The multiply-and-mod varies each line with no randomness; for example, i = 3 gives 23757 %
    // 1000 = 757.
    for(int i = 0; i < 40; i++) text.append("line ").append(i * 7919 % 1000).append('\n');
    return text.toString().getBytes(StandardCharsets.UTF_8);
  }

  // Writes the image to a PNG file and reads it back, as Interface.Process does between encoding and decoding
  private BufferedImage throughFile(BufferedImage img) throws Exception
  {
    File file = new File(dir, "data.png");
    ImageIO.write(img, "png", file);
    return ImageIO.read(file);
  }

  @Test
  void encodeThenDecodeWithoutPasswordGivesBackTheBytes() throws Exception
  {
    byte[] data = sample();
    // A clone is handed to PNGz so that the original array stays untouched for the comparison.
    BufferedImage img = throughFile(new PNGz(data.clone()).pack());
    assertArrayEquals(data, new PNGz(img).unpack());
  }

  @Test
  void encryptThenDecryptWithPasswordGivesBackTheBytes() throws Exception
  {
    byte[] data = sample();
    BufferedImage img = throughFile(new PNGz(data.clone()).pack("pw"));
    assertArrayEquals(data, new PNGz(img).unpack("pw"));
  }

  @Test
  void wrongPasswordFails() throws Exception
  {
    BufferedImage img = throughFile(new PNGz(sample()).pack("pw"));
    assertThrows(Exception.class, () -> new PNGz(img).unpack("other"));
  }

  @Test
  void pngNotMadeByPNGzFailsToDecode() throws Exception
  {
    BufferedImage white = new BufferedImage(8, 8, BufferedImage.TYPE_3BYTE_BGR);
    Graphics2D g = white.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 8, 8);
    g.dispose();
    BufferedImage img = throughFile(white);
    // A plain white image must be rejected as bad data rather than decoded into bytes.
    assertThrows(DataFormatException.class, () -> new PNGz(img).unpack());
  }

  @Test
  void emptyFileWithPasswordComesBackEmptyButTruncatedStreamFails() throws Exception
  {
    // Zero bytes with a password must still survive the round trip as an empty array.
    BufferedImage img = throughFile(new PNGz(new byte[0]).pack("pw"));
    assertArrayEquals(new byte[0], new PNGz(img).unpack("pw"));

    PNGz deflated = new PNGz(sample());
    deflated.deflate(Deflater.BEST_COMPRESSION);
    byte[] stream = deflated.getData();
    // Half of a valid stream keeps its start but loses its end, so inflating must throw instead of
    // returning partial data.
    PNGz truncated = new PNGz(Arrays.copyOf(stream, stream.length / 2));
    assertThrows(DataFormatException.class, truncated::inflate);
  }
}
