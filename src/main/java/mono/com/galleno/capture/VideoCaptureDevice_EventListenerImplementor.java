/*
 * Relays VideoCaptureDevice.EventListener camera-state and image callbacks to a managed Mono peer.
 * The static block registers the native method table and the constructor activates the peer. Each
 * callback hands its arguments straight to its native counterpart.
 */
package mono.com.galleno.capture;

public class VideoCaptureDevice_EventListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.galleno.capture.VideoCaptureDevice.EventListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The signature (III)V takes three ints, and ([BII)V takes a byte array followed by two
		// ints.
		__md_methods = 
			"n_onCameraUpdated:(III)V:GetOnCameraUpdated_IIIHandler:Com.Galleno.Capture.VideoCaptureDevice/IEventListenerInvoker, VAST.Capture.Binding.Android\n" +
			"n_onNewImage:([BII)V:GetOnNewImage_arrayBIIHandler:Com.Galleno.Capture.VideoCaptureDevice/IEventListenerInvoker, VAST.Capture.Binding.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Galleno.Capture.VideoCaptureDevice+IEventListenerImplementor, VAST.Capture.Binding.Android", VideoCaptureDevice_EventListenerImplementor.class, __md_methods);
	}


	public VideoCaptureDevice_EventListenerImplementor ()
	{
		super ();
		// A subclass fails this exact-class check and so skips activation here.
		if (getClass () == VideoCaptureDevice_EventListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Galleno.Capture.VideoCaptureDevice+IEventListenerImplementor, VAST.Capture.Binding.Android", "", this, new java.lang.Object[] {  });
	}


	public void onCameraUpdated (int p0, int p1, int p2)
	{
		n_onCameraUpdated (p0, p1, p2);
	}

	private native void n_onCameraUpdated (int p0, int p1, int p2);


	public void onNewImage (byte[] p0, int p1, int p2)
	{
		n_onNewImage (p0, p1, p2);
	}

	private native void n_onNewImage (byte[] p0, int p1, int p2);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it allocated; if no reference was ever added, the list is still
	 * null and nothing happens.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
