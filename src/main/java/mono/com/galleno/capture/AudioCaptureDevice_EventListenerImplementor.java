/*
 * Bridges the AudioCaptureDevice.EventListener callback to a managed Mono runtime peer. The static
 * block registers the class with its native method table, and the constructor creates the managed
 * object. Each onNewSample call is passed to a native method that runs the managed handler.
 */
package mono.com.galleno.capture;

public class AudioCaptureDevice_EventListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.galleno.capture.AudioCaptureDevice.EventListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry gives a native method, its JNI signature, the handler
		// getter and the managed invoker type; register needs this table before any native call
		// can be bound.
		__md_methods = 
			"n_onNewSample:(Lcom/galleno/common/PacketBuffer;)V:GetOnNewSample_Lcom_galleno_common_PacketBuffer_Handler:Com.Galleno.Capture.AudioCaptureDevice/IEventListenerInvoker, VAST.Capture.Binding.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Galleno.Capture.AudioCaptureDevice+IEventListenerImplementor, VAST.Capture.Binding.Android", AudioCaptureDevice_EventListenerImplementor.class, __md_methods);
	}


	public AudioCaptureDevice_EventListenerImplementor ()
	{
		super ();
		if (getClass () == AudioCaptureDevice_EventListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Galleno.Capture.AudioCaptureDevice+IEventListenerImplementor, VAST.Capture.Binding.Android", "", this, new java.lang.Object[] {  });
	}


	public void onNewSample (com.galleno.common.PacketBuffer p0)
	{
		n_onNewSample (p0);
	}

	private native void n_onNewSample (com.galleno.common.PacketBuffer p0);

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
