package hoststubs.ps;

import java.lang.reflect.Method;

/**
 * Stand-in for the event side of the pr_sc_jni driver library: the real library calls the driver
 * object's On* methods through JNI, which ignores Java access (Scan.OnScannerFound is private).
 * The Java stand-ins report their events through this class in the same way.
 */
final class DriverEvents {
    private DriverEvents() {
    }

    static void report(Object driver, String name, Object... args) {
        for (Method m : driver.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    m.invoke(driver, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
        throw new IllegalStateException("no event method " + name);
    }
}
