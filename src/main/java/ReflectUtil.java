/*
 * Reads a field by name through reflection, private ones included, searching the object's own
 * class first and then each superclass in turn.
 */
import java.lang.reflect.Field;

public class ReflectUtil {

    /**
     * Reads a field of the object, declared in its class or in any superclass.
     */
    public static Object getMemberValue(Object object, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        // The nearest declaration wins, so a field hiding a same-named superclass field is the one
        // read.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(fieldName);
    }
}
