/*
 * Static helpers that copy byte arrays into new arrays of a requested length, padding with zero
 * bytes where the source is shorter.
 */
package br.com.dorrenex.api.boleto.embedded.io.nayuki.qrcodegen;

public class ArrayUtils {

  public static byte[] copyOf(byte[] array, int newLength) {
    byte[] result = new byte[newLength];
    // Copying the smaller length lets newLength exceed the source; for example, 3 bytes copied to
    // length 5 leave two trailing zeros.
    System.arraycopy(array, 0, result, 0,
        Math.min(array.length, newLength));
    return result;
  }

  public static byte[] copyOfRange(byte[] array, int from, int to) {
    int length = to - from;
    if (length < 0)
      throw new IllegalArgumentException(from + " > " + to);
    byte[] result = new byte[length];
    System.arraycopy(array, from, result, 0,
        Math.min(array.length - from, length));
    return result;
  }

}
