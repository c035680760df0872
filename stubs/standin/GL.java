package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the GL renderer: a GL10/GL11 that accepts every call and draws nothing. Under
 * Robolectric no GL thread runs, so the tests and the start command hand this to the game view's
 * renderer methods themselves. glGenTextures and glGenBuffers hand out fresh names; every other
 * call returns its type's zero value (glGetString an empty string).
 */
public final class GL {

	private GL() {
	}

	public static GL10 create() {
		InvocationHandler handler = new InvocationHandler() {
			private int lastName = 0;

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if ((name.equals("glGenTextures") || name.equals("glGenBuffers")) && args[1] instanceof int[]) {
					int[] names = (int[]) args[1];
					for (int i = 0; i < (Integer) args[0]; i++) {
						names[(Integer) args[2] + i] = ++lastName;
					}
					return null;
				}
				Class<?> type = method.getReturnType();
				if (type == String.class) return "";
				if (type == boolean.class) return false;
				if (type == int.class) return 0;
				if (type == float.class) return 0.0f;
				if (method.getDeclaringClass() == Object.class) {
					return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : "GL stand-in";
				}
				// Getters such as glGetIntegerv leave their arrays untouched here; a real GL
				// writes the values.
				return null;
			}
		};
		return (GL10) Proxy.newProxyInstance(GL.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class }, handler);
	}
}
