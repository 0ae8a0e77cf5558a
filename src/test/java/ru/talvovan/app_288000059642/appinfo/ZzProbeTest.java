package ru.talvovan.app_288000059642.appinfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.talvovan.app_288000059642.network.NetworkCodes;
@RunWith(RobolectricTestRunner.class)
public class ZzProbeTest {
    @Test public void probe() {
        ru.talvovan.app_288000059642.ContactsTestAccess.signedIn();
        System.out.println("PROBE " + MainSubscr.findHandler(NetworkCodes.combine(4, 555)) + " / " + ForumModule.instance);
    }
}
