/*
 * Pairs a CCRealmFlag with a marker saying whether to add or delete it; the two factories set the
 * marker, and toString shows it.
 */
package core.managers.realm.objects;

public class FlagOp {

	public CCRealmFlag flag;
	public boolean needsDelete;

	public static FlagOp addFlagOp(CCRealmFlag msg) {
		FlagOp msgOp = new FlagOp();
		msgOp.flag = msg;
		msgOp.needsDelete = false;

		return msgOp;
	}

	public static FlagOp deleteFlagOp(CCRealmFlag msg) {
		FlagOp msgOp = new FlagOp();
		msgOp.flag = msg;
		msgOp.needsDelete = true;

		return msgOp;
	}

	@Override
	public String toString() {
		return "Flag Op [" + (needsDelete ? "Delete" : "Add") + "]: " + flag;
	}
}
