/*
 * Dispatches menu actions to handler methods found by reflection. The menu item's component name
 * is the ID. For that ID, UIManager supplies an optional window class name, a method name and a
 * data string. When a class is given, the frontmost window is used if it is an instance of that
 * class, otherwise the last registered window of that class; that window is shown and its method
 * is called. Without a class, the frontmost window is tried if it has a matching public method,
 * then the application itself. If nothing handled the action, the application's
 * handleFallbackMenuAction is called.
 */
package de.welribex.base.ui.listener;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.frame.AbstractApplicationWindow;
import de.welribex.base.ui.menu.JWindowMenuCheckBoxMenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuItem;

public class DefaultMenuItemActionListener implements ActionListener {
	private final Logger logger=Logger.getLogger(DefaultMenuItemActionListener.class.getName());
	
	/**
	 * Each of the three application-menu entry points dispatches a fixed ID and returns whether
	 * the handler reported success.
	 */
	public boolean handleAbout() {
		return handleEvent("menu.application.about");
	}	
	
	public boolean handlePreferences() {
		return handleEvent("menu.application.preferences");
	}	
	
	public boolean handleQuit() {
		return handleEvent("menu.application.quit");
	}	
	
	@Override
	public void actionPerformed(ActionEvent event) {
		AbstractApplicationWindow window;
		
		// A window-menu entry that carries a window only brings that window to the front. An entry
		// without a window falls through to ID dispatch.
		if (event.getSource() instanceof JWindowMenuCheckBoxMenuItem) {
			window=((JWindowMenuCheckBoxMenuItem)event.getSource()).getWindow();
			if (window!=null) {
				Starter.getApplication().getUIManager().showWindow(window);
				return;
			}
		}
		// The source is cast to JMenuItem, and its component name is used as the menu ID.
		handleEvent(((JMenuItem)event.getSource()).getName());
	}
	
	private boolean handleEvent(String id) {
		boolean result=false;
		AbstractApplication application=Starter.getApplication();
		UIManager uiManager=application.getUIManager();
		boolean methodHandled=false;
		String window=uiManager.getHandlerClassForMenuByID(id);
		String menuHandler=uiManager.getHandlerMethodForMenuByID(id);
		String data=uiManager.getDataForMenuByID(id);
		// A null class name resolves to the frontmost window. An unknown class resolves to null,
		// which skips window handling.
		AbstractApplicationWindow<?> applicationWindow=determineWindowForHandlerClass(window);
		
		if (applicationWindow!=null) {
			// The window is shown before its handler runs. If the method is missing, the error is
			// logged, methodHandled stays false, and control goes to the application fallback
			// below.
			if (window!=null) {
				uiManager.showWindow(applicationWindow);
				if (menuHandler!=null) {
					try {
						result=invokeHandlerMethod(applicationWindow, menuHandler, id, data);
						methodHandled=true;
					} catch (NoSuchMethodException ex) {
						logger.log(Level.SEVERE, "Failed to invoke method "+menuHandler+" on class "+applicationWindow.getClass().getCanonicalName()+"!", ex);
					}										
				}				
			} else {
				// Checks the window's public methods first, so a window without this handler is
				// skipped quietly instead of causing an error. The loop stops after the first
				// successful call.
				for (Method tempMethod : applicationWindow.getClass().getMethods()) {
					if ((tempMethod.getName().equals(menuHandler))&&(tempMethod.getParameterCount()<3)&&(allParametersAreStrings(tempMethod.getParameterTypes()))) {
						try {
							result=invokeHandlerMethod(applicationWindow, menuHandler, id, data);
							methodHandled=true;
							break;
						} catch (NoSuchMethodException ex) {
							logger.log(Level.WARNING, "Method name "+menuHandler+" of class "+applicationWindow.getClass().getCanonicalName()+" looks like a matching action handler but isn't!");
						}						
					}
				}				
			}			
		}

		// Runs when no window took the action and a method name exists. The application's own
		// method is tried only when no window class was given; otherwise control goes straight to
		// handleFallbackMenuAction with the same id and data. A handler that throws still counts
		// as handled, so it gets no fallback.
		if ((!methodHandled)&&(menuHandler!=null)) {
			if (window==null) {				
				try {
					result=invokeHandlerMethod(application, menuHandler, id, data);
					methodHandled=true;
				} catch (NoSuchMethodException ex) {					
				}				
			}
			
			if (!methodHandled) {
				try {
					result=invokeHandlerMethod(application, "handleFallbackMenuAction", id, data);
				} catch (NoSuchMethodException ex) {
					logger.log(Level.WARNING, "Failed to invoke method "+menuHandler+" on application and no handleFallbackMenuAction is available!", ex);
				}							
			}
		}

		return result;
	}
	
	private AbstractApplicationWindow<?> determineWindowForHandlerClass(String windowClassName) {
		UIManager uiManager=Starter.getApplication().getUIManager();
		AbstractApplicationWindow<?> frontmostWindow=uiManager.getFrontmostWindow();
		AbstractApplicationWindow<?> applicationWindow=null;
		
		// A class name that cannot be loaded is logged at FINE level and yields null. A null class
		// name with no frontmost window also yields null.
		try {
			// Now we need to find the correct window to call our method on. the frontmost or the last one created.
			if ((windowClassName==null)||((frontmostWindow!=null)&&(Class.forName(windowClassName).isAssignableFrom(frontmostWindow.getClass())))) {
				// No window class is given, or the frontmost window is of the requested class.
				applicationWindow=frontmostWindow;
			} else {
				// The frontmost window is missing or of another class. Use the last registered window of the requested class.
				applicationWindow=uiManager.getLastRegisteredApplicationWindow((Class) Class.forName(windowClassName));
			}
		} catch (ClassNotFoundException ex) {
			logger.log(Level.FINE, "Failed to load class for name "+windowClassName+".");
		}
		
		return applicationWindow;
	}
	
	private boolean invokeHandlerMethod(Object handler, String handlerMethod, String id, String data) throws NoSuchMethodException {
		boolean result=false;
		try {
			if (handlerMethod!=null) {
				Method method=null;
				Class<?>[] parameterTypes;
				int parameters=0;
				
				// Lets find a matching method...
				for (Method tempMethod : handler.getClass().getMethods()) {
					if (tempMethod.getName().equals(handlerMethod)) {
						parameterTypes=tempMethod.getParameterTypes();
						// Among public methods with this name and zero to two String parameters,
						// the one with the most parameters wins. Because the comparison is >=, a
						// later method with the same count replaces an earlier one. Example:
						// handle() and handle(String,String) exist, so the second is chosen and
						// receives id and data.
						if ((parameterTypes.length>=parameters)&&(parameterTypes.length<3)&&(allParametersAreStrings(parameterTypes))) {
							// We found a matching method (in theory). In case multiple methods of the same name exist with different parameter counts, choose the one with the most.
							method=tempMethod;
							parameters=parameterTypes.length;
						}
					}
				}					
				
				if (method==null) {
					// We could not find a matching method. Abort execution.
					throw(new NoSuchMethodException("Method does not exist: "+handlerMethod));
				} else {
					Object resultObject=null;
					// Two parameters receive id and data, one receives id only, and zero receives
					// nothing.
					if (method.getParameterTypes().length==2) {
						resultObject=method.invoke(handler, new Object[] { id, data });
					} else {
						if (method.getParameterTypes().length==1) {
							resultObject=method.invoke(handler, new Object[] { id });
						} else {
							resultObject=method.invoke(handler, new Object[] {  });
						}
					}

					// Determine result. Void methods return true. Methods can also return true or false to indicate success or failure.
					if (resultObject==null) {
						result=true;
					} else {
						if (resultObject instanceof Boolean) {
							result=(Boolean)resultObject;
						} else {
							// A non-null, non-Boolean return value leaves result false.
							logger.log(Level.WARNING, "Return types of action handlers are expected to be of type void or boolean.");
						}
					}			
				}
			}
		} catch (IllegalAccessException ex) {
			// Reflection and invocation failures are printed and return false. Only
			// NoSuchMethodException reaches the caller.
			ex.printStackTrace();
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (InvocationTargetException ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * An empty array passes, so zero-argument methods qualify.
	 */
	private boolean allParametersAreStrings(Class<?>[] types) {
		for (Class<?> currentClass : types) {
			if (currentClass!=String.class) return false;
		}
		return true;
	}
}
