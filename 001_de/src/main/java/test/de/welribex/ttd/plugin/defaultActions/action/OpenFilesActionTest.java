/*
 * Tests OpenFilesAction's extractParameters(String) through reflection, checking that it splits on
 * runs of spaces, keeps double-quoted text as one entry without its quotes, and leaves an unclosed
 * quote as ordinary text.
 */
package test.de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.defaultActions.action.OpenFilesAction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import static org.junit.Assert.assertEquals;
import org.junit.Test;

public class OpenFilesActionTest {
	@Test
	public void testExtractParameters() throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		OpenFilesAction action = new OpenFilesAction();
		// The method is found by its declared name and String parameter type, so renaming it or
		// changing its signature makes this throw NoSuchMethodException.
		Method extractParametersMethod = OpenFilesAction.class.getDeclaredMethod("extractParameters", String.class);
		// This lets invoke reach the method even if it is not public.
		extractParametersMethod.setAccessible(true);
		
		List<String> parameters = (List<String>) extractParametersMethod.invoke(action, "");
		assertEquals(0, parameters.size());
		
		parameters = (List<String>) extractParametersMethod.invoke(action, "p1 p2 p3");
		assertEquals(3, parameters.size());
		assertEquals("p1", parameters.get(0));
		assertEquals("p2", parameters.get(1));
		assertEquals("p3", parameters.get(2));
		
		// Leading, trailing and repeated spaces must yield no empty entries.
		parameters = (List<String>) extractParametersMethod.invoke(action, " p1  p2   p3 ");
		assertEquals(3, parameters.size());
		assertEquals("p1", parameters.get(0));
		assertEquals("p2", parameters.get(1));
		assertEquals("p3", parameters.get(2));
		
		parameters = (List<String>) extractParametersMethod.invoke(action, "p1 \"p2 p3\"");
		assertEquals(2, parameters.size());
		assertEquals("p1", parameters.get(0));
		assertEquals("p2 p3", parameters.get(1));
		
		parameters = (List<String>) extractParametersMethod.invoke(action, "p1 \"p2 p3");
		assertEquals(3, parameters.size());
		assertEquals("p1", parameters.get(0));
		assertEquals("\"p2", parameters.get(1));
		assertEquals("p3", parameters.get(2));
		
		// The closed pair keeps its inner trailing space, while the lone quote after it stays part
		// of "p2.
		parameters = (List<String>) extractParametersMethod.invoke(action, "\"p1 \" \"p2 p3");
		assertEquals(3, parameters.size());
		assertEquals("p1 ", parameters.get(0));
		assertEquals("\"p2", parameters.get(1));
		assertEquals("p3", parameters.get(2));
	}
}
