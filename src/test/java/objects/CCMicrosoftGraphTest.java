package objects;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A Microsoft 365 send (C12) is not repeated, and a draft is not deleted, while Exchange is
 * sending it: read from a Graph draft as Graph returns it.
 */
@RunWith(RobolectricTestRunner.class)
public class CCMicrosoftGraphTest {
	/** Graph answers with the property id in its own spelling, "Integer 0xe07" for the asked 0x0E07. */
	private static JsonObject draft(String messageFlags, Instant modified) {
		JsonObject draft = JsonParser.parseString("{\"id\":\"AAMk1\",\"singleValueExtendedProperties\":"
				+ "[{\"id\":\"Integer 0xe07\",\"value\":\"" + messageFlags + "\"}]}").getAsJsonObject();
		draft.addProperty("lastModifiedDateTime", modified.toString());
		return draft;
	}

	@Test
	public void draftCountsAsBeingSentWhenSubmittedOrJustTouched() {
		Instant now = Instant.now();
		assertTrue(CCMicrosoftGraph.isMessageBeingSent(draft("4", now.minusSeconds(3600))));
		assertFalse(CCMicrosoftGraph.isMessageBeingSent(draft("8", now)));
		assertTrue(CCMicrosoftGraph.isMessageBeingSent(draft("0", now.minusSeconds(60))));
		assertFalse(CCMicrosoftGraph.isMessageBeingSent(draft("0", now.minusSeconds(3600))));
	}
}
