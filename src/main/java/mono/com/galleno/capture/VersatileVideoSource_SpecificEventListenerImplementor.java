/*
 * Passes VersatileVideoSource.SpecificEventListener callbacks to a managed Mono peer. Registration
 * in the static initializer runs once when the class loads, before either native method can be
 * bound. The constructor then activates the managed object, and onSourceAdded and onSourceRendered
 * each forward their three arguments unchanged to their native counterparts.
 */
package mono.com.galleno.capture;

public class VersatileVideoSource_SpecificEventListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.galleno.capture.VersatileVideoSource.SpecificEventListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// There is one entry per callback, and both share the signature taking an Object, a
		// VideoSourceKind and a String and returning void.
		__md_methods = 
			"n_onSourceAdded:(Ljava/lang/Object;Lcom/galleno/capture/VideoSourceKind;Ljava/lang/String;)V:GetOnSourceAdded_Ljava_lang_Object_Lcom_galleno_capture_VideoSourceKind_Ljava_lang_String_Handler:Com.Galleno.Capture.VersatileVideoSource/ISpecificEventListenerInvoker, VAST.Capture.Binding.Android\n" +
			"n_onSourceRendered:(Ljava/lang/Object;Lcom/galleno/capture/VideoSourceKind;Ljava/lang/String;)V:GetOnSourceRendered_Ljava_lang_Object_Lcom_galleno_capture_VideoSourceKind_Ljava_lang_String_Handler:Com.Galleno.Capture.VersatileVideoSource/ISpecificEventListenerInvoker, VAST.Capture.Binding.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Galleno.Capture.VersatileVideoSource+ISpecificEventListenerImplementor, VAST.Capture.Binding.Android", VersatileVideoSource_SpecificEventListenerImplementor.class, __md_methods);
	}


	public VersatileVideoSource_SpecificEventListenerImplementor ()
	{
		super ();
		// Only an instance of exactly this class triggers activation here; for a subclass getClass
		// differs, so this constructor creates no managed peer itself.
		if (getClass () == VersatileVideoSource_SpecificEventListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Galleno.Capture.VersatileVideoSource+ISpecificEventListenerImplementor, VAST.Capture.Binding.Android", "", this, new java.lang.Object[] {  });
	}


	public void onSourceAdded (java.lang.Object p0, com.galleno.capture.VideoSourceKind p1, java.lang.String p2)
	{
		n_onSourceAdded (p0, p1, p2);
	}

	private native void n_onSourceAdded (java.lang.Object p0, com.galleno.capture.VideoSourceKind p1, java.lang.String p2);


	public void onSourceRendered (java.lang.Object p0, com.galleno.capture.VideoSourceKind p1, java.lang.String p2)
	{
		n_onSourceRendered (p0, p1, p2);
	}

	private native void n_onSourceRendered (java.lang.Object p0, com.galleno.capture.VideoSourceKind p1, java.lang.String p2);

	private java.util.ArrayList refList;
	/**
	 * The list is created lazily on the first call and keeps strong Java references to the added
	 * objects, so they stay reachable until monodroidClearReferences empties it.
	 */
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
