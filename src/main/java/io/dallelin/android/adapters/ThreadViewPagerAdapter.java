/*
 * Pages through a list of threads with ViewPager2, one ThreadFragment per page, with null-thread
 * pages at both ends. Every fragment is built in the constructor, createFragment hands back the
 * prebuilt one, and updateThread changes the thread on an existing fragment.
 */
package io.dallelin.android.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import io.dallelin.android.fragments.CCFragment;
import io.dallelin.android.fragments.ThreadFragment;

import java.util.List;

import objects.CCNullSafety;
import objects.CCThread;

public class ThreadViewPagerAdapter extends FragmentStateAdapter {

    List<ThreadFragment> fragments;
    List<CCThread> viewPagerItemList;

    public ThreadViewPagerAdapter(FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, List<CCThread> list) {

        super(fragmentManager, lifecycle);

        // Placeholder pages before and after the threads.
        viewPagerItemList = CCNullSafety.newList();
        // With three threads there are five pages, and thread i sits at page i + 1.
        viewPagerItemList.add(null);
        viewPagerItemList.addAll(list);
        viewPagerItemList.add(null);

        createThreadFragments();
    }

    @NonNull
    @Override
    public CCFragment createFragment(int position) {
        // Returns the prebuilt fragment, so positions match viewPagerItemList one to one.
        return fragments.get(position);
    }

    public void createThreadFragments() {
        fragments = CCNullSafety.newList();

        for (int index = 0; index < viewPagerItemList.size(); index++) {
            fragments.add(new ThreadFragment(viewPagerItemList.get(index)));
        }
    }

    @Override
    public int getItemCount() {
        return viewPagerItemList.size();
    }

    public void updateThread(int position, CCThread thread) {
        // Positions include the leading null-thread page, so the first thread is at position 1.
        fragments.get(position).setThread(thread);
    }
}
