/*
 * Checks how RestoreTransactionsController combines several restorations. Each added id is
 * awaited, and the listener is called once, on the main looper, after the last id is done, with
 * the first failure as the result.
 */
package com.ralvavan.dp.kioskkit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestoreTransactionsControllerTest {

    @Test
    public void listenerGetsTheFirstFailureWhenTheLastRestorationIsDone() throws Exception {
        ConnectionErrorFactory errors = ConnectionErrorFactory.getInstance(RuntimeEnvironment.getApplication());
        final List<ConnectionError> results = new ArrayList<ConnectionError>();
        RestoreTransactionsController restore = RestoreTransactionsController.getInstance();
        // The listener appends each result it receives.
        restore.setListener(results::add);
        restore.addRestorationProcess("a");
        restore.addRestorationProcess("b");

        restore.restorationProcessIsDone("a", errors.getError(ConnectionErrorType.TimeOutError));
        restore.restorationProcessIsDone("b", errors.getError(ConnectionErrorType.NoError));
        // Nothing has arrived yet because the result is posted to the main looper, which runs only
        // when idled.
        assertEquals(0, results.size());
        shadowOf(getMainLooper()).idle();
        assertEquals(1, results.size());
        // The TimeOutError from a wins over b's NoError, even though b finished last.
        assertEquals(ConnectionErrorType.TimeOutError, results.get(0).getType());
    }
}
