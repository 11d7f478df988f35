package as.you.server.admin;

import java.io.IOException;

import org.junit.Test;

public class UserStoreTest {
	/** Users that cannot be written back to their resource reach the caller as an IOException. */
	@Test(expected = IOException.class)
	public void savingToAMissingUsersResourceFails() throws Exception {
		new UserStore("missing-users").writeUsers("missing-users");
	}
}
