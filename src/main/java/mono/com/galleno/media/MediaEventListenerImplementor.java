/*
 * Bridges the Java MediaEventListener interface to a managed implementation. A static block
 * registers the two native callbacks with the Mono runtime, and the constructor activates the
 * managed peer. Each interface method passes its arguments unchanged to its native counterpart. A
 * lazily created list keeps Java objects reachable for the managed side.
 */
package mono.com.galleno.media;

public class MediaEventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.galleno.media.MediaEventListener
{
	/**
	 * Each newline-terminated entry holds a native method name, its JNI signature, a handler
	 * getter and the managed invoker type, separated by colons.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onNewSample:(Ljava/lang/Object;Lcom/galleno/common/PacketBuffer;)V:GetOnNewSample_Ljava_lang_Object_Lcom_galleno_common_PacketBuffer_Handler:Com.Galleno.Media.IMediaEventListenerInvoker, VAST.Capture.Binding.Android\n" +
			"n_onNewStream:(Ljava/lang/Object;IILcom/galleno/common/MediaType;)V:GetOnNewStream_Ljava_lang_Object_IILcom_galleno_common_MediaType_Handler:Com.Galleno.Media.IMediaEventListenerInvoker, VAST.Capture.Binding.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Galleno.Media.IMediaEventListenerImplementor, VAST.Capture.Binding.Android", MediaEventListenerImplementor.class, __md_methods);
	}


	public MediaEventListenerImplementor ()
	{
		super ();
		// Activation runs only for exact instances; a subclass skips it here.
		if (getClass () == MediaEventListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Galleno.Media.IMediaEventListenerImplementor, VAST.Capture.Binding.Android", "", this, new java.lang.Object[] {  });
	}


	public void onNewSample (java.lang.Object p0, com.galleno.common.PacketBuffer p1)
	{
		n_onNewSample (p0, p1);
	}

	private native void n_onNewSample (java.lang.Object p0, com.galleno.common.PacketBuffer p1);


	public void onNewStream (java.lang.Object p0, int p1, int p2, com.galleno.common.MediaType p3)
	{
		n_onNewStream (p0, p1, p2, p3);
	}

	private native void n_onNewStream (java.lang.Object p0, int p1, int p2, com.galleno.common.MediaType p3);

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
