/*
 * Turns arbitrary bytes into an RGB image and back, optionally compressing and encrypting them
 * first. An instance holds either a byte array or an image: encode consumes data and produces img,
 * decode does the reverse, and deflate, inflate, encrypt and decrypt each replace data with a
 * transformed copy. Callers must apply steps in mirrored order, as pack and unpack do: deflate,
 * encrypt, deflate again, encode; then decode, inflate, decrypt, inflate. The password from
 * setPass is read only by encrypt and decrypt.
 */
package pngz;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PNGz
{
  /**
   * The current payload between steps; encode sets it to null, and decode fills it again.
   */
  private byte[] data;
  private String pass;
  /**
   * Null after decode and until encode runs.
   */
  private BufferedImage img;
  
  public PNGz(byte[] data)
  {
    this.data = data;
    img = null;
  }
  
  public PNGz(BufferedImage img)
  {
    this.img = img;
    data = null;
  }
  
  /**
   * Runs the full password pipeline on the constructor's bytes; the second, fast deflate
   * compresses the IV plus ciphertext so that it can later be framed by inflate.
   */
  public BufferedImage pack(String pass) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, InvalidAlgorithmParameterException,
      BadPaddingException, IOException, NullPointerException, Exception, Error
  {
    setPass(pass);
    deflate(Deflater.BEST_COMPRESSION);
    encrypt();
    deflate(Deflater.BEST_SPEED);
    encode();
    return img;
  }

  public BufferedImage pack() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, InvalidAlgorithmParameterException,
      BadPaddingException, IOException, NullPointerException, Exception, Error
  {
    deflate(Deflater.BEST_COMPRESSION);
    encode();
    return img;
  }
  
  /**
   * Mirrors pack(String); the first inflate ignores the filler bytes that encode appended, because
   * the raw deflate stream marks its own end.
   */
  public byte[] unpack(String pass) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
      DataFormatException, IOException, NullPointerException, OutOfMemoryError, Exception, Error
  {
    setPass(pass);
    decode();
    inflate();
    decrypt();
    inflate();
    return data;
  }

  public byte[] unpack() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
      DataFormatException, IOException, NullPointerException, OutOfMemoryError, Exception, Error
  {
    decode();
    inflate();
    return data;
  }
  
  public void setPass(String pass)
  {
    this.pass = pass;
  }
  
  public void setPass()
  {
    pass = null;
  }
  
  public BufferedImage getImg()
  {
    return img;
  }
  
  public byte[] getData()
  {
    return data;
  }
  
  /**
   * Picks a near-square image with one byte per channel: for 10 bytes, sqrt(10/3) gives w = 2,
   * ceil(3.33/2) gives h = 2, so max = 12 channels, two of them filler.
   */
  public void encode() throws NullPointerException, OutOfMemoryError, Exception, Error 
  {
    int len = data.length;
    int w = (int)Math.ceil(Math.sqrt(len / 3.0));
    int h = (int)Math.max(Math.ceil(len / 3.0 / w), 1);
    int max = w * h * 3, end, i;
    int[] px = new int[max];

    // Data bytes fill channels in R, G, B order, three per pixel.
    for(i = 0; i < len; i++) px[i] = data[i];
    // Fill the remaining channels of the last pixel and all unused pixels with bytes derived from the data
    if(len % 3 == 2)
    {
      px[i] = (data[(i + 29) % len] + 37) % 256; i++;
    }
    else if(len % 3 == 1)
    {
      px[i] = (data[(i + 23) % len] + 41) % 256; i++;
      px[i] = (data[(i + 29) % len] + 37) % 256; i++;
    }
    // end is the first channel of the first pixel holding no data; in the 10-byte example it
    // equals max, so no whole filler pixels follow.
    end = i;

    for(i = end; i < max; i += 3)
    {
      px[i] = (data[(i + 19) % len] + 43) % 256;
      px[i + 1] = (data[(i + 23) % len] + 41) % 256;
      px[i + 2] = (data[(i + 29) % len] + 37) % 256;
    }
    
    data = null;
    img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
    // getData returns a copy of the raster, so the edited copy must be written back with setData
    // below.
    WritableRaster raster = (WritableRaster) img.getData();
    raster.setPixels(0, 0, w, h, px);
    px = null;
    img.setData(raster);
    raster = null;
  }
  
  public void decode() throws NullPointerException, OutOfMemoryError, Exception, Error
  {
    // Reads the backing byte array directly, so the image must be backed by a DataBufferByte or
    // the cast throws; all bytes are kept, filler included.
    byte[] px = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
    int len = px.length;
    boolean hasAlpha = img.getColorModel().hasAlpha();
    img = null;
    if(hasAlpha)
    {
      // ABGR -> RGB, compacted in place
      int j = 0;
      for(int i = 0; i < len; i += 4)
      {
        byte c = px[i + 1];
        px[j] = px[i + 3];
        px[j + 1] = px[i + 2];
        px[j + 2] = c;
        j += 3;
      }
      // Keeps three of every four bytes, e.g. 4 pixels with 16 bytes yield 12 bytes of data.
      data = split(px, 0, len * 3 / 4);
    }
    else
    {
      // BGR -> RGB
      for(int i = 0; i < len; i += 3)
      {
        byte c = px[i];
        px[i] = px[i + 2];
        px[i + 2] = c;
      }
      data = px;
    }
  }
  
  public void deflate(int level) throws IOException, NullPointerException, OutOfMemoryError, Exception, Error
  {
    // Raw deflate (nowrap) writes no header or checksum, so inflate must also use nowrap to read
    // it.
    Deflater d = new Deflater(level, true);
    d.setInput(data);
    ByteArrayOutputStream outStream = new ByteArrayOutputStream(data.length);
    // Calling finish before the loop makes deflate flush everything, so finished() eventually
    // becomes true.
    d.finish();
    byte[] buffer = new byte[1024];
    int count;
    while(!d.finished())
    {
      count = d.deflate(buffer);
      outStream.write(buffer, 0, count);
    }
    outStream.close();
    d.end();
    data = outStream.toByteArray();
  }
  
  public void inflate() throws DataFormatException, IOException, NullPointerException, OutOfMemoryError, Exception, Error
  {
    Inflater i = new Inflater(true);
    i.setInput(data);
    ByteArrayOutputStream outStream = new ByteArrayOutputStream(data.length);
    byte[] buffer = new byte[1024];
    int count;
    while(!i.finished())
    {
      count = i.inflate(buffer);
      // Input ran out before the end of the compressed stream
      if(count == 0 && i.needsInput() && !i.finished()) throw new DataFormatException("Unexpected end of data");
      outStream.write(buffer, 0, count);
    }
    outStream.close();
    i.end();
    data = outStream.toByteArray();
  }
  
  public void encrypt() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, InvalidAlgorithmParameterException, BadPaddingException,
      OutOfMemoryError, Exception, Error
  {
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    SecureRandom rand = new SecureRandom();
    // A fresh random IV per call means the same data and password encrypt differently each time.
    byte[] iv = new byte[128 / 8];
    rand.nextBytes(iv);
    IvParameterSpec ivSpec = new IvParameterSpec(iv);
    // Key: first 16 characters of the hex SHA-1 of password + IV
    SecretKeySpec keySpec = new SecretKeySpec(split(sha1(merge(pass.getBytes(), iv)), 0, 128 / 8), "AES");
    c.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
    // The '|' marker is appended before encryption, and the 16-byte IV is stored in front of the
    // ciphertext so that decrypt can rebuild the same key.
    data = merge(iv, c.doFinal(merge(data, "|".getBytes())));
  }
  
  public void decrypt() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, 
      BadPaddingException, OutOfMemoryError, Exception, Error
  {
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    // The first 16 bytes are the IV written by encrypt; the rest is ciphertext.
    IvParameterSpec ivSpec = new IvParameterSpec(split(data, 0, 128 / 8));
    SecretKeySpec keySpec = new SecretKeySpec(split(sha1(merge(pass.getBytes(), ivSpec.getIV())), 0, 128 / 8), "AES");
    c.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
    // Removes the '|' marker appended by encrypt; since it was the last plaintext byte, cutting at
    // the last '|' restores the data exactly.
    data = unpad(c.doFinal(split(data, 128 / 8, data.length)), "|".getBytes()[0]);
  }
  
  private static byte[] sha1(byte[] data) throws NoSuchAlgorithmException
  {
    MessageDigest md = MessageDigest.getInstance("SHA1");
    md.update(data);
    // Returns the digest as lowercase hex digits in ASCII, with leading zeros dropped by
    // BigInteger.
    return new BigInteger(1, md.digest()).toString(16).getBytes();
  }
  
  private static byte[] merge(byte[] first, byte[] second)
  {
    byte[] out = new byte[first.length + second.length];
    System.arraycopy(first, 0, out, 0, first.length);
    System.arraycopy(second, 0, out, first.length, second.length);
    return out;
  }
  
  /**
   * Copies the half-open range start to finish, so split(x, 0, 16) gives bytes 0 to 15.
   */
  private static byte[] split(byte[] source, int start, int finish)
  {
    byte[] out = new byte[finish - start];
    System.arraycopy(source, start, out, 0, finish - start);
    return out;
  }
  
  // Cuts the array at the last occurrence of the marker byte
  private static byte[] unpad(byte[] source, byte ch)
  {
    // For plaintext "A|B|", the last '|' is at index 3, giving "A|B"; without any marker, the
    // input comes back unchanged.
    for(int i = source.length - 1; i >= 0; i--) if(source[i] == ch) return split(source, 0, i);
    return source;
  }
}
