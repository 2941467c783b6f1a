package android.support.v4.app;

/**
 * Sits in the support library's package to reach Fragment state that it keeps package-private.
 */
public class EmbarkFragmentBackdoor {
	public static void setFragmentId(Fragment fragment, int id) {
		fragment.mFragmentId = id;
	}
}
