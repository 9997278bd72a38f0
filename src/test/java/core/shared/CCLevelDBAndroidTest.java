package core.shared;

import static org.junit.Assert.assertEquals;

import databases.KeyValueDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The LevelDB store behind KeyValueDB: after a relaunch (close and open again) every stored entry is enumerated, in key order. */
@RunWith(RobolectricTestRunner.class)
public class CCLevelDBAndroidTest {
	@Test
	public void entriesWrittenBeforeReopenAreEnumeratedInKeyOrder() {
		KeyValueDB db = KeyValueDB.dbWithName("enumerate.test");
		db.setObject("b-draft", "second");
		db.setObject("a-draft", "first");
		db.close();

		List<String> entries = new ArrayList<>();
		KeyValueDB.dbWithName("enumerate.test").enumerate((key, value) -> entries.add(key + "=" + value));
		assertEquals(Arrays.asList("a-draft=first", "b-draft=second"), entries);
	}
}
