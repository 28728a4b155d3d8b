/*
 * Drives the issue, expense and expense-report screens from the home screen and checks what they
 * show and what the driver's backend stores. No tenant is needed, so setup only signs in and
 * launches home. Seed data is posted straight to the backend; the UI then adds, edits, filters,
 * resolves or deletes, and the test waits on counts of logged calls or on cards before asserting.
 * Camera, gallery and crop requests are answered by hand through Robolectric's record of started
 * activities.
 */
package com.pelbeza;

import static com.pelbeza.AppDriver.idle;
import static com.pelbeza.AppDriver.openDrawerItem;
import static com.pelbeza.AppDriver.pickRange;
import static com.pelbeza.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.activities.issues.IssueViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

import app.support.PrefsHelper;

/**
 * Issues (drawer #8) and expenses (drawer #11), from home through the real screens against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IssuesExpensesJobsTest {

    /**
     * The dd-MM-yyyy form is used both in the posted JSON and in the date text typed into popups.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    private AppDriver driver;
    private Activity home;
    private String pg;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
        driver.signInOwnerWithPg("Green Nest");
        // Every backend path and every awaited call-log entry starts with this prefix.
        pg = "/rest/" + PrefsHelper.getPgId(driver.app);
        home = driver.launchHome();
    }

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void anIssueIsRaisedSearchedAndResolvedWithAComment() throws Exception {
        // A seeded issue of another type lets the search show that it filters.
        driver.call("POST", pg + "/issue", "{\"title\":\"Fan not working\",\"type\":\"Electrical\",\"description\":\"Room 4\"}");
        View screen = openDrawerItem(home, R.id.nav_issues);
        screen.findViewById(R.id.addIssueButton).performClick();
        View popup = driver.latestPopup();
        ((EditText) popup.findViewById(R.id.issueTitleText)).setText("Leaking tap");
        ((EditText) popup.findViewById(R.id.issueTypeText)).setText("Plumbing");
        ((EditText) popup.findViewById(R.id.issueDescriptionText)).setText("Second floor bathroom");
        popup.findViewById(R.id.submitButton).performClick();
        RecyclerView list = screen.findViewById(R.id.issues_recycler_view);
        // Finding the new card waits until the list has reloaded after the submit.
        driver.card(list, "Leaking tap");
        assertTrue(texts(list).contains("Fan not working"));

        ((EditText) screen.findViewById(R.id.searchText)).setText("plumb");
        idle();
        // "plumb" matches the new issue's type, not its title, so the search reaches the type
        // field and leaves out the Electrical issue.
        assertFalse(texts(list).contains("Fan not working"));
        driver.card(list, "Leaking tap").performClick();
        Activity issue = driver.next(home);
        assertEquals(IssueViewActivity.class, issue.getClass());
        // The issue screen loads its content asynchronously, so the title is awaited before
        // anything is tapped.
        driver.await(() -> "Leaking tap".equals(((TextView) issue.findViewById(R.id.issue_title)).getText().toString()));
        issue.findViewById(R.id.resolveButton).performClick();   // a comment is needed first
        // Resolving without a comment sets an error on the comments layout and does nothing else.
        assertEquals(issue.getString(R.string.issue_comments_missing), ((TextInputLayout) issue.findViewById(R.id.input_issue_comments)).getError());
        ((EditText) issue.findViewById(R.id.issue_comments_text)).setText("Washer replaced");
        issue.findViewById(R.id.resolveButton).performClick();
        driver.awaitDialogView(R.id.actionButton).performClick();

        // The dialog's action button returns to home, which shows the issues screen in its content
        // frame.
        home = driver.next(issue);   // back to the issues screen
        screen = home.findViewById(R.id.content_frame);
        // Waits for the third fetch of open issues, so the list is settled before switching to
        // resolved ones.
        driver.awaitCalls("GET " + pg + "/issue/open/list -> 200", 3);
        idle();
        screen.findViewById(R.id.resolvedChip).performClick();
        list = screen.findViewById(R.id.issues_recycler_view);
        driver.card(list, "Leaking tap").performClick();
        Activity closed = driver.next(home);
        driver.await(() -> "Washer replaced".equals(((TextView) closed.findViewById(R.id.issue_comments)).getText().toString()));
        assertEquals("resolved", ((TextView) closed.findViewById(R.id.issue_status)).getText().toString());
        // A resolved issue shows its comment and status, and the resolve buttons are hidden.
        assertEquals(View.GONE, closed.findViewById(R.id.issues_buttons_container).getVisibility());
    }

    @Test
    public void anIssueWithoutATitleIsNotSent() {
        View screen = openDrawerItem(home, R.id.nav_issues);
        screen.findViewById(R.id.addIssueButton).performClick();
        View popup = driver.latestPopup();
        ((EditText) popup.findViewById(R.id.issueTypeText)).setText("Plumbing");
        ((EditText) popup.findViewById(R.id.issueDescriptionText)).setText("Second floor bathroom");
        popup.findViewById(R.id.submitButton).performClick();
        idle();
        assertEquals(home.getString(R.string.issue_title_missing), ((TextInputLayout) popup.findViewById(R.id.issueTitleInput)).getError());
        // No successful POST means the empty title stopped the request.
        assertEquals(0, driver.calls("POST " + pg + "/issue -> 200"));
    }

    @Test
    public void expensesAreAddedEditedListedOverARangeAndDeleted() throws Exception {
        LocalDate today = LocalDate.now(), earlier = today.minusDays(10);
        // Dated ten days back, this expense falls outside the list's starting range until a wider
        // range is picked.
        driver.call("POST", pg + "/expense", "{\"expenseType\":\"Water\",\"amount\":800,\"date\":\"" + earlier.format(DATE) + "\",\"recurrence\":\"Monthly\"}");
        View screen = openDrawerItem(home, R.id.nav_expenses);
        // The first list fetch must finish before the add popup opens.
        driver.awaitCalls("GET " + pg + "/expense -> 200", 1);
        screen.findViewById(R.id.add_expense_button).performClick();
        View popup = fillExpense("Electricity", "1200", today.format(DATE), "Monthly");
        ((EditText) popup.findViewById(R.id.commentsText)).setText("Meter 2");
        popup.findViewById(R.id.submitButton).performClick();
        RecyclerView list = screen.findViewById(R.id.expenses_recycler_view);
        driver.card(list, "Meter 2");
        assertFalse(texts(list).contains("Water"));   // dated before today's range

        // Tapping the card opens it for editing, which fetches types and recurrences a second
        // time.
        driver.card(list, "Meter 2").performClick();   // edit
        driver.awaitCalls("GET " + pg + "/expense/typesAndRecurrences -> 200", 2);
        popup = driver.latestPopup();
        ((EditText) popup.findViewById(R.id.amountText)).setText("1500");
        popup.findViewById(R.id.submitButton).performClick();
        driver.awaitCalls("PUT " + pg + "/expense -> 200", 1);
        // The edited amount is shown as a double, 1500.0.
        driver.card(list, "1500.0");

        screen.findViewById(R.id.dateRangeText).performClick();
        // A range from ten days ago to today brings the earlier expense into the list.
        pickRange(home, "expenseDateRangePicker", earlier, today);
        driver.card(list, "Water");
        driver.card(list, "Meter 2").findViewById(R.id.expense_card_deleteButton).performClick();
        driver.awaitDialogView(R.id.positiveButton).performClick();
        driver.awaitDialogView(R.id.actionButton).performClick();
        // Waits for the fifth list fetch, the reload after the delete, before checking what
        // remains.
        driver.awaitCalls("GET " + pg + "/expense -> 200", 5);
        idle();
        assertFalse(texts(list).contains("Meter 2"));
        assertTrue(texts(list).contains("Water"));
    }

    @Test
    public void anExpenseWithoutAnAmountIsNotSent() {
        View screen = openDrawerItem(home, R.id.nav_expenses);
        screen.findViewById(R.id.add_expense_button).performClick();
        View popup = fillExpense("Electricity", "", LocalDate.now().format(DATE), "Monthly");
        popup.findViewById(R.id.submitButton).performClick();
        idle();
        assertEquals(home.getString(R.string.amount_missing), ((TextInputLayout) popup.findViewById(R.id.amountInput)).getError());
        assertEquals(0, driver.calls("POST " + pg + "/expense -> 200"));
    }

    @Test
    public void aReceiptPhotoFromTheCameraOrGalleryIsCroppedShownAndDeleted() throws Exception {
        driver.call("POST", pg + "/expense", "{\"expenseType\":\"Groceries\",\"amount\":450,\"date\":\"" + LocalDate.now().format(DATE) + "\",\"recurrence\":\"Weekly\"}");
        RecyclerView list = openDrawerItem(home, R.id.nav_expenses).findViewById(R.id.expenses_recycler_view);
        // Tapping the expense type offers camera or gallery for a receipt photo.
        driver.card(list, "Groceries").findViewById(R.id.expense_type).performClick();
        driver.awaitDialogView(R.id.cameraOption).performClick();
        // The camera request gets no result data; the picture goes to the request's output uri,
        // then a crop request follows.
        answer(MediaStore.ACTION_IMAGE_CAPTURE, null);
        answer("com.android.camera.action.CROP", null);
        awaitReceipt(list, View.VISIBLE);

        driver.card(list, "Groceries").findViewById(R.id.receiptImageView).performClick();
        PopupWindow fullScreen = shadowOf(driver.app).getLatestPopupWindow();
        assertNotNull(((ImageView) fullScreen.getContentView().findViewById(R.id.image_preview)).getDrawable());
        fullScreen.dismiss();

        driver.card(list, "Groceries").findViewById(R.id.deletePhotoButton).performClick();
        driver.awaitDialogView(R.id.positiveButton).performClick();
        // Deleting the photo hides the receipt container again.
        awaitReceipt(list, View.GONE);

        driver.card(list, "Groceries").findViewById(R.id.expense_type).performClick();
        driver.awaitDialogView(R.id.galleryOption).performClick();
        // The gallery path starts from a file in the cache directory, handed back as the picked
        // uri.
        File picked = writeJpeg(new File(driver.app.getCacheDir(), "picked.jpg"));
        answer(Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(picked)));
        answer("com.android.camera.action.CROP", null);
        awaitReceipt(list, View.VISIBLE);
    }

    @Test
    public void theExpenseReportDownloadsAsACsvForTheRangePicked() throws Exception {
        LocalDate today = LocalDate.now();
        driver.call("POST", pg + "/expense", "{\"expenseType\":\"Water\",\"amount\":800,\"date\":\"" + today.format(DATE) + "\",\"recurrence\":\"Monthly\",\"comments\":\"Tank, refill\"}");
        // The report card opens a popup whose date range decides both the request and the file
        // name.
        openDrawerItem(home, R.id.nav_reports).findViewById(R.id.expense_report_card).performClick();
        View popup = driver.latestPopup();
        popup.findViewById(R.id.dateRangeText).performClick();
        pickRange(home, "dateRangePicker", today.minusDays(1), today);
        popup.findViewById(R.id.submitButton).performClick();

        String from = today.minusDays(1).format(DATE), to = today.format(DATE);
        // The file name holds the picked range; the download must be found under that exact name.
        HttpURLConnection file = driver.openLastDownload("expense_" + from + "_" + to + ".csv");
        assertEquals(pg + "/reports/expense", file.getURL().getPath());
        // The comment containing a comma is quoted, lines end in CRLF, the amount is written as a
        // double, and the last column holds the signed-in owner's name.
        assertEquals("Date,Expense type,Recurrence,Amount,Comments,Created by\r\n" + to + ",Water,Monthly,800.0,\"Tank, refill\",Asha Rao\r\n",
                new String(file.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------------------------------------

    private View fillExpense(String type, String amount, String date, String recurrence) {
        // Waits for the popup's first fetch of types and recurrences; on the edit flow this count
        // has already been reached.
        driver.awaitCalls("GET " + pg + "/expense/typesAndRecurrences -> 200", 1);
        View popup = driver.latestPopup();
        ((EditText) popup.findViewById(R.id.expenseTypeText)).setText(type);
        ((EditText) popup.findViewById(R.id.amountText)).setText(amount);
        ((EditText) popup.findViewById(R.id.dateText)).setText(date);
        ((EditText) popup.findViewById(R.id.recurrenceText)).setText(recurrence);
        return popup;
    }

    /**
     * Answers the camera, gallery or crop request that home started, as that app would: the camera
     * and crop write a JPEG to the request's output uri; the gallery hands back the picked file.
     */
    private void answer(String action, Intent data) throws Exception {
        // Runs the looper first so the click's startActivityForResult has been recorded.
        idle();
        IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        // Gallery requests carry no output uri; camera and crop requests do, and the app expects a
        // file there.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null)   // the provider's "pictures" path (its stream can't close on this JVM)
            writeJpeg(new File(driver.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()));
        // Returns RESULT_OK with the given data, which is null for camera and crop.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, data);
        // Lets the app handle the result, which may start the next request, such as the crop.
        idle();
    }

    private static File writeJpeg(File file) throws Exception {
        // A 64×48 RGB image with all pixels zero, written as JPEG, is enough for the app to decode
        // and show.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private void awaitReceipt(RecyclerView list, int visibility) {
        // The card is looked up again on each poll, since the list may rebind its views.
        driver.await(() -> driver.card(list, "Groceries").findViewById(R.id.receiptContainer).getVisibility() == visibility);
    }
}
