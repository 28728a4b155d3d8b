/*
 * Shows the people attached to one PG, split into user accounts and staff, and lets the operator
 * add, remove, link and edit permissions for them through a REST backend. initViews reads the
 * stored permission names and the intent extras, which hold the pgId and who opened the screen,
 * then calls loadPeople, and most later requests build their URL from that same pgId extra. List
 * row clicks reach onPeopleItemAction, which checks a permission and then branches to delete
 * confirmation, permission editing, PG linking or the documents screen. The add and permission
 * popups share the popupView and popupWindow fields, each popup replacing them, and the form
 * validators read the input fields set by the latest add popup. Successful adds and deletes reload
 * the whole list, while links and permission updates leave it as it is.
 */
package com.pelbeza.activities.resources.managepeople;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.activities.resources.ManagePgActivity;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.model.PGInfo;
import com.pelbeza.model.PermissionModel;
import com.pelbeza.model.dto.StaffDto;
import com.pelbeza.model.dto.UserDetailsDto;
import com.pelbeza.model.dto.UserDto;
import com.pelbeza.model.wrapper.StaffWrapper;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.api.ApiClient;
import app.api.ResponseCallback;
import constants.Permissions;
import app.support.JsonUtils;
import app.support.PrefsHelper;
import app.support.UiHelper;

import dialogs.ConfirmDialog;
import popups.AddOptionPopup;
import dialogs.LoadingDialog;

/**
 * This activity manages the people of a PG. The type of people may be Staff/Manager/Partner
 */
public class ManagePeopleActivity extends BaseActivity {
    /**
     * Target for most status messages; failures from a request started inside an open popup are
     * shown on popupView instead, so they stay visible above the popup.
     */
    private RelativeLayout rootLayout;
    private RecyclerView peopleRecyclerView;
    private ProgressBar progressBar;
    /**
     * Permission names from preferences, matched against exact literals such as "Add staff" or
     * "Edit user" before each add, edit or delete action.
     */
    private List permissions;
    private FloatingActionMenu addPeopleMenu;

    //popup related
    private AddOptionPopup popupWindow;
    /**
     * Replaced each time an add or permission popup opens, so callbacks such as saveStaff and
     * updatePermissions act on whichever popup was opened most recently.
     */
    private View popupView;
    /**
     * Assigned in showAddPeoplePopup; the validate methods read these fields, so they must only
     * run after an add popup has been inflated.
     */
    private TextInputLayout nameLayout;
    private TextInputLayout lastNameLayout;
    private TextInputLayout numberLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout addressLayout;
    private TextInputLayout salaryLayout;
    private TextInputLayout roleLayout;
    private TextInputEditText nameInput;
    private TextInputEditText lastNameInput;
    private TextInputEditText numberInput;
    private TextInputEditText emailInput;
    private TextInputEditText addressInput;
    private AutoCompleteTextView roleInput;
    private TextInputEditText salaryInput;

    /**
     * The intent's own bundle, kept for the whole activity; openStaffDocuments writes staffId and
     * staffName into it before forwarding it, so later navigations carry those keys too.
     */
    private Bundle extras;
    /**
     * True only when the requester extra equals "managePG"; back() uses it to choose whether to
     * return to ManagePgActivity.
     */
    private boolean isManagePgRequest;

    /**
     * Holds the confirm dialog currently showing, so its positive-button lambda can dismiss that
     * same instance; each new confirmation overwrites it.
     */
    private ConfirmDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_people);
        enableHomeButton();
        initViews();
    }

    /**
     * super.onBackPressed is not called, so leaving the screen depends entirely on back().
     */
    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Wires the list, the floating add menu and the permission checks, then starts the first load;
     * the extras must be read here before loadPeople, which takes the pgId from them.
     */
    private void initViews() {
        rootLayout = findViewById(R.id.activity_manage_people);

        peopleRecyclerView = findViewById(R.id.people_recycler_view);
        peopleRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        peopleRecyclerView.setLayoutManager(layoutManager);

        progressBar = findViewById(R.id.progressBar);

        addPeopleMenu = findViewById(R.id.addPeopleButton);
        FloatingActionButton addStaffButton = findViewById(R.id.addStaffButton);
        FloatingActionButton addManagerButton = findViewById(R.id.addManagerButton);
        FloatingActionButton addPartnerButton = findViewById(R.id.addPartnerButton);

        permissions = PrefsHelper.getUserStringList(this, Permissions.PERMISSIONS.get());

        extras = getIntent().getExtras();
        if (extras != null) {
            String requester = extras.getString("requester");
            isManagePgRequest = "managePG".equals(requester);
        }

        // Each add button closes the floating menu first, so the menu folds away even when the
        // permission check then rejects the action.
        addStaffButton.setOnClickListener(view -> {
            addPeopleMenu.close(true);
            if (!permissions.contains("Add staff")) {
                showMessage(rootLayout, getString(R.string.permission_error));
                return;
            }
            showAddPeoplePopup(getString(R.string.staff));
        });

        // Managers and partners both require "Add user", while staff require "Add staff"; the type
        // string passed on becomes part of the popup title and of the save URL.
        addManagerButton.setOnClickListener(view -> {
            addPeopleMenu.close(true);
            if (!permissions.contains("Add user")) {
                showMessage(rootLayout, getString(R.string.permission_error));
                return;
            }
            showAddPeoplePopup("Manager");
        });

        addPartnerButton.setOnClickListener(view -> {
            addPeopleMenu.close(true);
            if (!permissions.contains("Add user")) {
                showMessage(rootLayout, getString(R.string.permission_error));
                return;
            }
            showAddPeoplePopup("Partner");
        });

        loadPeople();
    }

    /**
     * Opens ManagePgActivity with requester "managePeople" only when this screen was opened from
     * there; otherwise the back press does nothing here.
     */
    private void back() {
        if (isManagePgRequest) {
            Bundle bundle = new Bundle();
            bundle.putString("requester", "managePeople");
            UiHelper.switchActivityWithExtras(this, ManagePgActivity.class, bundle);
        }
    }

    /**
     * Forwards the whole extras bundle, so the documents screen also receives pgId and requester
     * alongside the chosen person's id and name.
     */
    private void openStaffDocuments(String id, String name) {
        extras.putString("staffId", id);
        extras.putString("staffName", name);
        UiHelper.switchActivityWithExtras(this, StaffDocumentsActivity.class, extras);
    }

    /**
     * Fetches the user and staff lists for the current pgId and rebuilds the adapter; deletePerson
     * and saveStaff call it again after success to refresh the list.
     */
    private void loadPeople() {
        hideStatusMessage();
        String url = applyPgId(extras.getString("pgId"), "https://rooms.example/rest/{pgId}/staff");
        LoadingDialog progressDialog = showLoadingDialog(this);
        new ApiClient(this, url, progressDialog).sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // A StaffWrapper carries two separate lists, users and staff, which showPeopleList
                // merges into one sectioned list.
                StaffWrapper dto = JsonUtils.fromJson(body, StaffWrapper.class);
                // Empty lists still replace the adapter, so a removed last person disappears.
                if (dto.getStaff().isEmpty() && dto.getUsers().isEmpty()) {
                    showMessage(rootLayout, getString(R.string.no_data_found));
                }
                showPeopleList(dto);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody) {
                showMessage(rootLayout, responseBody);
            }
        });
    }

    /**
     * Builds one checkbox per entry of allPermissions, ticked when the name also appears in
     * givenPermissions; for example all = [A, B, C] and given = [B] gives three boxes with only B
     * checked.
     */
    private void addPermissionCheckBoxes(LinearLayout container, PermissionModel permissionModel) {
        List<String> allPermissions = permissionModel.getAllPermissions();
        List<String> givenPermissions = permissionModel.getGivenPermissions();
        for (String permission : allPermissions) {
            addCheckBox(container, permission, (givenPermissions.contains(permission)));
        }
    }

    /**
     * Each checkbox's label is the permission name itself, which savePermissions later reads back
     * as the value sent to the server.
     */
    private void addCheckBox(LinearLayout container, String name, boolean isChecked) {
        CheckBox checkBox = (CheckBox) getLayoutInflater().inflate(R.layout.checkbox_green, null);
        checkBox.setText(name);
        checkBox.setChecked(isChecked);
        container.addView(checkBox);
    }

    /**
     * The name argument is the person's role label, used only in the success message after
     * deletion.
     */
    private void showDeleteConfirmation(String message, String url, String name) {
        dialog = ConfirmDialog.create(this)
                .setCancelable(true)
                .setMessage(message)
                .setPositiveText(getString(R.string.yes))
                .setPositiveListener(view -> {
                    // Dismisses before sending, so the loading dialog from deletePerson is not
                    // stacked on top of the confirmation.
                    dialog.dismiss();
                    deletePerson(url, name);
                });
        dialog.show();
    }

    /**
     * The prompt is filled with the user's role, and confirming links that user, with the same
     * role, to the PG whose uuid was picked from the menu.
     */
    private void showLinkConfirmation(UserDto user, String linkedPgId) {
        String message = getString(R.string.link_user_prompt_text, user.getRole());
        dialog = ConfirmDialog.create(this)
                .setCancelable(true)
                .setMessage(message)
                .setPositiveText(getString(R.string.yes))
                .setPositiveListener(view -> {
                    dialog.dismiss();
                    linkUser(user.getUuid(), linkedPgId, user.getRole());
                });
        dialog.show();
    }

    /**
     * Sends DELETE to the prebuilt url; on success the list is reloaded so the removed person
     * disappears.
     */
    private void deletePerson(String url, final String role) {
        LoadingDialog progressDialog = showProgressDialog(this, getString(R.string.deleting));
        new ApiClient(this, url, progressDialog).sendDelete(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                showSuccessMessage(rootLayout, getString(R.string.people_deleted_successfully, role));
                loadPeople();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody) {
                showMessage(rootLayout, responseBody);
            }
        });
    }

    /**
     * Sends userUuid, pgUuid and role as request params on a GET to the link endpoint of the
     * current PG; success only shows a message and does not reload the list.
     */
    private void linkUser(String uuid, String linkedPgId, String role) {
        String url = applyPgId(extras.getString("pgId"), "https://rooms.example/rest/{pgId}/staff/user/link");
        RequestParams params = new RequestParams();
        params.put("userUuid", uuid);
        params.put("pgUuid", linkedPgId);
        params.put("role", role);
        LoadingDialog progressDialog = showProgressDialog(this, getString(R.string.saving));
        new ApiClient(this, url, progressDialog).sendGet(params, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                showSuccessMessage(rootLayout, getString(R.string.user_linked_successfully, role));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody) {
                showMessage(rootLayout, responseBody);
            }
        });
    }

    /**
     * Posts the JSON entity built by submitPeopleForm; success closes the add popup and reloads,
     * and the role argument only fills the success message.
     */
    private void saveStaff(String url, StringEntity entity, String role) {
        LoadingDialog progressDialog = showProgressDialog(this, getString(R.string.saving));
        new ApiClient(this, url, progressDialog).sendPostJson(entity, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                popupWindow.dismiss();
                showSuccessMessage(rootLayout, getString(R.string.people_saved_successfully, role));
                loadPeople();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody) {
                // The popup stays open on failure, so the entered values remain for correction.
                showMessage(popupView, responseBody);
            }
        });
    }

    /**
     * PATCHes the JSON array of checked permission names to the user-specific permissions
     * endpoint; success closes the permission popup without reloading the list.
     */
    private void updatePermissions(UserDto user, StringEntity params) {
        String url = applyPgId(extras.getString("pgId"), "https://rooms.example/rest/{pgId}/staff/user/" + user.getUuid() + "/permissions");
        LoadingDialog progressDialog = showProgressDialog(this, getString(R.string.saving));
        new ApiClient(this, url, progressDialog).sendPatchJson(params, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                popupWindow.dismiss();
                showSuccessMessage(rootLayout, getString(R.string.permissions_updated_successfully));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody) {
                showMessage(popupView, responseBody);
            }
        });
    }

    /**
     * Requests the full and granted permission lists for one user by uuid and role, then opens the
     * checkbox popup from the parsed PermissionModel.
     */
    private void loadManagerPermissions(final UserDto user) {
        String url = applyPgId(extras.getString("pgId"), "https://rooms.example/rest/{pgId}/staff/user/permissions");
        RequestParams params = new RequestParams();
        params.put("uuid", user.getUuid());
        params.put("role", user.getRole());
        LoadingDialog progressDialog = showLoadingDialog(this);
        new ApiClient(this, url, progressDialog).sendGet(params, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                PermissionModel model = JsonUtils.fromJson(body, PermissionModel.class);
                showPermissionsPopup(user, model);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody) {
                showMessage(rootLayout, responseBody);
            }
        });
    }

    /**
     * Loads every PG, drops the one this screen manages, and offers the rest in a menu anchored on
     * the tapped row view.
     */
    private void loadPgsForLinking(final View view, final UserDto user) {
        LoadingDialog progressDialog = showLoadingDialog(this);
        new ApiClient(this,  "https://rooms.example/rest/ep/pg", progressDialog).sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                List<PGInfo> uuidMap = JsonUtils.fromJson(body, new TypeToken<ArrayList<PGInfo>>() {
                }.getType());
                String pgId = extras.getString("pgId");
                // Filters by uuid against the pgId extra; for example PGs [P1, P2] with pgId P1
                // leave only P2, and a single-PG account ends with the no_pg_to_link message.
                List<PGInfo> collect = uuidMap.stream().filter(pgInfo -> !pgId.equals(pgInfo.getUuid())).collect(Collectors.toList());
                if (collect.isEmpty()) {
                    showMessage(rootLayout, getString(R.string.no_pg_to_link));
                    return;
                }
                showPgPopupMenu(view, collect, user);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody) {
                showMessage(rootLayout, responseBody);
            }
        });

    }

    /**
     * Flattens both lists into one list of Object: a header string, then its DTOs, users section
     * first; an empty section is left out with its header, so two users and no staff give [users
     * header, u1, u2].
     */
    private void showPeopleList(StaffWrapper dto) {
        List<Object> result = new ArrayList<>();
        if (!dto.getUsers().isEmpty()) {
            result.add(getString(R.string.users));
            result.addAll(dto.getUsers());
        }
        if (!dto.getStaff().isEmpty()) {
            result.add(getString(R.string.staff));
            result.addAll(dto.getStaff());
        }

        // A new adapter is created on every load rather than updating the old one, and the click
        // listener must be set again each time.
        PeopleAdapter peopleAdapter = new PeopleAdapter(this, result);
        peopleRecyclerView.setAdapter(peopleAdapter);
        peopleAdapter.setClickListener(this::onPeopleItemAction);
    }

    /**
     * Builds the add form for the given type; only the type string decides which fields are shown
     * and validated, both here and in submitPeopleForm and ValidationWatcher.
     */
    private void showAddPeoplePopup(String type) {
        // Inflated fresh on every call, so the input fields always point into the popup now
        // showing and no old input survives.
        popupView = getLayoutInflater().inflate(R.layout.add_people_popup, getRootLayout(), false);
        popupWindow = new AddOptionPopup(getRootLayout(), popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.SlideUpAnimation);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

        TextView title = popupView.findViewById(R.id.popupTitle);
        title.setText(getString(R.string.add_people, type));
        ImageView closeButton = popupView.findViewById(R.id.popupCloseButton);

        nameLayout = popupView.findViewById(R.id.input_staff_name);
        lastNameLayout = popupView.findViewById(R.id.input_staff_last_name);
        numberLayout = popupView.findViewById(R.id.input_staff_number);
        emailLayout = popupView.findViewById(R.id.input_staff_email);
        addressLayout = popupView.findViewById(R.id.input_staff_address);
        roleLayout = popupView.findViewById(R.id.input_staff_role);
        salaryLayout = popupView.findViewById(R.id.input_staff_salary);

        nameInput = popupView.findViewById(R.id.staff_name);
        lastNameInput = popupView.findViewById(R.id.staff_last_name);
        numberInput = popupView.findViewById(R.id.staff_number);
        emailInput = popupView.findViewById(R.id.staff_email);
        addressInput = popupView.findViewById(R.id.staff_address);
        roleInput = popupView.findViewById(R.id.staff_role);
        salaryInput = popupView.findViewById(R.id.staff_salary);
        TextView saveButton = popupView.findViewById(R.id.saveButton);

        // Role suggestions come from a string array resource; a tap opens the full dropdown, and
        // typed text not in the list is still accepted.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.role_array));
        roleInput.setAdapter(adapter);
        roleInput.setOnClickListener(view -> roleInput.showDropDown());

        // The staff button passes getString(R.string.staff), so that exact string selects the
        // staff layout; "Manager" and "Partner" take the user layout with first and last name but
        // no role or salary.
        if (getString(R.string.staff).equals(type)) {
            nameLayout.setHint(getString(R.string.name));
            lastNameLayout.setVisibility(View.GONE);
            roleLayout.setVisibility(View.VISIBLE);
            salaryLayout.setVisibility(View.VISIBLE);
        } else {
            nameLayout.setHint(getString(R.string.first_name));
            lastNameLayout.setVisibility(View.VISIBLE);
            roleLayout.setVisibility(View.GONE);
            salaryLayout.setVisibility(View.GONE);
        }
        // Each watcher keeps the type so it can skip fields hidden for that type and validate the
        // shown ones as the user types.
        nameInput.addTextChangedListener(new ValidationWatcher(nameInput, type));
        lastNameInput.addTextChangedListener(new ValidationWatcher(lastNameInput, type));
        numberInput.addTextChangedListener(new ValidationWatcher(numberInput, type));
        emailInput.addTextChangedListener(new ValidationWatcher(emailInput, type));
        addressInput.addTextChangedListener(new ValidationWatcher(addressInput, type));
        roleInput.addTextChangedListener(new ValidationWatcher(roleInput, type));
        salaryInput.addTextChangedListener(new ValidationWatcher(salaryInput, type));

        // The type is captured in the lambda, so saving uses the type this popup was opened with.
        saveButton.setOnClickListener(v -> submitPeopleForm(type));
        closeButton.setOnClickListener(v -> popupWindow.dismiss());
    }

    /**
     * Validates in a fixed order and stops at the first failure, so only the first invalid field
     * shows its error; the field sets differ between staff and user types.
     */
    private void submitPeopleForm(String type) {
        boolean isStaff = getString(R.string.staff).equals(type);
        if (!validateName()) return;
        if (!isStaff && !validateLastName()) return;
        // Passing true makes the 10-character minimum apply; while typing it does not.
        if (!validateMobile(true)) return;
        // Email is mandatory only for Manager/Partner; a staff email is checked only when given.
        if (!validateEmail(true, !isStaff)) return;
        if (!validateAddress()) return;
        if (isStaff && !validateRole()) return;
        if (isStaff && !validateSalary()) return;

        // Values are trimmed, matching the trimmed checks in the validators.
        final String name = nameInput.getText().toString().trim();
        final String lastName = lastNameInput.getText().toString().trim();
        final String number = numberInput.getText().toString().trim();
        final String email = emailInput.getText().toString().trim();
        final String address = addressInput.getText().toString().trim();
        final String role = roleInput.getText().toString().trim();
        final String salary = salaryInput.getText().toString().trim();

        try {
            StringEntity params;
            String url;

            if (isStaff) {
                StaffDto dto = new StaffDto();
                dto.setName(name);
                dto.setMobile(number);
                dto.setEmail(email);
                dto.setAddress(address);
                dto.setRole(role);
                // validateSalary checks only emptiness, so text such as "12a" throws
                // NumberFormatException here, which the catch below turns into the generic
                // exception message.
                dto.setMonthlySalary(Double.parseDouble(salary));
                params = new StringEntity(JsonUtils.toJson(dto), "UTF-8");
                params.setContentType(new BasicHeader("Content-Type", "application/json"));
                url = applyPgId(extras.getString("pgId"), "https://rooms.example/rest/{pgId}/staff");
            } else {
                UserDetailsDto userDetailsDto = new UserDetailsDto();
                userDetailsDto.setFirstName(name);
                userDetailsDto.setLastName(lastName);
                userDetailsDto.setEmail(email);
                userDetailsDto.setAddress(address);

                // Users are sent as a UserDto holding the mobile number, with name, email and
                // address nested in a UserDetailsDto.
                UserDto userDto = new UserDto();
                userDto.setMobile(number);
                userDto.setUserDetails(userDetailsDto);

                params = new StringEntity(JsonUtils.toJson(userDto), "UTF-8");
                params.setContentType(new BasicHeader("Content-Type", "application/json"));
                // The type string ends the path, so "Manager" and "Partner" go to different user
                // endpoints.
                url = applyPgId(extras.getString("pgId"), "https://rooms.example/rest/{pgId}/staff/user/" + type);
            }
            // The success message names the chosen role for staff and the type for users.
            saveStaff(url, params, isStaff ? role : type);
        } catch (Exception e) {
            // Shown on the popup so it stays open for correction.
            showMessage(popupView, getString(R.string.exception_message));
        }
    }

    /**
     * Each single-field validator sets or clears the error on its own layout, so a later valid
     * entry removes a message left by an earlier check.
     */
    private boolean validateName() {
        if (nameInput.getText().toString().trim().isEmpty()) {
            showInputError(nameLayout, getString(R.string.name_missing));
            return false;
        } else {
            clearInputError(nameLayout);
        }
        return true;
    }

    private boolean validateLastName() {
        if (lastNameInput.getText().toString().trim().isEmpty()) {
            showInputError(lastNameLayout, getString(R.string.last_name_missing));
            return false;
        } else {
            clearInputError(lastNameLayout);
        }
        return true;
    }

    /**
     * Empty input always fails; with throwError true the trimmed number also needs at least 10
     * characters, so "98765" passes while typing but fails on save with invalid_mobile.
     */
    private boolean validateMobile(boolean throwError) {
        if (numberInput.getText().toString().trim().isEmpty()) {
            showInputError(numberLayout, getString(R.string.mobile_missing));
            return false;
        } else if (throwError && numberInput.getText().toString().trim().length() < 10) {
            showInputError(numberLayout, getString(R.string.invalid_mobile));
            return false;
        } else {
            clearInputError(numberLayout);
        }
        return true;
    }

    /**
     * mandatory makes an empty email fail; throwError adds a format check only for non-empty text,
     * so an empty staff email passes and "a@b" fails only on save.
     */
    private boolean validateEmail(boolean throwError, boolean mandatory) {
        String email = emailInput.getText().toString().trim();
        if (mandatory && email.isEmpty()) {
            showInputError(emailLayout, getString(R.string.email_missing));
            return false;
        } else if (throwError && !email.isEmpty() && !JsonUtils.isValidEmail(email)) {
            showInputError(emailLayout, getString(R.string.invalid_email));
            return false;
        } else {
            clearInputError(emailLayout);
        }
        return true;
    }

    private boolean validateAddress() {
        if (addressInput.getText().toString().trim().isEmpty()) {
            showInputError(addressLayout, getString(R.string.address_missing));
            return false;
        } else {
            clearInputError(addressLayout);
        }
        return true;
    }

    private boolean validateRole() {
        if (roleInput.getText().toString().trim().isEmpty()) {
            showInputError(roleLayout, getString(R.string.role_missing));
            return false;
        } else {
            clearInputError(roleLayout);
        }
        return true;
    }

    private boolean validateSalary() {
        if (salaryInput.getText().toString().trim().isEmpty()) {
            showInputError(salaryLayout, getString(R.string.salary_missing));
            return false;
        } else {
            clearInputError(salaryLayout);
        }
        return true;
    }

    /**
     * Menu items only carry display names, so each item is mapped to its PG uuid; the map is keyed
     * by the MenuItem object, so two PGs with the same name stay distinct.
     */
    private void showPgPopupMenu(View view, List<PGInfo> collect, UserDto user) {
        final Map<MenuItem, String> uuidMap = new HashMap<>();
        PopupMenu popupMenu = new PopupMenu(this, view);
        for (PGInfo pgInfo : collect) {
            MenuItem menuItem = popupMenu.getMenu().add(pgInfo.getName());
            uuidMap.put(menuItem, pgInfo.getUuid());
        }
        popupMenu.setOnMenuItemClickListener(item -> {
            showLinkConfirmation(user, uuidMap.get(item));
            return true;
        });
        popupMenu.show();
    }

    /**
     * Shows one checkbox per known permission in data_container and saves the whole checked set,
     * not a change list, when save is tapped.
     */
    private void showPermissionsPopup(final UserDto user, PermissionModel model) {
        popupView = getLayoutInflater().inflate(R.layout.manager_permissions_popup, getRootLayout(), false);
        popupWindow = new AddOptionPopup(getRootLayout(), popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.SlideUpAnimation);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

        TextView title = popupView.findViewById(R.id.popupTitle);
        title.setText(getString(R.string.user_permissions, user.getRole()));
        ImageView closeButton = popupView.findViewById(R.id.popupCloseButton);
        LinearLayout container = popupView.findViewById(R.id.data_container);

        TextView saveButton = popupView.findViewById(R.id.saveButton);
        addPermissionCheckBoxes(container, model);

        saveButton.setOnClickListener(view -> savePermissions(container, user, view));
        closeButton.setOnClickListener(view -> popupWindow.dismiss());
    }

    /**
     * Collects the labels of all checked boxes into a JSON array; the local list shadows the
     * permissions field, which stays unchanged.
     */
    private void savePermissions(LinearLayout container, UserDto user, View v) {
        try {
            int childCount = container.getChildCount();
            List<String> permissions = new ArrayList<String>();
            for (int i = 0; i < childCount; i++) {
                // Assumes every child of the container is a CheckBox added by addCheckBox; any
                // other child would throw, ending in the generic exception message.
                CheckBox checkBox = (CheckBox) container.getChildAt(i);
                if (checkBox.isChecked()) {
                    permissions.add(checkBox.getText().toString());
                }
            }
            StringEntity params = new StringEntity(JsonUtils.toJson(permissions), "UTF-8");
            params.setContentType(new BasicHeader("Content-Type", "application/json"));
            updatePermissions(user, params);
        } catch (Exception e) {
            showMessage(rootLayout, getString(R.string.exception_message));
        }
    }

    /**
     * The row's tag decides the branch: UserDto rows need "Edit user" and StaffDto rows need "Edit
     * staff" for every action, opening documents included; the clicked view's id then picks the
     * action.
     */
    private void onPeopleItemAction(int position, View clickedView) {
        int viewId = clickedView.getId();
        Object tag = clickedView.getTag();
        if (tag instanceof UserDto) {
            if (!permissions.contains("Edit user")) {
                showMessage(rootLayout, getString(R.string.permission_error));
                return;
            }
            UserDto dto = (UserDto) tag;
            if (viewId == R.id.manager_permissions) {
                loadManagerPermissions(dto);
            } else if (viewId == R.id.link_manager) {
                loadPgsForLinking(clickedView, dto);
            } else if (viewId == R.id.people_remove) {
                // User rows are addressed by uuid, while staff rows below use their numeric id
                // converted to text.
                String url = applyPgId(extras.getString("pgId"), "https://rooms.example/rest/{pgId}/staff/user/" + dto.getUuid());
                // The role appears lowercased in the prompt but unchanged in the later success
                // message.
                showDeleteConfirmation(getString(R.string.delete_people_prompt_text, dto.getRole().toLowerCase()), url, dto.getRole());
            } else if (viewId == R.id.people_name) {
                openStaffDocuments(dto.getUuid(), dto.getUserDetails().getFirstName());
            }
        } else if (tag instanceof StaffDto) {
            if (!permissions.contains("Edit staff")) {
                showMessage(rootLayout, getString(R.string.permission_error));
                return;
            }
            StaffDto dto = (StaffDto) tag;
            if (viewId == R.id.people_remove) {
                String role = dto.getRole();
                String url = applyPgId(extras.getString("pgId"), "https://rooms.example/rest/{pgId}/staff/" + dto.getId());
                showDeleteConfirmation(getString(R.string.delete_people_prompt_text, role.toLowerCase()), url, role);
            } else if (viewId == R.id.people_name) {
                openStaffDocuments(dto.getId().toString(), dto.getName());
            }
        }
    }

    /**
     * Gives live feedback per field while typing, using the lenient modes of validateMobile and
     * validateEmail so length and format errors appear only on save.
     */
    private class ValidationWatcher implements TextWatcher {
        private final View view;
        private String type;

        private ValidationWatcher(View view, String type) {
            this.view = view;
            this.type = type;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            boolean isStaff = getString(R.string.staff).equals(type);
            int viewId = view.getId();
            if (viewId == R.id.staff_name) {
                validateName();
            } else if (viewId == R.id.staff_last_name && !isStaff) {
                validateLastName();
            } else if (viewId == R.id.staff_number) {
                validateMobile(false);
            } else if (viewId == R.id.staff_email) {
                validateEmail(false, !isStaff);
            } else if (viewId == R.id.staff_address) {
                validateAddress();
            } else if (viewId == R.id.staff_role && isStaff) {
                validateRole();
            } else if (viewId == R.id.staff_salary && isStaff) {
                validateSalary();
            }
        }
    }

}
