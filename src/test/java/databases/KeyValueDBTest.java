package databases;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A store without serializer, as the EML cache keeps raw message bytes in it. */
@RunWith(RobolectricTestRunner.class)
public class KeyValueDBTest {
	@Test
	public void rawBytesOutliveTheCacheAndAWipeLastsAcrossReopen() {
		KeyValueDB db = KeyValueDB.dbWithName("raw.test", null, value -> ((byte[]) value).length, 8);
		db.setObject("small", new byte[] {1, 2, 3});
		// Heavier than the whole cache budget: kept on disk only.
		db.setObject("large", new byte[32]);
		db.freeCache(1.0);

		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) db.getObject("small"));
		assertEquals(32, ((byte[]) db.getObject("large")).length);

		db.wipe();
		db.close();
		KeyValueDB reopened = KeyValueDB.dbWithName("raw.test", null, value -> 1L, 8);
		assertNull(reopened.getObject("small"));
		assertNull(reopened.getObject("large"));
	}
}
