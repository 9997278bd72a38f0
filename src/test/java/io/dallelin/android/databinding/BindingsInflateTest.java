/*
 * Scans compiled classes to check the generated view bindings and navigation directions. A helper
 * lists a package's top-level classes from class-path directories. One test calls each
 * ViewBinding's static inflate on a throwaway parent and records the root cause of any failure.
 * The other inflates both navigation graphs and checks that every no-argument Directions factory
 * names an action whose destination exists in one of them. Failures are gathered and compared with
 * an empty list, so a single run reports all of them.
 */
package io.dallelin.android.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavAction;
import androidx.navigation.NavController;
import androidx.navigation.NavDirections;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.viewbinding.ViewBinding;

import io.dallelin.android.R;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every screen's layout holds the views its binding looks up, and the navigation graphs resolve. */
@RunWith(RobolectricTestRunner.class)
public class BindingsInflateTest {
	/**
	 * Only directories are listed, since File needs a file URL; nested classes containing $ are
	 * skipped, the 6 characters trimmed are .class, and initialize false keeps static initializers
	 * from running.
	 */
	private static Set<Class<?>> classesIn(String pkg) throws Exception {
		Set<Class<?>> found = new LinkedHashSet<>();
		for (URL dir : Collections.list(BindingsInflateTest.class.getClassLoader().getResources(pkg.replace('.', '/')))) {
			for (String name : new File(dir.toURI()).list()) {
				if (name.endsWith(".class") && !name.contains("$")) {
					found.add(Class.forName(pkg + "." + name.substring(0, name.length() - 6), false,
							BindingsInflateTest.class.getClassLoader()));
				}
			}
		}
		return found;
	}

	@Test
	public void everyBindingInflatesWithItsViews() throws Exception {
		// Created but not resumed, which is enough for a themed LayoutInflater.
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
		LayoutInflater inflater = activity.getLayoutInflater();
		List<String> failures = new ArrayList<>();
		int count = 0;
		for (Class<?> type : classesIn("io.dallelin.android.databinding")) {
			// Other classes in the package are skipped; the count keeps an empty scan from
			// passing.
			if (!ViewBinding.class.isAssignableFrom(type)) continue;
			count++;
			Method inflate = type.getMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class);
			try {
				// A fresh FrameLayout with attachToParent false supplies layout params without
				// adding the view anywhere.
				ViewBinding binding = (ViewBinding) inflate.invoke(null, inflater, new FrameLayout(activity), false);
				assertNotNull(binding.getRoot());
			} catch (Exception e) {
				// Reflection wraps errors in InvocationTargetException; the deepest cause names
				// the real inflate failure.
				Throwable cause = e;
				while (cause.getCause() != null) cause = cause.getCause();
				failures.add(type.getSimpleName() + ": " + cause);
			}
		}
		assertTrue("no binding classes found", count > 0);
		assertEquals(Collections.emptyList(), failures);
	}

	@Test
	public void everyDirectionsActionResolvesInAGraph() throws Exception {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
		NavController controller = new NavController(activity);
		// The fragment navigator must be registered before inflating, since graphs with fragment
		// destinations need it.
		controller.getNavigatorProvider().addNavigator(
				new FragmentNavigator(activity, activity.getSupportFragmentManager(), android.R.id.content));
		NavGraph login = controller.getNavInflater().inflate(R.navigation.login_nav_graph);
		NavGraph preferences = controller.getNavInflater().inflate(R.xml.preferences_nav_graph);
		// The login graph must start at the startup animation, the preferences graph at the
		// preferences fragment.
		assertEquals("fragment_startup_animation", login.findNode(login.getStartDestinationId()).getLabel());
		assertEquals(R.id.preferencesFragment, preferences.getStartDestinationId());

		List<String> unresolved = new ArrayList<>();
		for (Class<?> type : classesIn("io.dallelin.android.fragments")) {
			if (!type.getSimpleName().endsWith("Directions")) continue;
			for (Method method : type.getDeclaredMethods()) {
				// Only static factories with no arguments that return NavDirections are called;
				// ones taking arguments are skipped.
				if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0
						|| !NavDirections.class.isAssignableFrom(method.getReturnType())) continue;
				int action = ((NavDirections) method.invoke(null)).getActionId();
				// The login graph is tried first, then preferences.
				NavAction resolved = login.getAction(action) != null ? login.getAction(action) : preferences.getAction(action);
				// An action counts only if it exists and its destination is a node in either
				// graph.
				if (resolved == null || (login.findNode(resolved.getDestinationId()) == null
						&& preferences.findNode(resolved.getDestinationId()) == null)) {
					unresolved.add(type.getSimpleName() + "." + method.getName());
				}
			}
		}
		assertEquals(Collections.emptyList(), unresolved);
	}
}
