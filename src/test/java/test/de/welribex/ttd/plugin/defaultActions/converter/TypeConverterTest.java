package test.de.welribex.ttd.plugin.defaultActions.converter;

import de.welribex.ttd.manager.ActionPackPluginManager;
import de.welribex.ttd.plugin.converter.TypeConverter;
import de.welribex.util.TypeUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import test.de.welribex.ttd.ActionPackFixture;

/**
 * The converters of the bundled pack as the program uses them: the variable menu offers the options
 * for the source and target types, and the executor converts the value with the option picked.
 */
public class TypeConverterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final Type STRING_LIST = TypeUtil.getTypeFromString("java.util.List<java.lang.String>");

	private TypeConverter converter(String simpleName) throws Exception {
		ActionPackPluginManager manager = ActionPackFixture.loadActionPack(folder.getRoot());
		return manager.getTypeConverterForName(ActionPackFixture.CONVERTERS + simpleName);
	}

	@Test
	public void testBigIntegerConverterConvertsANumberAndANumberListIntoStringLists() throws Exception {
		TypeConverter converter = converter("BigIntegerConverter");

		List<TypeConverter.Option> options = converter.getOptions(BigInteger.class, STRING_LIST);
		assertEquals(1, options.size());
		assertEquals(Collections.singletonList("42"), converter.convert(BigInteger.valueOf(42), options.get(0).getConfiguration()));
		// no option, as for the conversion into a single String
		assertEquals(Arrays.asList("1", "2"), converter.convert(Arrays.asList(BigInteger.ONE, BigInteger.TWO), null));
		assertEquals("42", converter.convert(BigInteger.valueOf(42), null));
	}

	@Test
	public void testFileConverterConvertsASingleFileIntoAStringList() throws Exception {
		TypeConverter converter = converter("FileConverter");
		File file = new File(folder.getRoot(), "report.txt");

		List<TypeConverter.Option> options = converter.getOptions(File.class, STRING_LIST);
		assertEquals(3, options.size());
		assertEquals(Collections.singletonList("report.txt"), converter.convert(file, options.get(1).getConfiguration()));
	}
}
