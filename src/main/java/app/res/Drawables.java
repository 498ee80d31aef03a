/*
 * Static aliases for drawable resource ids from R, collected in one class.
 */
package app.res;

public final class Drawables {

	public static int abcVectorTest = R.drawable.abc_vector_test;
	public static int add48px = R.drawable.add_48px;
	public static int avatar = R.drawable.avatar;
	public static int video96px = R.drawable.video_96px;
	public static int volumeMute48px = R.drawable.volume_mute_48px;
	
}
