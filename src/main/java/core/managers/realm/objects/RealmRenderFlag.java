/*
 * Render flag constants: 0 means none and 1 means complete.
 */
package core.managers.realm.objects;

public class RealmRenderFlag {

	public static final int RENDER_FLAG_NONE = 0;
	public static final int RENDER_FLAG_COMPLETE = 1;
}
