/*
 * Forwards NotifyPropertyChangedListener.onPropertyChanged, with the sender object and a property
 * name string, to a managed Mono peer that is registered in the static block and activated by the
 * constructor.
 */
package mono.com.galleno.common;

public class NotifyPropertyChangedListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.galleno.common.NotifyPropertyChangedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onPropertyChanged:(Ljava/lang/Object;Ljava/lang/String;)V:GetOnPropertyChanged_Ljava_lang_Object_Ljava_lang_String_Handler:Com.Galleno.Common.INotifyPropertyChangedListenerInvoker, VAST.Capture.Binding.Android\n" +
			"";
		// Binds this class to its managed type and to the method table above; this runs during
		// class initialization, so it precedes the first instance and the first native call.
		mono.android.Runtime.register ("Com.Galleno.Common.INotifyPropertyChangedListenerImplementor, VAST.Capture.Binding.Android", NotifyPropertyChangedListenerImplementor.class, __md_methods);
	}


	public NotifyPropertyChangedListenerImplementor ()
	{
		super ();
		if (getClass () == NotifyPropertyChangedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Galleno.Common.INotifyPropertyChangedListenerImplementor, VAST.Capture.Binding.Android", "", this, new java.lang.Object[] {  });
	}


	public void onPropertyChanged (java.lang.Object p0, java.lang.String p1)
	{
		n_onPropertyChanged (p0, p1);
	}

	private native void n_onPropertyChanged (java.lang.Object p0, java.lang.String p1);

	private java.util.ArrayList refList;
	/**
	 * Created on first use, so a null list means nothing has been added yet.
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
