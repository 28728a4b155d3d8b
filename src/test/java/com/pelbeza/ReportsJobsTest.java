/*
 * Robolectric tests that drive the app from its home screen through the drawer to the reports and
 * tax screens, with driver.backend answering every request. start signs in an owner with one PG,
 * keeps its id and the REST prefix built from it, and lays the PG out before each test. Each test
 * seeds data through the driver or plain HTTP, works the real screens, then checks what they show
 * and the request that the app hands to DownloadManager. download reads that request back from
 * Robolectric's shadow, checks its URL and headers, and fetches the file through
 * driver.openLastDownload; awaitFigures waits on the backend's request log.
 */
package com.pelbeza;

import static com.pelbeza.AppDriver.openDrawerItem;
import static com.pelbeza.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.util.Pair;
import android.view.View;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import app.support.PrefsHelper;
import backend.Dues;
import backend.TestControls;
import constants.Permissions;

/**
 * Reports (drawer #13) and the tax report (drawer #14), from home through the real screens against
 * the backend stand-in; the files are fetched as DownloadManager would fetch them. The dated
 * reports take the path of the expense report (IssuesExpensesJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobsTest {

    /**
     * The pattern shared by the CSV's check-in date, the expense body's date, and the from and to
     * of the invoice URL and file name.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    private AppDriver driver;
    private String pgId;
    private String pg;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
        driver.signInOwnerWithPg("Green Nest");
        pgId = PrefsHelper.getPgId(driver.app);
        // Prefix of every REST path below, so it must come after pgId is read from the preferences
        // that signing in filled.
        pg = "/rest/" + pgId;
        // The assertions below expect the first check-in on this layout to land in Room A101 / bed
        // 1.
        driver.layOut(1, 1, 0, 1, 2);
    }

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void theInmateReportDownloadsAfterAConfirmationAsACsvOfTheTenantsCheckedIn() throws Exception {
        driver.checkIn("Ravi Kumar", "9123456780", 2, 6000);
        Activity home = driver.launchHome();
        openDrawerItem(home, R.id.nav_reports).findViewById(R.id.inmate_report_card).performClick();
        driver.awaitDialog("Download the inmate report?").findViewById(R.id.positiveButton).performClick();
        // The CSV's amount due is compared with the sum of every due's amountDue for the PG; with
        // one tenant that is his own total.
        double due = Dues.of(driver.backend, pgId).stream().mapToDouble(d -> (Double) d.get("amountDue")).sum();
        // Rows end in \r\n, the last one included, and rent and due are Java double strings, so
        // 6000 prints as 6000.0.
        assertEquals("Name,Mobile,Bed,Check-in date,Rent,Amount due\r\nRavi Kumar,9123456780,Room A101 / bed 1,"
                        + LocalDate.now().format(DATE) + ",6000.0," + due + "\r\n",
                download("inmate_report.csv", pg + "/reports/inmate", "application/octet-stream"));
    }

    @Test
    public void theTaxReportTotalsTheCollectedPaymentsOfAPeriodByTypeAndDownloadsTheirInvoices() throws Exception {
        TestControls.registerGst(driver.backend, pgId, 12, false);
        driver.checkIn("Ravi Kumar", "9123456780", 2, 6000);
        Map<String, Object> rent = Dues.of(driver.backend, pgId).get(0);
        // Paying amountToBePaid in full makes the rent a paid payment with its tax inside.
        double rentWithTax = (Double) rent.get("amountToBePaid");
        // One call pays the rent in cash and adds an Other Charges payment of 560, paid in full,
        // giving two paid payments.
        driver.call("PUT", pg + "/payment", "{\"payment\":{\"paymentId\":" + rent.get("paymentId") + ",\"amountPaid\":" + rentWithTax
                + ",\"paymentMode\":\"CASH\"},\"additionalAmounts\":[{\"paymentType\":\"OTHER_CHARGES\",\"amountToBePaid\":560,\"amountPaid\":560}]}");
        // A one-time expense of 250 dated today, which the invoice PDF reports as Expenses: Rs.
        // 250.00.
        driver.call("POST", pg + "/expense", "{\"expenseType\":\"Water\",\"amount\":250,\"date\":\"" + LocalDate.now().format(DATE) + "\",\"recurrence\":\"One time\"}");
        Activity home = driver.launchHome();
        View screen = openDrawerItem(home, R.id.nav_tax);
        awaitFigures(1);   // paid payments of every type but the advance, over two months to today
        // Count 2 is the rent plus the other charges; gross is their sum cut to an int, since the
        // screen shows whole rupees.
        assertEquals(List.of("2", String.valueOf((int) (rentWithTax + 560))), figures(screen).subList(0, 2));

        AppDriver.choose(screen.findViewById(R.id.paymentTypeText), "Other Charges");
        // Choosing a type sends a second dashboard request; the log already holds the first 200,
        // so the wait needs two.
        awaitFigures(2);
        // With GST at 12 inside the amount, 560 splits into net 500 and tax 60, as 500 x 1.12 =
        // 560.
        assertEquals(List.of("1", "560", "500", "60"), figures(screen));

        screen.findViewById(R.id.downloadInvoicesButton).performClick();
        driver.awaitDialog(home.getString(R.string.confirm_invoice_download)).findViewById(R.id.positiveButton).performClick();
        // The period runs from the first of the month two months before this one to today,
        // matching the dashboard's default span.
        String from = LocalDate.now().withDayOfMonth(1).minusMonths(2).format(DATE), to = LocalDate.now().format(DATE);
        String pdf = download(from + "-" + to + "_invoices.pdf",
                pg + "/tax/invoices?status=paid&from=" + from + "&to=" + to + "&paymentType=Other%20Charges", "*/*");
        assertTrue(pdf.startsWith("%PDF-"));
        // PDF literal strings escape parentheses as \( and \), so the raw file holds a backslash
        // before each one.
        assertTrue(pdf, pdf.contains(": Ravi Kumar \\(Room A101 / bed 1\\), Other charges for ") && pdf.contains(", paid Rs. 560.00, GST Rs. 60.00)"));
        assertTrue(pdf, pdf.contains("(Net collected: Rs. 500.00)") && pdf.contains("(Tax to be paid: Rs. 60.00)")
                && pdf.contains("(Expenses: Rs. 250.00)"));
    }

    @Test
    public void aPartnerWhoseViewTaxInfoIsWithdrawnIsRefusedTheTaxReport() throws Exception {
        // Kept before signIn replaces the stored authorization, so the permission change can be
        // sent as the owner.
        String owner = PrefsHelper.getAuthorization(driver.app);
        driver.signIn("9000000003", driver.addUser("Partner", "9000000003", "Vikram", "Shah"));
        Activity home = driver.launchHome();   // landed with a partner's permissions, the tax report among them
        // The user id read here is the partner's, as signIn has just stored it; the PATCH replaces
        // the list with View reports alone.
        HttpRequest narrow = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + driver.backend.port() + pg + "/staff/user/"
                        + PrefsHelper.getUserString(driver.app, Permissions.USER_ID.get()) + "/permissions"))
                .header("Authorization", owner).header("Content-Type", "application/json")
                .method("PATCH", HttpRequest.BodyPublishers.ofString("[\"View reports\"]")).build();
        // Only the status matters, so the body is discarded.
        assertEquals(200, HttpClient.newHttpClient().send(narrow, HttpResponse.BodyHandlers.discarding()).statusCode());

        openDrawerItem(home, R.id.nav_tax);
        driver.awaitDialog("You do not have the permission to do this (View Tax Info)");
    }

    // ---------------------------------------------------------------------------------------------

    /** Waits for the tax dashboard's answer, then lets its count animation (3 s, posted after 10 ms) run out. */
    private void awaitFigures(int answers) {
        // Counts log lines equal to the whole string, so answers is a running total since the test
        // began, not the number of new answers.
        driver.await(() -> driver.backend.log().stream().filter(("GET " + pg + "/tax/dashboard -> 200")::equals).count() >= answers);
        // 3100 ms covers the 10 ms delay plus the 3 s animation with room to spare; read sooner,
        // the figures would be mid-count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }

    /** Payments, gross collected, net collected and tax to be paid, as the tax screen shows them. */
    private static List<String> figures(View screen) {
        // The order fixes the figure order the tests compare: count, gross, net, tax.
        return List.of(R.id.paymentCount, R.id.grossCollection, R.id.netCollection, R.id.taxCollected).stream()
                .map(id -> texts(screen.findViewById(id)).get(0)).toList();
    }

    /**
     * The last download request: the file it saves, its URL (the stand-in's, through the URL
     * setting) and headers. Gives the file that the stand-in serves for it.
     */
    private String download(String fileName, String pathAndQuery, String accept) throws IOException {
        DownloadManager downloads = (DownloadManager) driver.app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The click posts the download on its own schedule, so the count is polled until a request
        // exists.
        driver.await(() -> shadowOf(downloads).getRequestCount() > 0);
        ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(shadowOf(downloads).getRequestCount() - 1));
        // The URL must use the backend's port, which shows the app took its base URL from the URL
        // setting.
        assertEquals("http://127.0.0.1:" + driver.backend.port() + pathAndQuery, request.getUri().toString());
        // Headers are compared as an ordered list, so an extra, missing or reordered header fails.
        assertEquals(List.of(Pair.create("Authorization", PrefsHelper.getAuthorization(driver.app)), Pair.create("product", "android"),
                Pair.create("accept", accept)), request.getRequestHeaders());
        HttpURLConnection file = driver.openLastDownload(fileName);
        // Decoded as UTF-8 for both files; in a PDF the binary bytes turn garbled, but its ASCII
        // text stays searchable.
        return new String(file.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
