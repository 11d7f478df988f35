package as.you.wish.f;

import as.you.wish.b.b.Range;
import as.you.wish.f.c.Configuration;
import as.you.wish.f.c.PlistParser;
import as.you.wish.f.d.FileDeleter;
import as.you.wish.f.f.ChunkedInputStream;
import as.you.wish.f.g.HttpResponse;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.*;

public class FoundationTest
{
	@Test
	public void plistWithNestedDictAndArrayReadsBackEqual() throws Exception
	{
		HashMap<String, Object> inner = new HashMap<>();
		inner.put("count", 3);
		inner.put("ratio", 0.5);
		inner.put("data", Arrays.asList("a", "b"));
		HashMap<String, Object> root = new HashMap<>();
		root.put("name", "profile");
		root.put("on", Boolean.TRUE);
		root.put("inner", inner);
		root.put("list", new ArrayList<Object>(Arrays.asList(1, inner)));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PlistParser.write(out, root);
		assertTrue(out.toString("UTF-8").contains("<dict>"));
		Object back = PlistParser.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(root, back);
		assertTrue(((Map<?, ?>) back).get("list") instanceof List);
	}

	@Test
	public void chunkedBodyOfSeveralChunksDecodesWhole() throws Exception
	{
		String body = "5\r\nHello\r\n7;ext=1\r\n, world\r\n1\r\n!\r\n0\r\nTrailer: x\r\n\r\n";
		ChunkedInputStream in = new ChunkedInputStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.US_ASCII)));
		assertEquals("Hello, world!", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
		assertEquals(-1, in.read());
	}

	private static HttpResponse parse(String header)
	{
		byte[] bytes = header.getBytes(StandardCharsets.US_ASCII);
		return new HttpResponse(bytes, 0, bytes.length);
	}

	@Test
	public void httpRequestResponseAndMalformedStatusLine()
	{
		HttpResponse request = parse("GET http://example.test/a HTTP/1.1\r\nHost: example.test\r\nAccept: a\r\nAccept: b\r\n\r\n");
		assertTrue(request.isRequest());
		assertEquals("GET", request.getMethod());
		assertEquals("http://example.test/a", request.getUri());
		assertEquals("example.test", request.getHeader("Host"));
		assertEquals("a, b", request.getHeader("accept"));
		assertFalse(request.isAborted());

		HttpResponse response = parse("HTTP/1.0 404 Not Found\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n");
		assertTrue(response.isResponse());
		assertEquals(404, response.getStatusCode());
		assertEquals("Not Found", response.getReasonPhrase());
		assertEquals(1.0f, response.getHttpVersion(), 0.0f);
		assertTrue(response.getContentType().isHtml());

		HttpResponse unterminated = parse("HTTP/1.1 200 OK\r\nX-Last: value");
		assertEquals(200, unterminated.getStatusCode());
		assertNull(unterminated.getHeader("x-last"));

		HttpResponse badStatus = parse("HTTP/1.1 abc OK\r\n\r\n");
		badStatus.getStatusCode();
		assertTrue(badStatus.isAborted());
		HttpResponse badStart = parse("FOO /x HTTP/1.1\r\n\r\n");
		badStart.getMethod();
		assertTrue(badStart.isAborted());
	}

	@Test
	public void configurationPostsChangedKeys()
	{
		Configuration config = new Configuration((Map<String, Object>) null);
		config.setDefaults(Collections.singletonMap("a", (Object) 1));
		List<Set<?>> posted = new ArrayList<>();
		NotificationCenter.Listener listener = new NotificationCenter.Listener()
		{
			public void onNotification(int priority, Notification notification)
			{
				posted.add((Set<?>) notification.getUserInfo().get(Configuration.KEYS));
			}
		};
		NotificationCenter.getInstance().addObserver(listener, 0, Configuration.CHANGED_NOTIFICATION, config);
		HashMap<String, Object> values = new HashMap<>();
		values.put("a", 1);
		values.put("b", "x");
		config.setValues(values);
		config.setValue("y", "b");
		config.setValue("y", "b");
		NotificationCenter.getInstance().removeObserver(listener);
		assertEquals(Arrays.asList(Collections.singleton("b"), Collections.singleton("b")), posted);
	}

	@Test
	public void setValuesWithNullRemovesTheStoredOverride()
	{
		Configuration config = new Configuration((Map<String, Object>) null);
		config.setDefaults(Collections.singletonMap("a", (Object) 1));
		config.setValue(2, "a");
		HashMap<String, Object> values = new HashMap<>();
		values.put("a", null);
		config.setValues(values);
		assertEquals(1, config.get("a"));
		assertFalse(config.getSection(2).containsKey("a"));
	}

	@Test
	public void removeObserverStopsEveryTargetOfTheListener()
	{
		List<Object> received = new ArrayList<>();
		NotificationCenter.Listener listener = new NotificationCenter.Listener()
		{
			public void onNotification(int priority, Notification notification)
			{
				received.add(notification.getObject());
			}
		};
		Object first = new Object(), second = new Object();
		NotificationCenter.getInstance().addObserver(listener, 0, "FoundationTest", first);
		NotificationCenter.getInstance().addObserver(listener, 0, "FoundationTest", second);
		NotificationCenter.getInstance().removeObserver(listener);
		NotificationCenter.getInstance().postNotification("FoundationTest", first);
		NotificationCenter.getInstance().postNotification("FoundationTest", second);
		assertEquals(Collections.emptyList(), received);
	}

	@Test
	public void deletingATreeLeavesTheTargetOfALinkedFolder() throws Exception
	{
		File outside = Files.createTempDirectory("outside").toFile();
		File kept = new File(outside, "kept.txt");
		Files.write(kept.toPath(), new byte[] {1});
		File tree = Files.createTempDirectory("tree").toFile();
		Files.createSymbolicLink(new File(tree, "link").toPath(), outside.toPath());
		try
		{
			assertTrue(FileDeleter.delete(tree));
			assertFalse(tree.exists());
			assertTrue(kept.exists());
		}
		finally
		{
			kept.delete();
			outside.delete();
		}
	}

	@Test
	public void sdchIsDroppedFromTheUsualAcceptEncoding()
	{
		assertEquals("gzip, deflate", parse("GET / HTTP/1.1\r\nAccept-Encoding: gzip, deflate, sdch\r\n\r\n").getHeader("accept-encoding"));
		assertEquals("gzip, deflate", parse("GET / HTTP/1.1\r\nAccept-Encoding: sdch, gzip, deflate\r\n\r\n").getHeader("accept-encoding"));
	}

	@Test
	public void rangeWrittenAsTextParsesBackToTheSameCells()
	{
		Range span = new Range(new Range("1, 2, 3, 4").toString());
		assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(span.minB, span.minA, span.maxB, span.maxA));
	}
}
