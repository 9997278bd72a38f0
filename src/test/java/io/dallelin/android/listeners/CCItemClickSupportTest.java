/*
 * Checks under Robolectric that once CCItemClickSupport is attached to a RecyclerView, clicking a
 * row calls the listener with that row's position and view, and that no call arrives after
 * removeFrom. A three-row list is laid out by hand so that its children exist.
 */
package io.dallelin.android.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A row tap on a list (M2, T1) reaches the listener with the row's position. */
@RunWith(RobolectricTestRunner.class)
public class CCItemClickSupportTest {
	@Test
	public void rowTapReachesListenerWithPosition() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				TextView row = new TextView(parent.getContext());
				row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
				return new RecyclerView.ViewHolder(row) { };
			}

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
				((TextView) holder.itemView).setText("row " + position);
			}

			@Override
			public int getItemCount() {
				return 3;
			}
		});
		// One-element arrays let the lambda record the click, because a lambda may capture only
		// effectively final locals; -1 means no click yet.
		int[] tapped = {-1};
		View[] tappedView = {null};
		CCItemClickSupport.addTo(list).setOnItemClickListener((recyclerView, position, v) -> {
			tapped[0] = position;
			tappedView[0] = v;
		});
		activity.setContentView(list);
		// Measuring and laying out by hand makes the list create its children now. A 400-pixel
		// height holds all three 60-pixel rows, so child index 2 is position 2.
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, 400);

		list.getChildAt(2).performClick();
		assertEquals(2, tapped[0]);
		assertSame(list.getChildAt(2), tappedView[0]);

		CCItemClickSupport.removeFrom(list);
		// The sentinel is reset after removal, so a -1 after clicking row 1 shows that the
		// listener was not called.
		tapped[0] = -1;
		list.getChildAt(1).performClick();
		assertEquals(-1, tapped[0]);
	}
}
