package stubs.balanca;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for a serial scale (a device): sits on one end of a socat pseudo-terminal pair and
 * answers each ENQ (0x05) with one frame of the chosen protocol, built from the weight, code and
 * prices it is given. The scale agent (br.com.dorrenex.api.balanca) opens the other end.
 *
 * Usage: Scale device PRT1|PRT2|PRT3|PRT4 grams [code [pricePerKg [total]]]
 * (total defaults to pricePerKg * grams / 1000).
 */
public class Scale {

	private static final byte ENQ = 0x05, STX = 0x02, ETX = 0x03, CR = 0x0D;

	public static void main(String[] args) throws IOException {
		long grams = Long.parseLong(args[2]);
		String code = args.length > 3 ? args[3] : "0";
		long price = args.length > 4 ? Long.parseLong(args[4]) : 0;
		long total = args.length > 5 ? Long.parseLong(args[5]) : price * grams / 1000;
		System.out.println("Scale " + args[1] + " on " + args[0] + ": " + grams + " g");
		try {
			serve(args[0], frame(args[1], grams, code, price, total));
		} catch (IOException e) {
			System.out.println("Scale: " + args[0] + " closed (" + e.getMessage() + ")");
		}
	}

	/** PRT1/PRT3: STX grams(5) ETX; PRT2: STX kg(6, "01.234") CR; PRT4: STX code(6) grams(5) price(6) total(6) ETX. */
	public static byte[] frame(String protocol, long grams, String code, long price, long total) {
		String body;
		byte end = ETX;
		switch (protocol.toUpperCase()) {
		case "PRT1":
		case "PRT3":
			body = grams < 0 ? String.format("-%04d", -grams) : String.format("%05d", grams);
			break;
		case "PRT2":
			body = String.format(Locale.ROOT, "%06.3f", grams / 1000d);
			end = CR;
			break;
		case "PRT4":
			String c = String.format("%6s", code).replace(' ', '0');
			body = c.substring(c.length() - 6) + String.format("%05d%06d%06d", grams, price, total);
			break;
		default:
			throw new IllegalArgumentException("protocol " + protocol);
		}
		byte[] b = body.getBytes(StandardCharsets.US_ASCII);
		byte[] f = new byte[b.length + 2];
		f[0] = STX;
		System.arraycopy(b, 0, f, 1, b.length);
		f[f.length - 1] = end;
		return f;
	}

	/** Answers every ENQ read from the device with the frame, until the device is closed. */
	public static void serve(String device, byte[] frame) throws IOException {
		try (RandomAccessFile tty = new RandomAccessFile(device, "rw")) {
			for (int b; (b = tty.read()) >= 0;) {
				if (b == ENQ) {
					tty.write(frame);
				}
			}
		}
	}
}
