package strings;

/**
 * Stand-in for the runtime that decodes the project's hidden strings. It decodes nothing:
 * each id gives the placeholder "s" + id, the same for the same id and different ids apart.
 */
public final class StringDecoder {
	private StringDecoder() {
	}

	public static String decode(int id) {
		return "s" + id;
	}

	/**
	 * The real runtime fills the class's hidden static fields here; their values cannot be
	 * known, so this stand-in sets nothing.
	 */
	public static void initStaticFields(Class<?> cls, int id) {
	}

	public static void register(Class<?> cls, int id) {
		initStaticFields(cls, id);
	}
}
