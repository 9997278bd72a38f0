/*
 * Plays the app's launch as a Robolectric test and reports the final screen. Before any activity
 * is built it starts a local NTP responder and points the drawing manager's time server at
 * localhost, so the app's time lookup is answered there. A loop of about five seconds then builds
 * each activity the app asks for. After that, the last one shown has its fragments and visible
 * texts printed and its decor view drawn into a PNG.
 */
package io.dallelin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.TimeStamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import io.dallelin.android.activities.MainActivity;

import shared.impls.CCDrawingManagerImplementation;

/**
 * The README's start command (not part of the test run): Robolectric plays the host. It creates
 * the application and the launcher MainActivity, starts each activity that the app asks for, then
 * prints what is on screen and saves target/start.png. The app's network-time server is pointed at
 * this machine, where a small NTP responder answers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void start() throws Exception {
		answerNetworkTime();
		// Set before MainActivity is built, so the very first time request already goes to the
		// local responder.
		CCDrawingManagerImplementation.TIME_SERVER = "localhost";
		Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 100 rounds of 50 ms give background work about five seconds; each round idles the main
		// looper and builds whichever activity was requested, so shown ends as the newest one.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				// The class named by the intent's component is loaded and built with that intent,
				// so its extras reach the new activity.
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				shown = Robolectric.buildActivity(type, next).setup().get();
			}
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Activity: " + shown.getClass().getName());
		if (shown instanceof FragmentActivity) {
			printFragments((FragmentActivity) shown);
		}
		View root = shown.getWindow().getDecorView();
		printTexts(root);
		// The bitmap takes the decor view's laid-out size; native graphics mode makes draw produce
		// real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Binds the standard NTP port on the loopback address only, so just this machine can reach the
	 * responder.
	 */
	private static void answerNetworkTime() throws IOException {
		DatagramSocket socket = new DatagramSocket(123, InetAddress.getLoopbackAddress());
		// Loops forever on a daemon thread so it never keeps the JVM alive; an IOException ends
		// the loop and closes the socket.
		Thread responder = new Thread(() -> {
			try {
				while (true) {
					// 48 bytes is the size of an NTP header without extension fields.
					DatagramPacket request = new DatagramPacket(new byte[48], 48);
					socket.receive(request);
					NtpV3Impl asked = new NtpV3Impl();
					asked.setDatagramPacket(request);
					NtpV3Impl reply = new NtpV3Impl();
					// Echoing the client's transmit time as the originate time lets the client
					// match the reply to its request and work out the round trip.
					reply.setOriginateTimeStamp(asked.getTransmitTimeStamp());
					reply.setMode(NtpV3Impl.MODE_SERVER);
					reply.setStratum(1);
					reply.setTransmitTime(TimeStamp.getCurrentTime());
					DatagramPacket packet = reply.getDatagramPacket();
					// The reply goes back to whatever address and port the request came from.
					packet.setSocketAddress(request.getSocketAddress());
					socket.send(packet);
				}
			} catch (IOException e) {
				socket.close();
			}
		});
		responder.setDaemon(true);
		responder.start();
	}

	/**
	 * Lists top-level fragments and one level of their children; deeper nesting is not printed.
	 */
	private static void printFragments(FragmentActivity activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			System.out.println("Fragment: " + fragment.getClass().getName());
			for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
				System.out.println("Fragment: " + child.getClass().getName());
			}
		}
	}

	/**
	 * Depth-first walk; a view that is not VISIBLE returns at once, so texts under hidden or gone
	 * parents are skipped, and empty texts are never printed.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
