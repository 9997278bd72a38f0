/*
 * Plain holder, not a Realm object, that pairs a message id with an int state and a long rt value.
 */
package core.managers.realm.objects;

public class CCRenderState {

	private String mid;
	private int state;
	private long rt;

	public String getMid() {
		return mid;
	}

	public long getRt() {
		return rt;
	}

	public int getState() {
		return state;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public void setRt(long rt) {
		this.rt = rt;
	}

	public void setState(int state) {
		this.state = state;
	}
}
