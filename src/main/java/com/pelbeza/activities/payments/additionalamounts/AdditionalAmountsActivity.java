/*
 * Loads payment records and their additional charges from the server for a paid or unpaid status.
 * It lists them in a RecyclerView that can be searched, and per record opens a popup to add, edit
 * or remove additional amounts before posting the changes. The flow runs onCreate, initViews,
 * loadAmounts, showAmounts and then the adapter. A row button goes through onAmountItemClick to
 * showAmountsPopup, which fills addedAmounts via parseAddedAmounts and draws the rows via
 * renderAddedAmounts. addAmount, saveAmountEdit and removeAmount then change addedAmounts and
 * removedAmounts, and Save runs submitAmounts and saveAmounts. On success, a dialog reloads the
 * unpaid list. amountTypes comes from each load and feeds the type menu, and both sets are reset
 * each time a popup opens.
 */
package com.pelbeza.activities.payments.additionalamounts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.PayableItem;
import app.support.PrefsHelper;
import model.AdditionalAmount;
import model.AmountSaveListener;
import com.pelbeza.R;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.helper.PelbeZaViewHelper;
import constants.Permissions;
import pelbeza.net.ApiCallback;
import pelbeza.net.PgApiClient;

import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdditionalAmountsActivity extends AppCompatActivity {

    private PelbeZaViewHelper viewHelper;
    private RelativeLayout rootLayout;
    private LinearLayout filterContainer;
    private EditText searchField;
    /**
     * Full list from the last load; search always filters this list, not the adapter's contents,
     * so clearing the query shows every record again.
     */
    private List amounts;
    /**
     * PayableItem catalog of charge types, rebuilt on every successful load; showTypeMenu turns
     * each entry into a menu item.
     */
    private List amountTypes;
    /**
     * Charges of the record whose popup is open. Because it is a TreeSet, membership, duplicate
     * checks and removal use PayableItem's compareTo rather than object identity.
     */
    private Set addedAmounts;
    /**
     * Items removed in the open popup; showAmountsPopup assigns a fresh set before any row can
     * call removeAmount.
     */
    private Set removedAmounts;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private AdditionalAmountAdapter adapter;
    private RadioGroup statusGroup;
    private RadioButton paidButton;
    private RadioButton unpaidButton;
    private PopupWindow popupWindow;
    private View popupView;
    /**
     * Sorts records by name; a record with a null name compares equal to whatever it is compared
     * with.
     */
    private static final Comparator<AdditionalAmount> nameComparator = new
            Comparator<AdditionalAmount>() {
                @Override
                public int compare(AdditionalAmount o1, AdditionalAmount o2) {
                    if(o1.getName() == null)
                        return 0;
                    return o1.getName().compareTo(o2.getName());
                }
            };

    static {
        // Lets AppCompat load vector drawables referenced inside other drawable resources; in a
        // static block it is set once, before any layout of this class is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private void loadAmounts(String status){
        final String url = "https://api.example/restGetAdditionalAmountDetails" + "&user_id=" + PrefsHelper.getUserString(this, Permissions.USER_ID.get()) + "&pg_id=" + PrefsHelper.getPgId(this) + "&status=" + status;
        // The same dialog is handed to the client, and every callback path below dismisses it.
        final ProgressDialog progressDialog = viewHelper.createProgressDialog(null, "Please wait...", this);
        PgApiClient client = new PgApiClient(this, url, progressDialog);
        try {
            client.requestJson(new ApiCallback() {
                @Override
                public void onSuccess(JSONObject jsonResponse) {
                    progressDialog.dismiss();
                    try {
                        // An error_code of "0" means success; any other code shows the server's
                        // message instead.
                        if (jsonResponse.getString("error_code").equals("0")) {
                            JSONObject data = jsonResponse.getJSONObject("data");
                            // org.json getJSONArray throws when the key is missing or not an
                            // array, so a malformed response ends in the catch below with a toast.
                            JSONArray amounts = data.getJSONArray("addl_amt");
                            JSONArray amountTypes = data.getJSONArray("addl_amt_types");
                            // Types are parsed before the records so the type menu has entries by
                            // the time a popup can be opened.
                            parseAmountTypes(amountTypes);
                            // The filter bar becomes visible only when at least one record
                            // arrives. An empty result still goes through showAmounts so the
                            // previous status's rows are replaced by an empty adapter.
                            if(amounts != null && amounts.length() != 0){
                                filterContainer.setVisibility(View.VISIBLE);
                                showAmounts(amounts);
                            }else {
                                showAmounts(amounts);
                                viewHelper.showErrorDialog2(AdditionalAmountsActivity.this, "No data found!");
                            }
                        } else {
                            String message = jsonResponse.getString("message");
                            viewHelper.showErrorDialog2(AdditionalAmountsActivity.this, message);
                        }
                    } catch (JSONException | NullPointerException e) {
                        Toast.makeText(AdditionalAmountsActivity.this, "Network error, please try again!", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode) {
                    progressDialog.dismiss();
                    viewHelper.showErrorDialog2(AdditionalAmountsActivity.this, "Failed to contact server, please try again!");
                }
            });
        }catch(Exception e){
            progressDialog.dismiss();
            Toast.makeText(AdditionalAmountsActivity.this, "An error occurred, please try again!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every object needs name, mobile, payment_id, payment_month and addl_amt. A missing key stops
     * the loop, shows a toast and returns the records parsed so far; for example, if the third of
     * five records lacks "mobile", two records are returned.
     */
    private List parseAmounts(JSONArray amountsArray){
        List amounts = new ArrayList();
        try {
            for (int i = 0; i < amountsArray.length(); i++) {
                JSONObject object = amountsArray.getJSONObject(i);
                String name = object.getString("name");
                String mobile = object.getString("mobile");
                String id = object.getString("payment_id");
                String paymentMonth = object.getString("payment_month");
                JSONArray additionalAmounts = object.getJSONArray("addl_amt");
                AdditionalAmount amount = new AdditionalAmount();
                amount.setName(name);
                amount.setMobile(mobile);
                amount.setPaymentId(id);
                amount.setPaymentMonth(paymentMonth);
                // The raw addl_amt array is stored unparsed; parseAddedAmounts turns it into
                // PayableItems only when that record's popup opens.
                amount.setAdditionalAmounts(additionalAmounts);
                amounts.add(amount);
            }
        }catch (JSONException | NullPointerException e){
            Toast.makeText(AdditionalAmountsActivity.this, "Unable to fetch data, please try again!", Toast.LENGTH_LONG).show();
        }
        return amounts;
    }

    /**
     * Must run before loadAmounts, since the load callbacks use viewHelper, filterContainer,
     * rootLayout and recyclerView.
     */
    private void initViews(){
        viewHelper = PelbeZaViewHelper.newInstance();
        rootLayout = findViewById(R.id.additional_amounts_layout);
        filterContainer = findViewById(R.id.additional_amounts_filter_container);
        recyclerView = findViewById(R.id.additional_amounts_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        statusGroup = findViewById(R.id.additional_amounts_status_radio);
        unpaidButton = findViewById(R.id.additional_amounts_unpaid);
        paidButton = findViewById(R.id.additional_amounts_paid);
        searchField = findViewById(R.id.additional_amounts_search);
        searchField.addTextChangedListener(new SearchWatcher(searchField));
        // Each status change fetches from the server again; any checked id other than the unpaid
        // button loads "paid".
        statusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.additional_amounts_unpaid)
                    loadAmounts("unpaid");
                else
                    loadAmounts("paid");
            }
        });
    }

    /**
     * A bad entry stops parsing and keeps the types read before it; the previous list is always
     * discarded first.
     */
    private void parseAmountTypes(JSONArray amountTypesArray){
        amountTypes = new ArrayList();
        try {
            for(int i=0;i<amountTypesArray.length();i++){
                JSONObject amountTypeObject = amountTypesArray.getJSONObject(i);
                String id = amountTypeObject.getString("id");
                String name = amountTypeObject.getString("type");
                String amount = amountTypeObject.getString("default_amount");
                PayableItem payableItem = new PayableItem(id, name, amount);
                amountTypes.add(payableItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads "id", "type", "payable" and "paid", and passes paid before payable to the constructor,
     * which is the argument order addAmount uses too. Entries that compare equal are kept once.
     */
    private void parseAddedAmounts(JSONArray addedAmountsArray){
        addedAmounts = new TreeSet();
        try {
            for(int i=0;i<addedAmountsArray.length();i++){
                JSONObject amountTypeObject = addedAmountsArray.getJSONObject(i);
                String id = amountTypeObject.getString("id");
                String name = amountTypeObject.getString("type");
                String amount = amountTypeObject.getString("payable");
                String amountPayable = amountTypeObject.getString("paid");
                PayableItem payableItem = new PayableItem(id, name, amountPayable, amount);
                addedAmounts.add(payableItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a row only for items no row is showing yet. Each existing row's tag is its
     * PayableItem, and those are removed from a copy, so the caller's set is untouched. For
     * example, with rows A and B shown and the set {A, B, C}, only C is inflated.
     */
    private void renderAddedAmounts(LinearLayout container, Set amounts){
        Set addedAmounts = new TreeSet(amounts);
        int containerChildNodes = container.getChildCount();
        if(containerChildNodes > 0){
            for (int i = 0; i < containerChildNodes; i++) {
                View view = container.getChildAt(i);
                PayableItem item = (PayableItem) view.getTag();
                addedAmounts.remove(item);
            }
        }
        Iterator iterator = addedAmounts.iterator();
        while (iterator.hasNext()){
            PayableItem item = (PayableItem) iterator.next();
            String amountPayable = item.getAmountPayable();
            // Display fallback: when the payable value is blank or not above zero, the item's
            // amount is shown as payable; for example, payable "0" with amount "500" shows
            // "Payable amount: 500".
            if(amountPayable == null || amountPayable.isEmpty() || Double.parseDouble(amountPayable) <= 0)
                amountPayable = item.getAmount();

            View additionalAmountDetails = getLayoutInflater().inflate(R.layout.additional_amount_details, null);
            TextView typeHead = additionalAmountDetails.findViewById(R.id.additional_amount_type_label);
            TextView type = additionalAmountDetails.findViewById(R.id.additional_amount_type_label_2);
            TextView amountPayableHead = additionalAmountDetails.findViewById(R.id.additional_amount_payable_label);
            TextView amount = additionalAmountDetails.findViewById(R.id.amount);
            typeHead.setText(item.getName());
            type.setText(item.getName());
            amountPayableHead.setText("Payable amount: " + amountPayable);
            amount.setText("Rs." + item.getAmount());
            RelativeLayout displayFieldsContainer = additionalAmountDetails.findViewById(R.id.display_fields_container);
            RelativeLayout editableFieldsContainer = additionalAmountDetails.findViewById(R.id.editable_fields_container);
            final EditText amountEdit = additionalAmountDetails.findViewById(R.id.additional_amount);
            final EditText amountPaidEdit = additionalAmountDetails.findViewById(R.id.additional_amount_paid);
            ImageView deleteButton = additionalAmountDetails.findViewById(R.id.delete_additional_amount_button);
            final ImageView editButton = additionalAmountDetails.findViewById(R.id.edit_additional_amount_button);
            TextView saveButton = additionalAmountDetails.findViewById(R.id.save_button);
            TextView removeButton = additionalAmountDetails.findViewById(R.id.remove_button);

            // Rows only offer the edit action, and under the paid status even that is hidden, so
            // paid records are read-only.
            deleteButton.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
            editButton.setTag(item);
            // This tag is what later renderAddedAmounts calls use to tell which items already have
            // a row.
            additionalAmountDetails.setTag(item);
            if(paidButton.isChecked())
                editButton.setVisibility(View.GONE);
            editButton.setOnClickListener((View view) -> showEditFields(displayFieldsContainer, editButton, editableFieldsContainer, amountEdit, item, amountPaidEdit, view));
            saveButton.setOnClickListener(new AmountSaveListener(this, amountEdit, amountPaidEdit, item, editableFieldsContainer, editButton, displayFieldsContainer, amountPayableHead, amount));
            // Removing drops the row and records the item so submitAmounts can report it.
            removeButton.setOnClickListener((View view) -> removeAmount(item, container, additionalAmountDetails, view));
            container.addView(additionalAmountDetails);
        }
    }

    /**
     * A fresh adapter is built on every load and is told whether unpaid was checked at that
     * moment; the click listener is attached after the items are added.
     */
    private void showAmounts(JSONArray amounts){
        this.amounts = parseAmounts(amounts);
        adapter = new AdditionalAmountAdapter(this, nameComparator, unpaidButton.isChecked());
        recyclerView.setAdapter(adapter);
        adapter.addItems(this.amounts);
        rootLayout.setVisibility(View.VISIBLE);
        adapter.setItemClickListener((position, view) -> onAmountItemClick(position, view));
    }

    /**
     * Swaps the row to its edit inputs, prefilled from the item's payable value and amount.
     */
    private static void showEditFields(RelativeLayout displayFieldsContainer, ImageView editButton, RelativeLayout editableFieldsContainer, EditText amountEdit, PayableItem item, EditText amountPaidEdit, View view){
        displayFieldsContainer.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        editableFieldsContainer.setVisibility(View.VISIBLE);
        amountEdit.setText(item.getAmountPayable());
        amountPaidEdit.setText(item.getAmount());
    }

    // Called by AmountSaveListener when a row's save button is clicked.
    public static void saveEditFromActivity(AdditionalAmountsActivity activity, EditText amountEdit, EditText amountPaidEdit, PayableItem item, RelativeLayout displayFieldsContainer, ImageView editButton, RelativeLayout editableFieldsContainer, TextView amountPayableHead, TextView amount, View view){
        activity.saveAmountEdit(amountEdit, amountPaidEdit, item, displayFieldsContainer, editButton, editableFieldsContainer, amountPayableHead, amount, view);
    }

    /**
     * Rejects a payable or amount that is empty or parses to zero, checking payable first.
     * Otherwise it writes both values into the item in place. Rows hold the same PayableItem
     * instances as addedAmounts, so the set sees the new values, and add() puts the item back if
     * no equal item is present.
     */
    private void saveAmountEdit(EditText amountEdit, EditText amountPaidEdit, PayableItem item, RelativeLayout displayFieldsContainer, ImageView editButton, RelativeLayout editableFieldsContainer, TextView amountPayableHead, TextView amount, View view){
        if(amountEdit.getText().toString().isEmpty() || (Double.parseDouble(amountEdit.getText().toString()) == 0)){
            viewHelper.showErrorDialog2(AdditionalAmountsActivity.this, "Please enter an amount payable greater than zero");
            amountEdit.requestFocus();
        }else if(amountPaidEdit.getText().toString().isEmpty() || (Double.parseDouble(amountPaidEdit.getText().toString()) == 0)){
            viewHelper.showErrorDialog2(AdditionalAmountsActivity.this, "Please enter an amount greater than zero");
            amountPaidEdit.requestFocus();
        }else {
            item.setAmountPayable(amountEdit.getText().toString());
            item.setAmount(amountPaidEdit.getText().toString());
            addedAmounts.add(item);
            displayFieldsContainer.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
            editableFieldsContainer.setVisibility(View.VISIBLE);
            amountPayableHead.setText("Payable amount: " + item.getAmountPayable());
            amount.setText("Rs." + item.getAmount());
        }
    }

    /**
     * The fragment argument is the row view that is taken out of the container.
     */
    private void removeAmount(PayableItem item, LinearLayout container, View fragment, View view){
        addedAmounts.remove(item);
        removedAmounts.add(item);
        container.removeView(fragment);
    }

    /**
     * Only the amounts button opens the popup; the clicked view's tag is expected to be that row's
     * AdditionalAmount.
     */
    private void onAmountItemClick(int position, View view){
        if(view.getId() == R.id.additional_amounts_button)
            showAmountsPopup((AdditionalAmount) view.getTag());
    }

    /**
     * Validates in order: a type is chosen, then payable and paid amounts are non-empty integers
     * other than zero. The type id is the tag onTypeSelected stored. On success only the new row
     * is appended and the inputs are cleared for the next entry.
     */
    private void addAmount(EditText typeEdit, EditText amountPayableEdit, EditText amountPaidEdit, LinearLayout container, View view){
        if(typeEdit.getText().toString().isEmpty()){
            viewHelper.showErrorDialog2(AdditionalAmountsActivity.this, "Please select the amount type");
        }else if(amountPayableEdit.getText().toString().isEmpty() || (Integer.parseInt(amountPayableEdit.getText().toString()) == 0)){
            viewHelper.showErrorDialog2(AdditionalAmountsActivity.this, "Please enter an amount payable greater than zero");
            amountPayableEdit.requestFocus();
        }else if(amountPaidEdit.getText().toString().isEmpty() || (Integer.parseInt(amountPaidEdit.getText().toString()) == 0)){
            viewHelper.showErrorDialog2(AdditionalAmountsActivity.this, "Please enter an amount greater than zero");
            amountPaidEdit.requestFocus();
        }else {
            String type = typeEdit.getText().toString();
            // The tag holds the menu item's int id, so it is turned back into its string form
            // here.
            String id = String.valueOf(typeEdit.getTag());
            String amountPayable = amountPayableEdit.getText().toString();
            String amountPaid = amountPaidEdit.getText().toString();
            PayableItem item = new PayableItem(id, type, amountPaid, amountPayable);
            // Equality comes from the TreeSet's compareTo, so a second entry that matches an
            // existing item is refused until that item is removed.
            if(addedAmounts.contains(item)){
                viewHelper.showErrorDialog2(AdditionalAmountsActivity.this, "You've already added this type. Please delete the existing value to add new one.");
                return;
            }
            addedAmounts.add(item);
            renderAddedAmounts(container, addedAmounts);
            amountPayableEdit.setText(null);
            amountPaidEdit.setText(null);
            typeEdit.setText(null);
            amountPayableEdit.clearFocus();
            amountPaidEdit.clearFocus();
        }
    }

    /**
     * Sends every item now in addedAmounts as JSON. As ids to delete, it sends only items that
     * were removed, not re-added and present in the unmodified snapshot from when the popup
     * opened. For example, original {A, B}, remove A and B, add C, re-add A: removed becomes {A,
     * B} minus {A, C}, giving {B}, intersected with {A, B}, giving {B}. The local JSONArray named
     * removedAmounts shadows the field, which is reached through this.
     */
    private void submitAmounts(Set unmodified, AdditionalAmount amounts, View view){
        JSONArray paidAmounts = new JSONArray(), removedAmounts = new JSONArray();
        Iterator iterator = addedAmounts.iterator();
        while(iterator.hasNext()){
            PayableItem item = (PayableItem) iterator.next();
            JSONObject object = item.toJson();
            paidAmounts.put(object);
        }
        // These calls change the field set itself, so the snapshot is reduced before its ids are
        // read.
        this.removedAmounts.removeAll(addedAmounts);
        this.removedAmounts.retainAll(unmodified);
        iterator = this.removedAmounts.iterator();
        while (iterator.hasNext()){
            PayableItem item = (PayableItem) iterator.next();
            removedAmounts.put(item.getId());
        }
        saveAmounts(amounts.getPaymentId(), paidAmounts, removedAmounts);
    }

    /**
     * Only afterTextChanged does any work; it refilters the full list on each edit and scrolls
     * back to the top.
     */
    public class SearchWatcher implements TextWatcher {

        private View view;

        private SearchWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (view.getId() == R.id.additional_amounts_search) {
                // Any exception is dropped, for example when text changes before the first load
                // has set amounts or adapter.
                try {
                    List filteredAmounts = filterAmounts(amounts, searchField.getText().toString());
                    adapter.replaceItems(filteredAmounts);
                    recyclerView.scrollToPosition(0);
                } catch (Exception ignored) {

                }
            }
        }
    }

    /**
     * Case-insensitive substring match, tried on name, then mobile, then payment month; the
     * else-if chain adds each record at most once. An empty query matches every record. For
     * example, "ja" keeps a record named "Jane".
     */
    private static List filterAmounts(List amounts, String query){
        query = query.toLowerCase();
        final List<AdditionalAmount> additionalAmounts = new ArrayList();

        for (int i = 0; i < amounts.size(); i++){
            final String name = ((AdditionalAmount)amounts.get(i)).getName().toLowerCase();
            final String number = ((AdditionalAmount)amounts.get(i)).getMobile().toLowerCase();
            final String paymentMonth = ((AdditionalAmount)amounts.get(i)).getPaymentMonth().toLowerCase();
            if(name.contains(query)){
                additionalAmounts.add((AdditionalAmount)amounts.get(i));
            }else if(number.contains(query)){
                additionalAmounts.add((AdditionalAmount)amounts.get(i));
            }else if(paymentMonth.contains(query)){
                additionalAmounts.add((AdditionalAmount)amounts.get(i));
            }
        }
        return additionalAmounts;
    }

    /**
     * Returns early when the helper reports that the activity is no longer alive.
     */
    private void showTypeMenu(EditText editText){
        if(!PelbeZaViewHelper.isActivityAlive(this))
            return;
        PopupMenu typeMenu = new PopupMenu(this, editText);
        Iterator iterator = amountTypes.iterator();
        while (iterator.hasNext()){
            final PayableItem item = (PayableItem)iterator.next();
            // The type id becomes the menu item id via Integer.parseInt, so type ids must be
            // integer strings; the title is the type name.
            typeMenu.getMenu().add(Menu.NONE, Integer.parseInt(item.getId()), Menu.NONE, item.getName());
        }
        typeMenu.setOnMenuItemClickListener((MenuItem item) -> onTypeSelected(editText, item));
        typeMenu.show();
    }

    /**
     * The title fills the field and the int id goes into the tag that addAmount reads; returning
     * true marks the click as handled.
     */
    private static boolean onTypeSelected(EditText editText, MenuItem menuItem) {
        editText.setText(menuItem.getTitle());
        editText.setTag(menuItem.getItemId());
        return true;
    }

    /**
     * Posts a UTF-8 JSON body with payment_id, additional_amount (the items as JSON) and removed
     * (the ids), labelled with an application/json content type.
     */
    private void saveAmounts(String paymentId, JSONArray paidAmounts, JSONArray removed){
        String url = null;
        StringEntity params = null;
        try {
            final JSONObject requestParams = new JSONObject();
            requestParams.put("payment_id", paymentId);
            requestParams.put("additional_amount", paidAmounts);
            requestParams.put("removed", removed);
            url = "https://api.example/restUpdateAdditionalAmount" + "&user_id=" + PrefsHelper.getUserString(this, Permissions.USER_ID.get()) + "&pg_id=" + PrefsHelper.getPgId(this);
            params = new StringEntity(requestParams.toString(), "UTF-8");
            BasicHeader header = new BasicHeader("Content-Type", "application/json");
            params.setContentType(header);
        }catch (Exception e){
            e.printStackTrace();
        }
        final ProgressDialog progressDialog = viewHelper.createProgressDialog("Saving...", "Please wait...", this);
        PgApiClient client = new PgApiClient(this, url, progressDialog);
        try {
            client.postJson(params, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject jsonResponse) {
                    progressDialog.dismiss();
                    try {
                        // On success the popup is closed and a dialog is shown whose OK button
                        // reloads the unpaid list.
                        if (jsonResponse.getString("error_code").equals("0")) {
                            if(popupWindow != null)
                                popupWindow.dismiss();
                            showMessageDialog("Additional amounts have been updated successfully.");
                        } else {
                            String message = jsonResponse.getString("message");
                            viewHelper.showErrorDialog2(AdditionalAmountsActivity.this, message);
                        }
                    } catch (JSONException | NullPointerException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode) {
                    progressDialog.dismiss();
                    viewHelper.showErrorDialog2(AdditionalAmountsActivity.this, "Failed to contact server, please try again!");
                }
            });
        }catch (Exception e){
            progressDialog.dismiss();
            Toast.makeText(AdditionalAmountsActivity.this, "An error occurred, please try again!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * After a 10 ms delay, this finishes the activity, starts UserAccountActivity with requestFor
     * 6 and applies a slide animation.
     */
    private void returnToUserAccount(Context context){
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                finish();
                Intent intent = new Intent(context, UserAccountActivity.class);
                intent.putExtra("requestFor", 6);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        };
        handler.postDelayed(runnable, 10);
    }

    /**
     * Opens a full-screen, focusable popup for one record. The order matters: removedAmounts is
     * reset and addedAmounts parsed before the rows are drawn. The unmodified snapshot is then
     * taken before any edit, for submitAmounts to compare against. Under the paid status, the
     * input area and the save button are hidden.
     */
    private void showAmountsPopup(AdditionalAmount additionalAmount){
        popupView = getLayoutInflater().inflate(R.layout.additional_amounts_popup, null);
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true;
        popupWindow = new PopupWindow(popupView, width, height, focusable);
        popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        LinearLayout container = popupView.findViewById(R.id.additional_amount_data_container);
        LinearLayout inputContainer = popupView.findViewById(R.id.additional_amount_input_container);
        final EditText typeEdit = popupView.findViewById(R.id.additional_amount_type);
        final EditText amountPayableEdit = popupView.findViewById(R.id.additional_amount);
        final EditText amountPaidEdit = popupView.findViewById(R.id.additional_amount_paid);
        ImageView addButton = popupView.findViewById(R.id.add_additional_amount_button);
        TextView saveButton = popupView.findViewById(R.id.proceed_button);
        TextView cancelButton = popupView.findViewById(R.id.cancel_button);

        if(paidButton.isChecked()){
            inputContainer.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        }

        removedAmounts = new TreeSet();
        parseAddedAmounts(additionalAmount.getAdditionalAmounts());
        renderAddedAmounts(container, addedAmounts);
        // The copy holds the same PayableItem references, but later add or remove calls on
        // addedAmounts do not change it.
        Set unmodified = new TreeSet(addedAmounts);

        typeEdit.setOnClickListener((View view) -> onTypeFieldClick(typeEdit, view));
        addButton.setOnClickListener((View view) -> addAmount(typeEdit, amountPayableEdit, amountPaidEdit, container, view));
        saveButton.setOnClickListener((View view) -> submitAmounts(unmodified, additionalAmount, view));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only closes the popup; nothing is sent, and the sets are rebuilt when the
                // next popup opens.
                popupWindow.dismiss();
            }
        });
    }

    private void onTypeFieldClick(EditText typeEdit, View view){
        showTypeMenu(typeEdit);
    }

    /**
     * Not cancelable, so OK is the only way out, and OK always reloads the unpaid list.
     */
    private void showMessageDialog(String message){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(AdditionalAmountsActivity.this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle("PG Manager");
        alertDialog.setMessage(message);
        DialogInterface.OnClickListener mListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                loadAmounts("unpaid");
            }
        };
        alertDialog.setPositiveButton("OK", mListener);
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_amounts);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        initViews();
        // The first load always asks for unpaid records.
        loadAmounts("unpaid");
    }

    @Override
    public void onBackPressed() {
        returnToUserAccount(this);
    }
}
