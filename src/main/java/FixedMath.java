/**
 * Q8 fixed point (256 = 1.0).
 */
public final class FixedMath {
	/**
	 * Decimal text to Q8, e.g. "0.25" gives 64.
	 */
	public static int fromString(String s) {
		// A leading dot, as in ".5", leaves no whole part to parse, so it counts as 0.
		int dot = s.indexOf('.');
		String frac = dot < 0 ? "" : s.substring(dot + 1);
		int whole = dot == 0 ? 0 : Integer.parseInt(dot < 0 ? s : s.substring(0, dot));
		int scale = 1;
		int digits = 0;
		for (int i = 0; i < frac.length(); i++) {
			scale *= 10;
			digits = digits * 10 + (frac.charAt(i) - '0');
		}
		// For "0.25": digits 25, scale 100, so 0 + 6400 / 100 = 64.
		return (whole << 8) + (digits << 8) / scale;
	}
}
