/*
 * Stand-in for the .NET runtime's mono.android.IGCUserPeer, which the .NET app brings and which
 * can't be had here: the interface the wrappers under mono/ and nortarex/ implement.
 */
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);
    void monodroidClearReferences();
}
