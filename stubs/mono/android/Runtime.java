/*
 * Stand-in for the .NET runtime's mono.android.Runtime, which the .NET app brings and which can't
 * be had here. The wrappers under mono/ and nortarex/ register their native n_* methods with it;
 * nothing here can bind them, so registering does nothing.
 */
package mono.android;

public class Runtime {
    public static void register(String managedType, Class<?> javaType, String methods) {
    }
}
