package testsupport;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import managers.CanaryCoreNetworkManager;

import objects.CCCallback;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.junit.rules.ExternalResource;

/**
 * The vendor backends (AI, key servers, ...) for a test, at the app's network manager: every
 * request the app makes goes through {@link CanaryCoreNetworkManager#add}, where this records it
 * and hands the app's own response callback the answer the test gave for that address (status
 * 200), or a connection failure for any other address, as when the host can't be reached. As a
 * JUnit rule it stands in for the network manager during the test only:
 * <pre>
 * &#64;Rule public Backends backends = new Backends();
 *
 * backends.answer("https://ai.mail-assistant.example/v2/reply", "{\"completion\":\"...\"}");
 * Request sent = backends.waitFor("https://ai.mail-assistant.example/v2/reply");
 * String json = Backends.body(sent);
 * </pre>
 */
public class Backends extends ExternalResource {
	public final List<Request> requests = new CopyOnWriteArrayList<>();
	private final Map<String, String> answers = new ConcurrentHashMap<>();

	/** The body returned for every request to an address that starts with prefix. */
	public Backends answer(String prefix, String body) {
		answers.put(prefix, body);
		return this;
	}

	/** The first request made to an address that starts with prefix, waiting for it if needed. */
	public Request waitFor(String prefix) {
		Request[] found = new Request[1];
		MailAccount.waitUntil("a request to " + prefix, () -> (found[0] = sent(prefix)) != null);
		return found[0];
	}

	/** The first request made so far to an address that starts with prefix, or null. */
	public Request sent(String prefix) {
		for (Request request : requests) {
			if (request.url().toString().startsWith(prefix)) return request;
		}
		return null;
	}

	public static String body(Request request) {
		try {
			Buffer buffer = new Buffer();
			request.body().writeTo(buffer);
			return buffer.readUtf8();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	protected void before() throws Exception {
		install(new CanaryCoreNetworkManager() {
			@Override
			public void add(Request request, CCCallback callback) {
				requests.add(request);
				String answer = null;
				for (Map.Entry<String, String> entry : answers.entrySet()) {
					if (request.url().toString().startsWith(entry.getKey())) answer = entry.getValue();
				}
				String body = answer;
				Call call = new OkHttpClient().newCall(request);
				// Answered off the calling thread, as the network's callbacks are.
				new Thread(() -> {
					try {
						if (body == null) {
							callback.onFailure(call, new IOException("Unable to resolve host " + request.url().host()));
						} else {
							callback.onResponse(call, new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
									.body(ResponseBody.create(body, MediaType.get("application/json; charset=utf-8"))).build());
						}
					} catch (IOException e) {
						callback.onFailure(call, e);
					}
				}).start();
			}
		});
	}

	@Override
	protected void after() {
		try {
			install(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void install(CanaryCoreNetworkManager network) throws Exception {
		Field instance = CanaryCoreNetworkManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, network);
	}
}
