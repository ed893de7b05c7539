/*
 * Receives Android camera preview frames as a Camera.PreviewCallback and hands each frame buffer
 * and its Camera to the managed capture source through a native method. Registration and peer
 * activation follow the same static-block and constructor pattern.
 */
package nortarex;

public class AndroidVideoCaptureSource2
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		android.hardware.Camera.PreviewCallback
{
/** @hide */
	public static final String __md_methods;
	static {
		// The handler and invoker come from the platform's own PreviewCallback binding, not from
		// this class's managed type.
		__md_methods = 
			"n_onPreviewFrame:([BLandroid/hardware/Camera;)V:GetOnPreviewFrame_arrayBLandroid_hardware_Camera_Handler:Android.Hardware.Camera/IPreviewCallbackInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("VAST.Capture.AndroidVideoCaptureSource2, VAST.Common.Ext.Android", AndroidVideoCaptureSource2.class, __md_methods);
	}


	public AndroidVideoCaptureSource2 ()
	{
		super ();
		if (getClass () == AndroidVideoCaptureSource2.class)
			mono.android.TypeManager.Activate ("VAST.Capture.AndroidVideoCaptureSource2, VAST.Common.Ext.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Does no work on the Java side; the frame goes straight to the native call.
	 */
	public void onPreviewFrame (byte[] p0, android.hardware.Camera p1)
	{
		n_onPreviewFrame (p0, p1);
	}

	private native void n_onPreviewFrame (byte[] p0, android.hardware.Camera p1);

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
