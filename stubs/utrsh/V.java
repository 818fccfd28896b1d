package utrsh;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import strings.StringDecoder;

/**
 * Stand-in for the runtime that hides the project's strings and resource ids. a(n) is the
 * placeholder of StringDecoder.decode(n). a(R.x.class, n) fills each int field of that R class
 * with the id aapt gave the resource of the same name and type (aapt's R lies in the package
 * "aapt" below the R class's package); on any other class it is StringDecoder's set-up call.
 */
public final class V {
	private V() {
	}

	public static String a(int id) {
		return StringDecoder.decode(id);
	}

	public static void a(Class<?> cls, int id) {
		String name = cls.getName();
		int r = name.lastIndexOf(".R$");
		if (r < 0) {
			StringDecoder.initStaticFields(cls, id);
			return;
		}
		Class<?> compiled;
		try {
			compiled = Class.forName(name.substring(0, r) + ".aapt" + name.substring(r), true, cls.getClassLoader());
		} catch (ClassNotFoundException e) {
			return;
		}
		for (Field field : cls.getDeclaredFields()) {
			if (field.getType() != int.class || !Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			try {
				field.setInt(null, compiled.getField(field.getName()).getInt(null));
			} catch (ReflectiveOperationException e) {
				// No resource of that name: the field stays 0.
			}
		}
	}
}
