/*
 * Exercises KioskKitController's local store of titles, issues and products, and the price
 * formatting of KioskKitProductController, on a Robolectric application. Titles and issues are
 * built from JSON into TitleInfo and IssueInfo, then either saved directly or fed to the
 * controller's server callbacks. Those callbacks apply their results asynchronously, so the sync
 * test polls with KioskTestSupport.waitFor until the expected state appears.
 */
package com.ralvavan.dp.kioskkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.template.kiosk.KioskTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KioskKitControllerTest {

    private Context _context;
    private KioskKitController _kkc;
    private Title _title;

    @Before
    public void setUp() throws Exception {
        // The controller is a process-wide singleton: each test starts it on its own application.
        ReflectionHelpers.setStaticField(KioskKitController.class, "sInstance", null);
        _context = RuntimeEnvironment.getApplication();
        // Because sInstance was cleared, getInstance builds a fresh controller on this test's
        // application.
        _kkc = KioskKitController.getInstance(_context);
        _title = Title.getTitleFromTitleInfo(title("t1"));
    }

    private static TitleInfo title(String id) throws Exception {
        // One priced product per title, with id p- followed by the title id, so a test can later
        // check whether the product is still stored.
        return new TitleInfo(new JSONObject("{id:'" + id + "', products:[{id:'p-" + id + "', sku:'sku', price:'2.99 EUR'}]}"));
    }

    /**
     * Only the id, publication date, availability and acquired flag are set.
     */
    private static IssueInfo issue(String id, String date, IssueAvailability availability, boolean acquired) throws Exception {
        return new IssueInfo(new JSONObject().put("id", id).put("publicationDate", date)
                .put("availability", availability.name()).put("acquired", acquired));
    }

    private ConnectionError noError() {
        return ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.NoError);
    }

    /**
     * Ids joined by spaces in list order, so a single assertion checks both content and order.
     */
    private static String ids(List<Issue> issues) {
        StringBuilder ids = new StringBuilder();
        for (Issue issue : issues) {
            ids.append(issue.getId()).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void issueQueriesFilterOrderLimitAndCountAcquired() throws Exception {
        _kkc.saveIssue(Issue.getIssueFromIssueInfo(issue("a", "2020-01-01", IssueAvailability.ReadyForSale, true), _title));
        _kkc.saveIssue(Issue.getIssueFromIssueInfo(issue("b", "2021-01-01", IssueAvailability.ReadyForSale, false), _title));
        _kkc.saveIssue(Issue.getIssueFromIssueInfo(issue("c", "2022-01-01", IssueAvailability.SoldOut, true), _title));

        // ReadyForSale keeps a and b, with the later-dated b first, so the default order is newest
        // first.
        assertEquals("b a", ids(_kkc.getIssues(-1, null, IssueAvailability.ReadyForSale)));
        assertEquals("c", ids(_kkc.getIssues(-1, null, IssueAvailability.SoldOut)));
        // Limit 1, ordered by publicationDate with true, returns the oldest issue of any
        // availability.
        assertEquals("a", ids(_kkc.getIssues(1, null, IssueAvailability.All, "publicationDate", true)));
        // a and c are acquired; availability does not matter for this count.
        assertEquals(2, _kkc.numberOfPurchasedIssues());
    }

    @Test
    public void saveIssueKeepsReadStateAndDropsUnsellableUnacquiredIssues() throws Exception {
        _kkc.saveIssue(Issue.getIssueFromIssueInfo(issue("a", "2020-01-01", IssueAvailability.ReadyForSale, false), _title));
        Issue read = _kkc.getIssue("a");
        // Read state is set on the stored copy and saved back.
        read.setRead(true);
        read.setReadDate(new Date(42));
        _kkc.saveIssue(read);

        // Saving fresh data for a again keeps the read flag and date that were already stored.
        _kkc.saveIssue(Issue.getIssueFromIssueInfo(issue("a", "2020-01-01", IssueAvailability.ReadyForSale, false), _title));
        assertTrue(_kkc.getIssue("a").isRead());
        assertEquals(new Date(42), _kkc.getIssue("a").getReadDate());

        // Issues that are removed from sale or sold out and not acquired are deleted, or never
        // stored.
        _kkc.saveIssue(Issue.getIssueFromIssueInfo(issue("a", "2020-01-01", IssueAvailability.RemoveFromSale, false), _title));
        _kkc.saveIssue(Issue.getIssueFromIssueInfo(issue("b", "2020-01-01", IssueAvailability.SoldOut, false), _title));
        assertNull(_kkc.getIssue("a"));
        assertNull(_kkc.getIssue("b"));
    }

    @Test
    public void titleSyncDeletesTitlesIssuesAndAutoProductsTheServerNoLongerLists() throws Exception {
        // As after login; the server's replies are then fed to the controller's callbacks.
        _kkc.requestAllIssues();
        _kkc.onAllTitlesFinished(Arrays.asList(title("t1"), title("t2")), noError());
        // Titles are saved asynchronously, so the test waits for the second title's product.
        KioskTestSupport.waitFor(5000, () -> _kkc.getProductWithId("p-t2") != null);
        _kkc.onAllIssuesFinished("t1", Arrays.asList(issue("a", "2020-01-01", IssueAvailability.ReadyForSale, false),
                issue("b", "2021-01-01", IssueAvailability.ReadyForSale, false)), noError());
        _kkc.onAllIssuesFinished("t2", Arrays.asList(issue("c", "2020-01-01", IssueAvailability.ReadyForSale, false)), noError());
        KioskTestSupport.waitFor(5000, () -> _kkc.getIssue("b") != null && _kkc.getIssue("c") != null);
        // A product with an auto id belongs to no listed title, and the later title sync removes
        // it.
        Product family = new Product();
        family.setId(Product.getAutoId());
        _kkc.saveProduct(family);

        // A new issue list for t1 without b deletes b.
        _kkc.onAllIssuesFinished("t1", Arrays.asList(issue("a", "2020-01-01", IssueAvailability.ReadyForSale, false)), noError());
        KioskTestSupport.waitFor(5000, () -> _kkc.getIssue("b") == null);
        // Dropping t2 from the title list removes t2, its issue c and its product, together with
        // the auto-id product.
        _kkc.onAllTitlesFinished(Arrays.asList(title("t1")), noError());
        KioskTestSupport.waitFor(5000, () -> _kkc.getTitles().size() == 1 && _kkc.getProductWithId(family.getId()) == null);

        assertEquals("t1", _kkc.getTitles().get(0).getId());
        assertNull(_kkc.getIssue("c"));
        assertNull(_kkc.getProductWithId("p-t2"));
        assertEquals("a", ids(_kkc.getAllIssues()));
    }

    @Test
    public void priceIsFormattedInItsCurrencyAndFreeProductsSayFree() throws Exception {
        Product paid = Product.getProductFromProductInfo(new ProductInfo(new JSONObject("{id:'p1', sku:'s', price:'2.99 EUR'}")), _title);
        Product free = Product.getProductFromProductInfo(new ProductInfo(new JSONObject("{id:'p2', free:true}")), _title);

        // The price text 2.99 EUR is shown as the currency symbol followed by the amount.
        assertEquals("\u20ac2.99", KioskKitProductController.getInstance().getFormatedPriceForProduct(_context, paid));
        // A product marked free shows the app's free string instead of a price.
        assertEquals(_context.getString(com.ralvavan.stats.R.string.free),
                KioskKitProductController.getInstance().getFormatedPriceForProduct(_context, free));
    }
}
