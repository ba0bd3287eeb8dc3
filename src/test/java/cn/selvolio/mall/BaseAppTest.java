package cn.selvolio.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import cn.selvolio.mall.api.AccountManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BaseAppTest extends AppTestBase {

    @Test
    public void manifestCreatesBaseAppWhichStartsAGuestSession() {
        assertSame(RuntimeEnvironment.getApplication(), BaseApp.getInstance());
        awaitGuest();
        assertNotNull(AccountManager.getInstance().getUser().secret);
        assertTrue(TextUtils.isEmpty(AccountManager.getInstance().getUser().uid));
    }

    @Test
    public void loginHelperLogsTheSeedUserIn() {
        login();
        assertEquals(UID, AccountManager.getInstance().getUser().uid);
    }
}
