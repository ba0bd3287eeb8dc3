package cn.selvolio.mall;

import static org.junit.Assert.assertSame;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseAppTest {

    @Test
    public void manifestCreatesBaseApp() {
        assertSame(RuntimeEnvironment.getApplication(), BaseApp.getInstance());
        assertSame(BaseApp.getInstance().getApplicationContext(), BaseApp.getContext());
    }
}
