/*
 * Stand-in for the .NET runtime's mono.android.TypeManager, which the .NET app brings and which
 * can't be had here. With no managed peer to create, activating does nothing.
 */
package mono.android;

public class TypeManager {
    public static void Activate(String typeName, String signature, Object instance, Object[] parameters) {
    }
}
