/*
 * Checks how TypeUtil parses type names: a generic name keeps its full name and splits into outer
 * class and argument, while a plain name yields the loaded Class with no inner type.
 */
package test.de.welribex.util;

import de.welribex.util.TypeUtil;

import java.io.File;
import java.lang.reflect.Type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import org.junit.Test;

public class TypeUtilTest {
	@Test
	public void testGenericTypeStringSplitsIntoMainAndInnerType() {
		Type type = TypeUtil.getTypeFromString("java.util.List<java.io.File>");
		assertEquals("java.util.List<java.io.File>", type.getTypeName());
		assertEquals("java.util.List", TypeUtil.getMainType(type));
		assertEquals("java.io.File", TypeUtil.getInnerType(type));

		// Only the outermost angle brackets are removed, so a nested argument keeps its own type
		// argument.
		Type nested = TypeUtil.getTypeFromString("java.util.List<java.util.List<java.lang.String>>");
		assertEquals("java.util.List<java.lang.String>", TypeUtil.getInnerType(nested));
	}

	@Test
	public void testPlainTypeStringIsLoadedAsClass() {
		Type type = TypeUtil.getTypeFromString("java.io.File");
		// assertSame requires the very Class object, not just a Type with an equal name.
		assertSame(File.class, type);
		assertEquals("java.io.File", TypeUtil.getMainType(type));
		assertNull(TypeUtil.getInnerType(type));
	}
}
