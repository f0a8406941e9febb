package stubs;

import android.content.Context;

import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.model.network.Authenticate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The content server replacement answers the app's own requests from stubs/data.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentServerTest {

    @BeforeClass
    public static void startServer() {
        ContentServer.ensureStarted();
    }

    @Test
    public void issueListIsNewestFirstAndScrollingPastLoadsOlderIssues() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        assertEquals("[104, 103, 102]", catalogs(Provisional.getProvisionals(context)));
        assertEquals("[101]", catalogs(Provisional.getProvisionals(context, "lanbefen", "2024-02-02", Bias.PAST)));
    }

    @Test
    public void paidIssueIsRefusedAndTheDemoIssueGivenAway() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        AuthenticateParser refused = Authenticate.authenticate(context, "lanbefen", 103, "high");
        assertEquals("No access!", refused.getError());
        assertEquals("March 2024 is for subscribers. Log in with your subscription to read it.", refused.getMessage());

        AuthenticateParser demo = Authenticate.authenticate(context, "lanbefen", 104, "high");
        assertNull(demo.getError());
        assertEquals("http://127.0.0.1:8765/e/lanbefen/104/pages/2.vec", demo.getVectorURL(2));
    }

    private static String catalogs(List<Provisional> provisionals) {
        List<Integer> catalogs = new ArrayList<Integer>();
        for (Provisional provisional : provisionals) {
            catalogs.add(provisional.getCatalog());
        }
        return catalogs.toString();
    }
}
