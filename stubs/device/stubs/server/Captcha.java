/*
 * Captcha images of the stand-in servers: four random digits drawn into a PNG, remembered per
 * session key until checked.
 */
package stubs.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class Captcha {

	private static final Map<String, String> issued = new ConcurrentHashMap<String, String>();
	private static final SecureRandom random = new SecureRandom();
	private static volatile String last;

	/** A new captcha for this session key, as PNG bytes. */
	public static byte[] image(String key) throws IOException {
		String code = String.format("%04d", random.nextInt(10000));
		issued.put(key, code);
		last = code;
		BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 80, 30);
		g.setColor(new Color(20, 40, 160));
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
		g.drawString(code, 8, 23);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Whether the answer matches the captcha issued to this session key. */
	public static boolean check(String key, String answer) {
		String code = issued.get(key);
		return code != null && code.equals(answer == null ? null : answer.trim());
	}

	/** The digits of the captcha issued last (what a person reads off the screen). */
	public static String last() {
		return last;
	}
}
