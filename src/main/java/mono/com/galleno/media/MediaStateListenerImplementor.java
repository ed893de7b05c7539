/*
 * Connects the Java MediaStateListener interface to a managed implementation. Class loading
 * registers the native onError and onStateChanged callbacks with the Mono runtime, and
 * construction activates the managed peer. Each callback passes its arguments straight to the
 * matching native method.
 */
package mono.com.galleno.media;

public class MediaStateListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.galleno.media.MediaStateListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onError:(Ljava/lang/Object;Ljava/lang/String;Z)V:GetOnError_Ljava_lang_Object_Ljava_lang_String_ZHandler:Com.Galleno.Media.IMediaStateListenerInvoker, VAST.Capture.Binding.Android\n" +
			"n_onStateChanged:(Ljava/lang/Object;Lcom/galleno/media/MediaState;)V:GetOnStateChanged_Ljava_lang_Object_Lcom_galleno_media_MediaState_Handler:Com.Galleno.Media.IMediaStateListenerInvoker, VAST.Capture.Binding.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Galleno.Media.IMediaStateListenerImplementor, VAST.Capture.Binding.Android", MediaStateListenerImplementor.class, __md_methods);
	}


	public MediaStateListenerImplementor ()
	{
		super ();
		// Comparing the exact class skips activation for subclasses, so only direct instances
		// create the managed peer here.
		if (getClass () == MediaStateListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Galleno.Media.IMediaStateListenerImplementor, VAST.Capture.Binding.Android", "", this, new java.lang.Object[] {  });
	}


	public void onError (java.lang.Object p0, java.lang.String p1, boolean p2)
	{
		n_onError (p0, p1, p2);
	}

	private native void n_onError (java.lang.Object p0, java.lang.String p1, boolean p2);


	public void onStateChanged (java.lang.Object p0, com.galleno.media.MediaState p1)
	{
		n_onStateChanged (p0, p1);
	}

	private native void n_onStateChanged (java.lang.Object p0, com.galleno.media.MediaState p1);

	/**
	 * Created on the first monodroidAddReference call. Clearing empties the list but keeps it, and
	 * both methods tolerate a list that was never created.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
