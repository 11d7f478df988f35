package as.you.like;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.util.Environment;
import fr.ralmelix.admin.UnlockProxyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.Test;

/**
 * The proxy on/off round trip: ProxyController.applyProxy sets the system proxy on, then the
 * UnlockProxyHelper program sets it off, and the state reads back as the service and the
 * console read it.
 */
public class ProxyControllerTest {

	@Test
	public void unlockHelperUnsetsTheProxySetOn() throws Exception {
		final List<Object> posted = new ArrayList<Object>();
		NotificationCenter.Listener listener = new NotificationCenter.Listener() {
			public void onNotification(int selector, Notification notification) {
				posted.add(notification.getObject());
			}
		};
		NotificationCenter.getInstance().addObserver(listener, 0, ProxyController.PROXY_STATUS_DID_CHANGE, null);
		Preferences node = Environment.getPreferences().node(AdminUtil.PROXY_NODE);
		try {
			List<Exception> errors = ProxyController.applyProxy("127.0.0.1", 4343, true);
			assertTrue(errors.toString(), errors.isEmpty());
			assertEquals(1, AdminUtil.getProxyState());
			assertEquals("127.0.0.1", node.get("host", null));
			assertEquals(4343, node.getInt("port", 0));

			UnlockProxyHelper.main(new String[0]);

			assertEquals(0, AdminUtil.getProxyState());
			assertNull(node.get("host", null));
			assertEquals("false", node.get("enabled", null));
			assertEquals("false", node.get("locked", null));
			assertEquals(List.of(Boolean.TRUE, Boolean.FALSE), posted);
		} finally {
			NotificationCenter.getInstance().removeObserver(listener);
		}
	}
}
