package app.home;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * BlockPages.probeHost, on which SanityCheck and the admin connectivity test rest: one test per
 * outcome, all on the loopback interface or on a name that cannot resolve.
 */
public class BlockPagesProbeTest {

	@Test
	public void hostThatListensGivesZero() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			assertEquals(0, BlockPages.probeHost("127.0.0.1", server.getLocalPort(), 2000));
		}
	}

	@Test
	public void hostThatRefusesGivesTwo() throws Exception {
		int port;
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = server.getLocalPort();
		}
		assertEquals(2, BlockPages.probeHost("127.0.0.1", port, 2000));
	}

	@Test
	public void nameThatDoesNotResolveGivesOne() {
		assertEquals(1, BlockPages.probeHost("no-such-host.invalid", 80, 2000));
	}
}
