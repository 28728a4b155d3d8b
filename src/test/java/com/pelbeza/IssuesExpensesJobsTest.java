package com.pelbeza;

import static com.pelbeza.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.activities.issues.IssueViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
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

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    private AppDriver driver;
    private Activity home;
    private String pg;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
        driver.signIn("9876543210", driver.registerOwner("9876543210"));
        driver.addPg("Green Nest");
        pg = "/rest/" + PrefsHelper.getPgId(driver.app);
        home = driver.launch(UserAccountActivity.class, new Intent());
        awaitCalls("GET " + pg + "/pg/landing -> 200", 1);
    }

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void anIssueIsRaisedSearchedAndResolvedWithAComment() throws Exception {
        driver.call("POST", pg + "/issue", "{\"title\":\"Fan not working\",\"type\":\"Electrical\",\"description\":\"Room 4\"}");
        View screen = open(R.id.nav_issues);
        screen.findViewById(R.id.addIssueButton).performClick();
        View popup = latestPopup();
        ((EditText) popup.findViewById(R.id.issueTitleText)).setText("Leaking tap");
        ((EditText) popup.findViewById(R.id.issueTypeText)).setText("Plumbing");
        ((EditText) popup.findViewById(R.id.issueDescriptionText)).setText("Second floor bathroom");
        popup.findViewById(R.id.submitButton).performClick();
        RecyclerView list = screen.findViewById(R.id.issues_recycler_view);
        card(list, "Leaking tap");
        assertTrue(texts(list).contains("Fan not working"));

        ((EditText) screen.findViewById(R.id.searchText)).setText("plumb");
        idle();
        assertFalse(texts(list).contains("Fan not working"));
        card(list, "Leaking tap").performClick();
        Activity issue = driver.next(home);
        assertEquals(IssueViewActivity.class, issue.getClass());
        driver.await(() -> "Leaking tap".equals(((TextView) issue.findViewById(R.id.issue_title)).getText().toString()));
        issue.findViewById(R.id.resolveButton).performClick();   // a comment is needed first
        assertEquals(issue.getString(R.string.issue_comments_missing), ((TextInputLayout) issue.findViewById(R.id.input_issue_comments)).getError());
        ((EditText) issue.findViewById(R.id.issue_comments_text)).setText("Washer replaced");
        issue.findViewById(R.id.resolveButton).performClick();
        awaitButton(R.id.actionButton).performClick();

        home = driver.next(issue);   // back to the issues screen
        screen = home.findViewById(R.id.content_frame);
        awaitCalls("GET " + pg + "/issue/open/list -> 200", 3);
        idle();
        screen.findViewById(R.id.resolvedChip).performClick();
        list = screen.findViewById(R.id.issues_recycler_view);
        card(list, "Leaking tap").performClick();
        Activity closed = driver.next(home);
        driver.await(() -> "Washer replaced".equals(((TextView) closed.findViewById(R.id.issue_comments)).getText().toString()));
        assertEquals("resolved", ((TextView) closed.findViewById(R.id.issue_status)).getText().toString());
        assertEquals(View.GONE, closed.findViewById(R.id.issues_buttons_container).getVisibility());
    }

    @Test
    public void anIssueWithoutATitleIsNotSent() {
        View screen = open(R.id.nav_issues);
        screen.findViewById(R.id.addIssueButton).performClick();
        View popup = latestPopup();
        ((EditText) popup.findViewById(R.id.issueTypeText)).setText("Plumbing");
        ((EditText) popup.findViewById(R.id.issueDescriptionText)).setText("Second floor bathroom");
        popup.findViewById(R.id.submitButton).performClick();
        idle();
        assertEquals(home.getString(R.string.issue_title_missing), ((TextInputLayout) popup.findViewById(R.id.issueTitleInput)).getError());
        assertEquals(0, calls("POST " + pg + "/issue -> 200"));
    }

    @Test
    public void expensesAreAddedEditedListedOverARangeAndDeleted() throws Exception {
        LocalDate today = LocalDate.now(), earlier = today.minusDays(10);
        driver.call("POST", pg + "/expense", "{\"expenseType\":\"Water\",\"amount\":800,\"date\":\"" + earlier.format(DATE) + "\",\"recurrence\":\"Monthly\"}");
        View screen = open(R.id.nav_expenses);
        awaitCalls("GET " + pg + "/expense -> 200", 1);
        screen.findViewById(R.id.add_expense_button).performClick();
        View popup = fillExpense("Electricity", "1200", today.format(DATE), "Monthly");
        ((EditText) popup.findViewById(R.id.commentsText)).setText("Meter 2");
        popup.findViewById(R.id.submitButton).performClick();
        RecyclerView list = screen.findViewById(R.id.expenses_recycler_view);
        card(list, "Meter 2");
        assertFalse(texts(list).contains("Water"));   // dated before today's range

        card(list, "Meter 2").performClick();   // edit
        awaitCalls("GET " + pg + "/expense/typesAndRecurrences -> 200", 2);
        popup = latestPopup();
        ((EditText) popup.findViewById(R.id.amountText)).setText("1500");
        popup.findViewById(R.id.submitButton).performClick();
        awaitCalls("PUT " + pg + "/expense -> 200", 1);
        card(list, "1500.0");

        screen.findViewById(R.id.dateRangeText).performClick();
        pickRange("expenseDateRangePicker", earlier, today);
        card(list, "Water");
        card(list, "Meter 2").findViewById(R.id.expense_card_deleteButton).performClick();
        awaitButton(R.id.positiveButton).performClick();
        awaitButton(R.id.actionButton).performClick();
        awaitCalls("GET " + pg + "/expense -> 200", 5);
        idle();
        assertFalse(texts(list).contains("Meter 2"));
        assertTrue(texts(list).contains("Water"));
    }

    @Test
    public void anExpenseWithoutAnAmountIsNotSent() {
        View screen = open(R.id.nav_expenses);
        screen.findViewById(R.id.add_expense_button).performClick();
        View popup = fillExpense("Electricity", "", LocalDate.now().format(DATE), "Monthly");
        popup.findViewById(R.id.submitButton).performClick();
        idle();
        assertEquals(home.getString(R.string.amount_missing), ((TextInputLayout) popup.findViewById(R.id.amountInput)).getError());
        assertEquals(0, calls("POST " + pg + "/expense -> 200"));
    }

    @Test
    public void aReceiptPhotoFromTheCameraOrGalleryIsCroppedShownAndDeleted() throws Exception {
        driver.call("POST", pg + "/expense", "{\"expenseType\":\"Groceries\",\"amount\":450,\"date\":\"" + LocalDate.now().format(DATE) + "\",\"recurrence\":\"Weekly\"}");
        RecyclerView list = open(R.id.nav_expenses).findViewById(R.id.expenses_recycler_view);
        card(list, "Groceries").findViewById(R.id.expense_type).performClick();
        awaitButton(R.id.cameraOption).performClick();
        answer(MediaStore.ACTION_IMAGE_CAPTURE, null);
        answer("com.android.camera.action.CROP", null);
        awaitReceipt(list, View.VISIBLE);

        card(list, "Groceries").findViewById(R.id.receiptImageView).performClick();
        PopupWindow fullScreen = shadowOf(driver.app).getLatestPopupWindow();
        assertNotNull(((ImageView) fullScreen.getContentView().findViewById(R.id.image_preview)).getDrawable());
        fullScreen.dismiss();

        card(list, "Groceries").findViewById(R.id.deletePhotoButton).performClick();
        awaitButton(R.id.positiveButton).performClick();
        awaitReceipt(list, View.GONE);

        card(list, "Groceries").findViewById(R.id.expense_type).performClick();
        awaitButton(R.id.galleryOption).performClick();
        File picked = writeJpeg(new File(driver.app.getCacheDir(), "picked.jpg"));
        answer(Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(picked)));
        answer("com.android.camera.action.CROP", null);
        awaitReceipt(list, View.VISIBLE);
    }

    @Test
    public void theExpenseReportDownloadsAsACsvForTheRangePicked() throws Exception {
        LocalDate today = LocalDate.now();
        driver.call("POST", pg + "/expense", "{\"expenseType\":\"Water\",\"amount\":800,\"date\":\"" + today.format(DATE) + "\",\"recurrence\":\"Monthly\",\"comments\":\"Tank, refill\"}");
        open(R.id.nav_reports).findViewById(R.id.expense_report_card).performClick();
        View popup = latestPopup();
        popup.findViewById(R.id.dateRangeText).performClick();
        pickRange("dateRangePicker", today.minusDays(1), today);
        popup.findViewById(R.id.submitButton).performClick();

        DownloadManager downloads = (DownloadManager) driver.app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(shadowOf(downloads).getRequestCount() - 1);
        String from = today.minusDays(1).format(DATE), to = today.format(DATE);
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/expense_" + from + "_" + to + ".csv"));
        HttpURLConnection file = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
        shadowOf(request).getRequestHeaders().forEach(header -> file.setRequestProperty(header.first, header.second));
        assertEquals(pg + "/reports/expense", file.getURL().getPath());
        assertEquals("Date,Expense type,Recurrence,Amount,Comments,Created by\r\n" + to + ",Water,Monthly,800.0,\"Tank, refill\",Asha Rao\r\n",
                new String(file.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------------------------------------

    /** Taps a drawer item of home; gives the screen it shows. */
    private View open(int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
        return home.findViewById(R.id.content_frame);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private int calls(String line) {
        return (int) driver.backend.log().stream().filter(line::equals).count();
    }

    private void awaitCalls(String line, int count) {
        driver.await(() -> calls(line) >= count);
    }

    /** A button of the dialog on show, once one with it shows. */
    private View awaitButton(int id) {
        driver.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private View latestPopup() {
        driver.await(() -> shadowOf(driver.app).getLatestPopupWindow() != null && shadowOf(driver.app).getLatestPopupWindow().isShowing());
        return shadowOf(driver.app).getLatestPopupWindow().getContentView();
    }

    /** The card of a list that shows the text, once it does. */
    private View card(RecyclerView list, String text) {
        View[] found = new View[1];
        driver.await(() -> {
            idle();
            for (int i = 0; i < list.getChildCount(); i++)
                if (texts(list.getChildAt(i)).contains(text)) found[0] = list.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }

    private View fillExpense(String type, String amount, String date, String recurrence) {
        awaitCalls("GET " + pg + "/expense/typesAndRecurrences -> 200", 1);
        View popup = latestPopup();
        ((EditText) popup.findViewById(R.id.expenseTypeText)).setText(type);
        ((EditText) popup.findViewById(R.id.amountText)).setText(amount);
        ((EditText) popup.findViewById(R.id.dateText)).setText(date);
        ((EditText) popup.findViewById(R.id.recurrenceText)).setText(recurrence);
        return popup;
    }

    /** Picks a range in the open range picker, typed into its text input mode, and confirms. */
    private void pickRange(String tag, LocalDate from, LocalDate to) {
        idle();
        Dialog picker = ((MaterialDatePicker<?>) ((FragmentActivity) home).getSupportFragmentManager()
                .findFragmentByTag(tag)).requireDialog();
        picker.findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle).performClick();
        DateTimeFormatter format = DateTimeFormatter.ofPattern(((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT)).toPattern().replaceAll("\\s+", ""));
        ((TextInputLayout) picker.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_start)).getEditText().setText(from.format(format));
        ((TextInputLayout) picker.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_end)).getEditText().setText(to.format(format));
        picker.findViewById(com.google.android.material.R.id.confirm_button).performClick();
    }

    /**
     * Answers the camera, gallery or crop request that home started, as that app would: the camera
     * and crop write a JPEG to the request's output uri; the gallery hands back the picked file.
     */
    private void answer(String action, Intent data) throws Exception {
        idle();
        IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null)   // the provider's "pictures" path (its stream can't close on this JVM)
            writeJpeg(new File(driver.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()));
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle();
    }

    private static File writeJpeg(File file) throws Exception {
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private void awaitReceipt(RecyclerView list, int visibility) {
        driver.await(() -> card(list, "Groceries").findViewById(R.id.receiptContainer).getVisibility() == visibility);
    }
}
