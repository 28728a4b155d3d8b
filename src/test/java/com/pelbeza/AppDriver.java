package com.pelbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.provider.FirebaseInitProvider;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.activities.checkin.BedSelectionActivity;
import com.pelbeza.model.BedListModel;
import com.pelbeza.model.dto.CheckInDetailsDto;
import com.pelbeza.model.dto.InmateDetailsDto;
import com.pelbeza.model.dto.InmateDto;
import com.pelbeza.model.dto.PGDto;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import app.support.JsonUtils;
import app.support.PrefsHelper;
import backend.BackendServer;
import constants.PushKeys;

/**
 * Runs the app's screens the way the program joins them, against the backend stand-in started
 * in-process: starts an activity, follows the activity it starts next, and idles the main looper
 * until an HTTP answer has arrived.
 */
public class AppDriver {

    public final BackendServer backend;
    public final Application app = RuntimeEnvironment.getApplication();

    public AppDriver() throws Exception {
        this(0);
    }

    /** Starts the stand-in on a port (0 for a free one) and points the app's URL setting at it. */
    public AppDriver(int port) throws Exception {
        backend = BackendServer.start(port);
        // The platform starts the providers that the manifest declares; Robolectric leaves it here.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.pelbeza.firebaseinitprovider");
        // The permissions the screens ask for, as granted by the user.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
        PrefsHelper.setConfig(app, PushKeys.BASE_URL.get(), "http://127.0.0.1:" + backend.port());
        // FileProvider keeps its roots in a static cache, which would hold an earlier test's files directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        PrintJobs.printed.clear();
    }

    public void stop() {
        backend.stop();
    }

    public <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The activity that `from` started last, created and resumed with the intent it was given. */
    @SuppressWarnings("unchecked")
    public Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        try {
            return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper, letting background HTTP calls answer, until the condition holds. */
    public void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting; backend log: " + backend.log());
            settle(10);
        }
        settle(20);   // an answer that the stand-in has just logged reaches the main looper
    }

    private static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until `from` starts another activity, then returns that one. */
    public Activity awaitNext(Activity from) {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    /** The last code the stand-in sent to a mobile by SMS (its log stands in for the SMS). */
    public String lastSms(String mobile, String regex) {
        Pattern pattern = Pattern.compile("SMS to " + mobile + ": .*?" + regex);
        String found = null;
        for (String line : backend.log()) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find())
                found = matcher.group(1);
        }
        assertNotNull("no SMS to " + mobile, found);
        return found;
    }

    /** Registers an owner straight through the stand-in's HTTP API; gives the password it sent. */
    public String registerOwner(String mobile) throws IOException {
        String user = "{\"mobile\":\"" + mobile + "\",\"userDetails\":{\"firstName\":\"Asha\",\"lastName\":\"Rao\",\"email\":\"asha@example.com\"}}";
        call("POST", "/rest/user/validate", user);
        call("GET", "/rest/user/" + mobile + "/sendOtp", null);
        call("POST", "/rest/user/register/" + lastSms(mobile, "(\\d{6}) is your OTP to register"), user);
        return lastSms(mobile, "Your password is (\\S+)");
    }

    /** Signs the owner in straight through the stand-in and stores the session as LoginActivity does. */
    public void signIn(String mobile, String password) throws IOException {
        HttpURLConnection answer = call("POST", "/rest/authenticate", "{\"mobile\":\"" + mobile + "\",\"password\":\"" + password + "\"}");
        PrefsHelper.setLoggedIn(app, true);
        PrefsHelper.setAuthorization(app, answer.getHeaderField("Authorization"));
        PrefsHelper.setRefreshToken(app, answer.getHeaderField("refreshToken"));
    }

    /** Adds a PG straight through the stand-in and selects it, as PgSelectionActivity does. */
    public void addPg(String name) throws IOException {
        addPg(name, "pg");
    }

    /** Adds a PG of a type ("pg" or "apartment") straight through the stand-in and selects it. */
    public void addPg(String name, String pgType) throws IOException {
        HttpURLConnection answer = call("POST", "/rest/ep/pg", "{\"name\":\"" + name + "\",\"pgType\":\"" + pgType + "\",\"pgDetails\":{\"type\":\"Male\",\"address\":\"12 MG Road\",\"city\":\"Bengaluru\",\"state\":\"Karnataka\",\"country\":\"India\",\"pin\":\"560001\"}}");
        PGDto pg = JsonUtils.fromJson(new String(answer.getInputStream().readAllBytes(), StandardCharsets.UTF_8), PGDto.class);
        PrefsHelper.setPgId(app, pg.getUuid());
    }

    /**
     * Lays out the selected PG straight through the stand-in, as the layout wizard does: blocks
     * A, B, ... with floors 1, 2, ..., on each floor `flats` flats (apartment PGs only) and in each
     * floor or flat `rooms` rooms (A101, A102, ...; A101-1, ... in a flat) of `beds` beds.
     */
    public void layOut(int blocks, int floors, int flats, int rooms, int beds) throws IOException {
        call("GET", "/rest/" + PrefsHelper.getPgId(app) + "/pg/configure?blocks=" + blocks + "&floors=" + floors
                + "&flats=" + flats + "&rooms=" + rooms + "&beds=" + beds, null);
    }

    /**
     * Registers a tenant and checks them in straight through the stand-in, as the check-in screens
     * do: on the first available bed of a sharing type, today, rent collected monthly, an advance of
     * one month's rent and nothing paid yet. Gives the tenant's uuid.
     */
    public String checkIn(String name, String mobile, int sharing, double rent) throws IOException {
        String pg = "/rest/" + PrefsHelper.getPgId(app);
        InmateDto inmate = new InmateDto();
        inmate.setMobile(mobile);
        inmate.setInmateDetails(new InmateDetailsDto());
        inmate.getInmateDetails().setName(name);
        inmate = JsonUtils.fromJson(call("POST", pg + "/inmate", JsonUtils.toJson(inmate)).getInputStream().readAllBytes(), InmateDto.class);
        CheckInDetailsDto checkIn = new CheckInDetailsDto();
        checkIn.setInmateUuid(inmate.getUuid());
        checkIn.setCheckInDate(LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
        checkIn.setBedId(JsonUtils.fromJson(get(pg + "/availability/" + sharing + "/AVAILABLE"), BedListModel[].class)[0].getBedId());
        checkIn.setSharingType(sharing);
        checkIn.setRent(rent);
        checkIn.setAdvance(rent);
        checkIn.setRentCollectionFrequency("Monthly");
        call("POST", pg + "/inmate/checkIn", JsonUtils.toJson(checkIn));
        return inmate.getUuid();
    }

    /** Uploads a small JPEG as a tenant's document (PHOTO, ID_PROOF, ADDRESS_PROOF), as UploadActivity does. */
    public void uploadDocument(String uuid, String type) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] field : new String[][] {{"uuid", uuid}, {"documentType", type}})
            body.write(("--part\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write("--part\r\nContent-Disposition: form-data; name=\"file\"; filename=\"image.jpg\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", body);
        body.write("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + "/rest/" + PrefsHelper.getPgId(app) + "/inmate/document").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", PrefsHelper.getAuthorization(app));
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toByteArray());
        if (connection.getResponseCode() >= 300)
            throw new IOException("the upload answered " + connection.getResponseCode());
    }

    /** The answer of a GET to the stand-in, as text. */
    public String get(String path) throws IOException {
        return new String(call("GET", path, null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** One JSON call to the stand-in with the stored token; the answer must be a success. */
    public HttpURLConnection call(String method, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", PrefsHelper.getAuthorization(app));
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() >= 300)
            throw new IOException(method + " " + path + " answered " + connection.getResponseCode());
        return connection;
    }

    /** Picks an item of a dropdown as a tap on it does; the dropdown must offer it. */
    public static void choose(AutoCompleteTextView field, String item) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < field.getAdapter().getCount(); i++)
            items.add(String.valueOf(field.getAdapter().getItem(i)));
        assertTrue(item + " is not among " + items, items.contains(item));
        field.setText(item, false);
        if (field.getOnItemClickListener() != null)
            field.getOnItemClickListener().onItemClick(null, field, items.indexOf(item), items.indexOf(item));
    }

    /** Waits for a window (a popup or dialog over the screen) that shows the view; gives the top-most one. */
    @SuppressWarnings("unchecked")
    public <T extends View> T onTop(int id) {
        await(() -> top(id) != null);
        return (T) top(id);
    }

    private static View top(int id) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null && windows.get(i).isShown())
                return view;
        }
        return null;
    }

    /** Waits until the screen (its snackbars too) shows the text. */
    public void awaitText(Activity screen, String text) {
        await(() -> texts(screen.getWindow().getDecorView()).contains(text));
    }

    /** Waits for a dialog that shows the text; gives the dialog's root view. */
    public View awaitDialog(String text) {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Registers the owner 9876543210 straight through the stand-in and signs them in; gives the password. */
    public String signInOwner() throws IOException {
        String password = registerOwner("9876543210");
        signIn("9876543210", password);
        return password;
    }

    /** Registers and signs in the owner 9876543210, then adds a PG of that name and selects it; gives the password. */
    public String signInOwnerWithPg(String name) throws IOException {
        String password = signInOwner();
        addPg(name);
        return password;
    }

    /** Adds a user of a role (Manager, Partner) to the selected PG straight through the stand-in; gives the password sent to them. */
    public String addUser(String role, String mobile, String firstName, String lastName) throws IOException {
        call("POST", "/rest/" + PrefsHelper.getPgId(app) + "/staff/user/" + role, "{\"mobile\":\"" + mobile + "\",\"userDetails\":{\"firstName\":\""
                + firstName + "\",\"lastName\":\"" + lastName + "\",\"email\":\"" + firstName.toLowerCase(Locale.ROOT) + "@example.com\"}}");
        return lastSms(mobile, "Your password is (\\S+)");
    }

    /** Launches home as the app does and waits until the stand-in has answered its landing. */
    public Activity launchHome() {
        Activity home = launch(UserAccountActivity.class, new Intent());
        await(() -> backend.log().contains("GET /rest/" + PrefsHelper.getPgId(app) + "/pg/landing -> 200"));
        return home;
    }

    /** Waits, as time passes, until home's drawer header shows the role that the landing gives; gives the drawer. */
    public NavigationView awaitLanding(Activity home) {
        TextView role = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.role);
        awaitAsTimePasses(() -> role.getText().length() > 0);
        return home.findViewById(R.id.nav_view);
    }

    /** Taps an item of home's drawer and lets 100 ms pass; gives the screen that home shows. */
    public static View openDrawerItem(Activity home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
        return home.findViewById(R.id.content_frame);
    }

    /** How many times the stand-in's log holds the line. */
    public int calls(String line) {
        return (int) backend.log().stream().filter(line::equals).count();
    }

    /** Waits until the stand-in's log holds the line at least `count` times. */
    public void awaitCalls(String line, int count) {
        await(() -> calls(line) >= count);
    }

    /** Moves the main looper's clock on by 100 ms, running what falls due (layouts, frames, posted work). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** As await, moving the main looper's clock on by 20 ms each turn, so that layouts, frames and timed work run. */
    public void awaitAsTimePasses(BooleanSupplier condition) {
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Waits, moving the clock on by 100 ms each turn, for a card of the list that shows the text; gives the last such card. */
    public View card(RecyclerView list, String text) {
        View[] found = new View[1];
        await(() -> {
            idle();
            for (int i = 0; i < list.getChildCount(); i++)
                if (texts(list.getChildAt(i)).contains(text)) found[0] = list.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for the latest popup window to show; gives its content view. */
    public View latestPopup() {
        await(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /** Waits for the latest dialog to show with the view; gives the view (a button, say). */
    public View awaitDialogView(int id) {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Waits, as time passes, for the latest dialog to show a text that starts with the given one; gives the dialog. */
    public Dialog awaitDialogStartingWith(String text) {
        awaitAsTimePasses(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith(text)));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Answers the bed screen that the screen started: a sharing type there, then the first bed of
     * one of its two rooms; hands the choice back to the screen.
     */
    public void chooseBed(Activity screen, String sharing, String room) {
        IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        Activity beds = launch(BedSelectionActivity.class, request.intent);
        choose(beds.findViewById(R.id.sharingTypeText), sharing);
        RecyclerView rooms = beds.findViewById(R.id.availability_recycler_view);
        awaitAsTimePasses(() -> rooms.getChildCount() == 2);
        View card = texts(rooms.getChildAt(0)).contains(app.getString(R.string.room_label, room)) ? rooms.getChildAt(0) : rooms.getChildAt(1);
        ((ViewGroup) card.findViewById(R.id.bed_room_beds_container)).getChildAt(0).performClick();
        shadowOf(screen).receiveResult(request.intent, shadowOf(beds).getResultCode(), shadowOf(beds).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bottom sheet's choice, then the camera or gallery and the crop, answered as those apps would. */
    public void answerPicture(Activity screen, int source) throws IOException {
        awaitAsTimePasses(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        if (source == R.id.cameraOption) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
            writePicture(output(screen, request));
            shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent());
        } else {
            assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
            File picked = new File(screen.getCacheDir(), "picked.jpg");
            writePicture(new FileOutputStream(picked));
            shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        writePicture(output(screen, crop));
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    /** The file behind the request's output uri (the app's FileProvider maps it to Pictures/). */
    private static OutputStream output(Activity screen, Intent request) throws IOException {
        Uri uri = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("com.pelbeza.fileprovider", uri.getAuthority());
        return new FileOutputStream(new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment()));
    }

    /** Writes a small JPEG picture to the stream and closes it. */
    public static void writePicture(OutputStream out) throws IOException {
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** Picks a range in the screen's open range picker of that tag, typed into its text input mode, and confirms. */
    public static void pickRange(Activity screen, String tag, LocalDate from, LocalDate to) {
        idle();
        Dialog picker = ((MaterialDatePicker<?>) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentByTag(tag)).requireDialog();
        picker.findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle).performClick();
        ((TextInputLayout) picker.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_start)).getEditText().setText(from.format(pickerFormat()));
        ((TextInputLayout) picker.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_end)).getEditText().setText(to.format(pickerFormat()));
        picker.findViewById(com.google.android.material.R.id.confirm_button).performClick();
    }

    /**
     * Types the date into the screen's date picker of that tag, once it is open, in its text input
     * mode, and confirms it; false, with the picker left open, where the picker refuses the date.
     */
    public boolean pickDate(Activity screen, String tag, LocalDate date) {
        FragmentManager fragments = ((FragmentActivity) screen).getSupportFragmentManager();
        awaitAsTimePasses(() -> fragments.findFragmentByTag(tag) != null);
        Dialog picker = ((MaterialDatePicker<?>) fragments.findFragmentByTag(tag)).requireDialog();
        if (picker.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_date) == null)
            picker.findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle).performClick();
        ((TextInputLayout) picker.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_date)).getEditText().setText(date.format(pickerFormat()));
        View confirm = picker.findViewById(com.google.android.material.R.id.confirm_button);
        boolean taken = confirm.isEnabled();
        if (taken)
            confirm.performClick();
        idle();
        return taken;
    }

    /** The date format of the pickers' text input mode (the locale's short date, as Material writes it). */
    private static DateTimeFormatter pickerFormat() {
        return DateTimeFormatter.ofPattern(((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT)).toPattern().replaceAll("\\s+", ""));
    }

    /** The download that the app asked for last, which must save to the file name, opened on its URL with its headers. */
    public HttpURLConnection openLastDownload(String fileName) throws IOException {
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(shadowOf(downloads).getRequestCount() - 1);
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/" + fileName));
        HttpURLConnection file = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
        shadowOf(request).getRequestHeaders().forEach(header -> file.setRequestProperty(header.first, header.second));
        return file;
    }

    /** Fills the PG details form with the name and the address of the sample PG. */
    public static void fillPgForm(Activity form, String name) {
        type(form, R.id.pg_nameText, name);
        type(form, R.id.pg_addressText, "12 MG Road");
        type(form, R.id.pg_cityText, "Bengaluru");
        type(form, R.id.pg_stateText, "Karnataka");
        type(form, R.id.pg_countryText, "India");
        type(form, R.id.pg_pinText, "560001");
    }

    /** Types the text into the EditText of that id under the view. */
    public static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    /** Types the text into the screen's EditText of that id. */
    public static void type(Activity screen, int id, String text) {
        type(screen.getWindow().getDecorView(), id, text);
    }

    /** The text of the TextView of that id under the view. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the screen's TextView of that id. */
    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }
}
