/*
 * Shows a form for creating or editing a type, made of a name, a share check box and a list of
 * field rows, and sends it to the server through TeamsApi. Each row holds a label text and a mask
 * kind kept as an Integer tag on its mask icon: 0 is text, 1 is password and 2 is secret. onCreate
 * either rebuilds the rows from a Settings extra, which is edit mode, or adds three blank rows,
 * which is create mode. The create and edit options check the input, turn the non-blank rows into
 * JSON and call the API. onSuccess then returns a Settings built from the same rows and finishes.
 * Each row carries a 1-based position tag that is set when it is added, and both keyboard
 * navigation and the mask popup use that tag to find the row again.
 */
package com.branovik.splashidteams4.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.AppCompatImageView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.model.Detail;
import com.branovik.splashidteams4.model.Settings;
import com.branovik.splashidteams4.session.ApiConfig;
import com.branovik.splashidteams4.session.AppUtils;
import com.branovik.teamsid.R;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddTypeScreenActivity extends BaseActivity implements AuthCallback {
    FingerprintDialogFragment fingerprintDialog;
    ArrayList<EditText> editTexts = new ArrayList<>();
    ArrayList<EditText> labelFields = new ArrayList<>();
    ArrayList<ImageView> maskIcons = new ArrayList<>();
    ScrollView scrollView = null;
    boolean isCreateMode = false;
    /**
     * Type being edited, read from the intent. It stays null in create mode, and isCreateMode is
     * derived from it once the rows are built.
     */
    Settings template = null;
    EditText nameField = null;
    Detail user = null;
    /**
     * Its checked state is sent as share flag 1 or 0 by submitTemplate.
     */
    CheckBox shareCheckBox = null;
    FingerprintManager fingerprintManager;

    /**
     * Both options go through submitTemplate, and only the boolean picks the edit call over the
     * create call; onCreateOptionsMenu shows just one of the two.
     */
    View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_create_option:
                    submitTemplate(false);
                    break;
                case R.id.tv_edit_option:
                    submitTemplate(true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Moves focus forward on Enter key-down or IME "next". It always returns true, so the editor
     * action is consumed and the IME's own handling does not run.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_NEXT) {
                // From the name field, focus goes to the first row's value with the cursor at its
                // end, if any row exists.
                if (textView.getId() == R.id.et_template_name) {
                    if (((LinearLayout) findViewById(R.id.ll_parent_layout)).getChildCount() > 0) {
                        View parentView = ((LinearLayout) findViewById(R.id.ll_parent_layout)).getChildAt(0);
                        ((EditText) parentView.findViewById(R.id.et_val)).requestFocus();
                        ((EditText) parentView.findViewById(R.id.et_val)).setSelection(((TextView) parentView.findViewById(R.id.et_val)).getText().toString().length());
                    }
                } else {
                    int childCount = ((LinearLayout) findViewById(R.id.ll_parent_layout)).getChildCount();
                    // The tag is the 1-based position of the current row, so getChildAt(tagIndex)
                    // is the row after it. For example, a second row (tag 2) jumps to child 2, the
                    // third row; on the last row tagIndex equals childCount and focus stays.
                    int tagIndex = (int) textView.getTag(R.string.index);
                    if (tagIndex < childCount) {
                        View parentView = ((LinearLayout) findViewById(R.id.ll_parent_layout)).getChildAt(tagIndex);
                        ((EditText) parentView.findViewById(R.id.et_val)).requestFocus();
                        ((EditText) parentView.findViewById(R.id.et_val)).setSelection(((TextView) parentView.findViewById(R.id.et_val)).getText().toString().length());
                    }
                }
            }
            return true;
        }
    };

    /**
     * Shared by every row's value field, so that gaining focus also asks for the soft keyboard.
     */
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean focused) {
            if (focused) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    };

    /**
     * Latest popup opened by showMaskPopup. Each call replaces it, and the option handlers dismiss
     * whichever one is current.
     */
    PopupWindow maskPopup = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets follow the sensor, while phones are held in portrait.
        if (AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_add_type);
        AddTypeScreenActivity.fixOverflowIconColor(this);
        setupToolbar((Toolbar) findViewById(R.id.toolbar_actionbar));
        ((TextView) findViewById(R.id.tv_record_title)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_create_option)).setOnClickListener(optionClickListener);
        ((TextView) findViewById(R.id.tv_create_option)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_edit_option)).setOnClickListener(optionClickListener);
        ((TextView) findViewById(R.id.tv_edit_option)).setTypeface(regularTypeface);
        shareCheckBox = (CheckBox) findViewById(R.id.cb_share_type);
        shareCheckBox.setTypeface(regularTypeface);
        scrollView = (ScrollView) findViewById(R.id.sv_templates);
        nameField = (EditText) findViewById(R.id.et_template_name);
        nameField.setTypeface(regularTypeface);
        nameField.setOnEditorActionListener(editorActionListener);
        // getExtras() is dereferenced directly, so the launching intent must carry extras.
        user = (Detail) getIntent().getExtras().getSerializable("user");
        if (getIntent().getSerializableExtra("template") != null) {
            template = (Settings) getIntent().getSerializableExtra("template");
            fillFromTemplate();
        } else {
            addField(false);
            addField(false);
            addField(false);
        }
        // Set after the rows are built; onCreateOptionsMenu reads it to choose between the create
        // and edit options.
        isCreateMode = template == null;
        ((Toolbar) findViewById(R.id.toolbar_actionbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.tv_add_new_field).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addField(true);
            }
        });
        // Marks the application ready again when the screen is created; onPause clears it and
        // onAuthSucceeded sets it.
        TeamsIDApplication.setReady();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fingerprintDialog != null && fingerprintDialog.dismissed)
            fingerprintDialog.dismiss();
        // Runs 200 ms later on the UI thread. It focuses the name field, puts the cursor after its
        // text and asks the keyboard to show.
        nameField.postDelayed(new Runnable() {
            @Override
            public void run() {
                nameField.setFocusable(true);
                nameField.setFocusableInTouchMode(true);
                nameField.requestFocus();
                nameField.setSelection(nameField.getText().toString().length());
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(nameField, 0);
            }
        }, 200);
    }

    /**
     * Builds the JSON array sent to the server, with one object per row whose trimmed value is
     * non-blank. "index" is the 0-based child position, so skipped rows leave gaps. For example,
     * rows "User", "" and "Pin" with mask tags 0, 0 and 1 give index 0 as text and index 2 as
     * password.
     */
    JSONArray collectFieldsJson() {
        JSONArray fields = new JSONArray();
        try {
            int childCount = ((LinearLayout) findViewById(R.id.ll_parent_layout)).getChildCount();
            for (int i = 0; i < childCount; i++) {
                View parentView = ((LinearLayout) findViewById(R.id.ll_parent_layout)).getChildAt(i);
                if (((TextView) parentView.findViewById(R.id.et_val)).getText().toString().trim().length() > 0) {
                    JSONObject obj = new JSONObject();
                    obj.put("index", i);
                    obj.put("label", ((TextView) parentView.findViewById(R.id.et_val)).getText().toString().trim());
                    obj.put("name", "");
                    // Mask tag 1 becomes "password", 2 becomes "secret", and any other value
                    // becomes "text".
                    obj.put("type", (Integer.parseInt(parentView.findViewById(R.id.iv_mask).getTag().toString()) == 1) ? "password" : (Integer.parseInt(parentView.findViewById(R.id.iv_mask).getTag().toString()) == 2) ? "secret" : "text");
                    fields.put(obj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fields;
    }

    /**
     * Builds the Settings returned to the caller. It uses the same non-blank rows and the same tag
     * mapping as collectFieldsJson, but as parallel lists: values holds the labels and headers
     * holds the mask kinds.
     */
    Settings buildTemplate(String id) {
        Settings settings = new Settings();
        ArrayList<String> values = new ArrayList<>();
        ArrayList<String> maskTypes = new ArrayList<>();
        settings.id = id;
        settings.name = nameField.getText().toString().trim();
        try {
            int childCount = ((LinearLayout) findViewById(R.id.ll_parent_layout)).getChildCount();
            for (int i = 0; i < childCount; i++) {
                View parentView = ((LinearLayout) findViewById(R.id.ll_parent_layout)).getChildAt(i);
                if (((TextView) parentView.findViewById(R.id.et_val)).getText().toString().trim().length() > 0) {
                    values.add(((TextView) parentView.findViewById(R.id.et_val)).getText().toString().trim());
                    maskTypes.add((Integer.parseInt(parentView.findViewById(R.id.iv_mask).getTag().toString()) == 1) ? "password" : (Integer.parseInt(parentView.findViewById(R.id.iv_mask).getTag().toString()) == 2) ? "secret" : "text");
                }
            }
            // Both lists are assigned only after the loop finishes, so an exception leaves the
            // settings object's values and headers fields as the object had them.
            settings.values = values;
            settings.headers = maskTypes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return settings;
    }

    /**
     * Appends one row and returns its view, so that fillFromTemplate can fill it in. Rows are only
     * appended in this class, so a row's 1-based index minus one stays its child position.
     */
    View addField(boolean setFocus) {
        LinearLayout parent = (LinearLayout) findViewById(R.id.ll_parent_layout);
        View view = getLayoutInflater().inflate(R.layout.new_template_field, null);
        int index = parent.getChildCount() + 1;
        // Only the first row hides its divider.
        if (index == 1) {
            view.findViewById(R.id.view_divider).setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.et_label)).setText("Field " + index);
        ((TextView) view.findViewById(R.id.et_label)).setTypeface(regularTypeface);
        final EditText valueField = ((EditText) view.findViewById(R.id.et_val));
        valueField.setHint("Field " + index);
        valueField.setTypeface(regularTypeface);
        // Only rows added by the "add new field" button take focus, 100 ms later, with the
        // keyboard shown. Rows added while building the form do not.
        if (setFocus) {
            valueField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    valueField.setFocusable(true);
                    valueField.setFocusableInTouchMode(true);
                    valueField.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(valueField, 0);
                }
            }, 100);
        }
        valueField.setOnEditorActionListener(editorActionListener);
        // This 1-based tag drives the "next" navigation in editorActionListener.
        valueField.setTag(R.string.index, index);
        valueField.setOnFocusChangeListener(focusChangeListener);
        ((ImageView) view.findViewById(R.id.iv_mask)).setTag(0);
        ((ImageView) view.findViewById(R.id.iv_mask)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View maskView, boolean focused) {
                // When the mask icon gains focus it toggles between text (0) and password (1), and
                // a secret row (2) is left alone. The icon shows the new state: tag 0 switches to
                // the hidden-eye image with tag 1, and tag 1 switches back.
                if (focused && (Integer) maskView.getTag() != 2) {
                    ((ImageView) maskView.findViewById(R.id.iv_mask)).setImageResource(((Integer) maskView.getTag() == 0) ? R.drawable.ic_invisible_eye : R.drawable.ic_eye_visible);
                    ((ImageView) maskView.findViewById(R.id.iv_mask)).setTag((Integer) maskView.getTag() == 1 ? 0 : 1);
                }
            }
        });
        ((ImageView) view.findViewById(R.id.iv_dropdown)).setTag(R.string.index, index);
        ((ImageView) view.findViewById(R.id.iv_dropdown)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dropdown carries the same 1-based index, which showMaskPopup uses to find
                // this row.
                showMaskPopup(view);
            }
        });
        if (parent != null && view != null)
            parent.addView(view);
        // Posted so that the scroll to the bottom runs after the new row has been laid out.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
        return view;
    }

    /**
     * Hides the title, shows the up arrow tinted white and sends navigation clicks to
     * onBackPressed. A failure to load or tint the arrow is only logged.
     */
    public void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            Drawable upArrow = ContextCompat.getDrawable(this, android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
            upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } catch (Exception e) {
            e.printStackTrace();
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared on each build, so the Delete item is not added twice.
        menu.clear();
        if (isCreateMode) {
            ((TextView) findViewById(R.id.tv_edit_option)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_create_option)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.tv_create_option)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_edit_option)).setVisibility(View.VISIBLE);
            // Delete is added only in edit mode, with item id 2, which onOptionsItemSelected
            // matches. SHOW_AS_ACTION_NEVER keeps it in the overflow menu.
            menu.add(Menu.NONE, 2, 2, "Delete").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 2:
                confirmDelete();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Tints the toolbar's overflow icon white. The listener keeps running on every global layout
     * until it finds a view whose content description equals the overflow description, and then it
     * removes itself.
     */
    public static void fixOverflowIconColor(Activity activity) {
        final String overflowDescription = activity.getString(android.support.v7.appcompat.R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<View>();
                decorView.findViewsWithText(outViews, overflowDescription,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (outViews.isEmpty()) {
                    return;
                }
                // Only the first match is tinted; the cast assumes that view is an
                // AppCompatImageView.
                AppCompatImageView overflow = ((AppCompatImageView) outViews.get(0));
                overflow.setColorFilter(Color.WHITE);
                removeLayoutListener(decorView, this);
            }
        });
    }

    public static void removeLayoutListener(final View v, final ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Before API 16, only the older removeGlobalOnLayoutListener name exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        else
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    @Override
    public void onAuthSucceeded() {
        TeamsIDApplication.setReady();
    }

    @Override
    public void onAuthFailed() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        TeamsIDApplication.clearReady();
    }

    /**
     * Adds a row for each non-empty entry of template.values, so values and headers must be
     * parallel lists of the same length. Each header string sets both the icon and the mask tag:
     * "password" gives 1, "secret" gives 2 and anything else gives 0.
     */
    void fillFromTemplate() {
        for (int index = 0; index < template.values.size(); index++) {
            if (template.values.get(index).length() > 0) {
                View v = addField(false);
                ((EditText) v.findViewById(R.id.et_val)).setText(template.values.get(index));
                if (template.headers.get(index).equals("password")) {
                    ((ImageView) v.findViewById(R.id.iv_mask)).setImageResource(R.drawable.ic_invisible_eye);
                    ((ImageView) v.findViewById(R.id.iv_mask)).setTag(1);
                } else if (template.headers.get(index).equals("secret")) {
                    ((ImageView) v.findViewById(R.id.iv_mask)).setImageResource(R.drawable.ic_green_lock);
                    ((ImageView) v.findViewById(R.id.iv_mask)).setTag(2);
                } else {
                    ((ImageView) v.findViewById(R.id.iv_mask)).setImageResource(R.drawable.ic_eye_visible);
                    ((ImageView) v.findViewById(R.id.iv_mask)).setTag(0);
                }
            }
        }
        nameField.setText(template.name);
        shareCheckBox.setChecked(template.shared);
    }

    @Override
    public void onSuccess(ApiConfig.ApiOperation operation, final int id, final String message) {
        super.onSuccess(operation, id, message);
        new TeamsApi().getAllTypes(this, this);
        // The UI work is posted to the UI thread because buildTemplate and finish read and change
        // views. The returned template carries the id passed to this callback as its id.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AddTypeScreenActivity.this, message, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("template_name", nameField.getText().toString().trim());
                intent.putExtra("template", buildTemplate(id + ""));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onDataReceived(ApiConfig.ApiOperation operation, int code, final String message, ArrayList<?> list) {
        super.onDataReceived(operation, code, message, list);
    }

    @Override
    public void onDataReceived(ApiConfig.ApiOperation operation, int id, String message, TreeMap<?, ?> map) {
        super.onDataReceived(operation, id, message, map);
    }

    @Override
    public void onDataReceived(ApiConfig.ApiOperation operation, int code, String message, Object object) {
        super.onDataReceived(operation, code, message, object);
    }

    /**
     * Asks for confirmation before deleting. The dialog can be cancelled with back, and "No" only
     * dismisses it.
     */
    void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setMessage("Are you sure you want to delete this type?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // template.id must hold a numeric id. Delete is offered only in edit mode,
                // where template is set.
                new TeamsApi().deleteTemplate(Integer.parseInt(template.id), AddTypeScreenActivity.this, AddTypeScreenActivity.this);
                alertDialog.dismiss();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Checks run in order: a blank name, then no non-blank field, then a name whose first
     * character is not an ASCII letter or digit. The first failure shows a toast and stops. For
     * example, "9Bank" passes and "_Bank" is rejected.
     */
    void submitTemplate(boolean isEdit) {
        if (nameField.getText().toString().trim().length() == 0) {
            Toast.makeText(AddTypeScreenActivity.this, "Please enter a type name", Toast.LENGTH_SHORT).show();
            return;
        } else if (collectFieldsJson().length() == 0) {
            Toast.makeText(AddTypeScreenActivity.this, "Please enter atleast one field label", Toast.LENGTH_SHORT).show();
            return;
        } else if (isInvalidName(nameField.getText().toString().trim())) {
            Toast.makeText(AddTypeScreenActivity.this, R.string.description_message_type, Toast.LENGTH_SHORT).show();
            return;
        }
        // Hands the inherited messageHandler a message with what 0 and the "Saving type" text
        // before the request starts.
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("message", "Saving type. please wait...");
        message.setData(bundle);
        message.what = 0;
        messageHandler.sendMessage(message);
        // The keyboard is hidden before the request is made.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
        // Edit mode parses template.id as an int, so it must be numeric. Share is sent as 1 or 0,
        // and the fields are rebuilt from the rows.
        if (isEdit)
            new TeamsApi().editTemplate(Integer.parseInt(template.id), shareCheckBox.isChecked() ? 1 : 0, nameField.getText().toString().trim(), collectFieldsJson(), AddTypeScreenActivity.this, AddTypeScreenActivity.this);
        else
            new TeamsApi().createTemplate(shareCheckBox.isChecked() ? 1 : 0, nameField.getText().toString().trim(), collectFieldsJson(), AddTypeScreenActivity.this, AddTypeScreenActivity.this);
    }

    // Returns true when the name is empty or does not start with a letter or digit.
    boolean isInvalidName(String name) {
        if (name.length() > 0) {
            char initialChar = name.charAt(0);
            // Only the ASCII ranges are checked, so a name starting with an accented letter such
            // as "é" counts as invalid.
            if ((initialChar >= '0' && initialChar <= '9') || (initialChar >= 'A' && initialChar <= 'Z') || (initialChar >= 'a' && initialChar <= 'z'))
                return false;
        }
        return true;
    }

    /**
     * Opens a popup of three mask options below the anchor dropdown. Each option finds the row
     * through the anchor's 1-based index tag minus one and sets that row's icon and mask tag. For
     * example, the third row's dropdown has tag 3, so it changes child 2.
     */
    void showMaskPopup(final View anchor) {
        LayoutInflater inflater = getLayoutInflater();
        View popupView = inflater.inflate(R.layout.mask_list_view, null);
        maskPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        maskPopup.setContentView(popupView);
        maskPopup.setOutsideTouchable(false);
        maskPopup.setBackgroundDrawable(new BitmapDrawable());
        // The later true call overrides the earlier false one. Together with a background
        // drawable, it lets a touch outside the popup dismiss it.
        maskPopup.setOutsideTouchable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            maskPopup.setElevation(10);
        // Offsets the popup 100 dp to the left of the anchor and 10 dp up.
        maskPopup.showAsDropDown(anchor, -dpToPx(100), -dpToPx(10));
        popupView.findViewById(R.id.ll_eye_visible).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ImageView) ((LinearLayout) findViewById(R.id.ll_parent_layout)).getChildAt(((int) anchor.getTag(R.string.index)) - 1).findViewById(R.id.iv_mask)).setImageResource(R.drawable.ic_eye_visible);
                ((ImageView) ((LinearLayout) findViewById(R.id.ll_parent_layout)).getChildAt(((int) anchor.getTag(R.string.index)) - 1).findViewById(R.id.iv_mask)).setTag(0);
                maskPopup.dismiss();
            }
        });
        popupView.findViewById(R.id.ll_eye_invisible).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ImageView) ((LinearLayout) findViewById(R.id.ll_parent_layout)).getChildAt(((int) anchor.getTag(R.string.index)) - 1).findViewById(R.id.iv_mask)).setImageResource(R.drawable.ic_invisible_eye_small);
                ((ImageView) ((LinearLayout) findViewById(R.id.ll_parent_layout)).getChildAt(((int) anchor.getTag(R.string.index)) - 1).findViewById(R.id.iv_mask)).setTag(1);
                maskPopup.dismiss();
            }
        });
        popupView.findViewById(R.id.ll_secret).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ImageView) ((LinearLayout) findViewById(R.id.ll_parent_layout)).getChildAt(((int) anchor.getTag(R.string.index)) - 1).findViewById(R.id.iv_mask)).setImageResource(R.drawable.ic_green_lock);
                ((ImageView) ((LinearLayout) findViewById(R.id.ll_parent_layout)).getChildAt(((int) anchor.getTag(R.string.index)) - 1).findViewById(R.id.iv_mask)).setTag(2);
                maskPopup.dismiss();
            }
        });
        ((TextView) popupView.findViewById(R.id.tv_secret)).setTypeface(regularTypeface);
        ((TextView) popupView.findViewById(R.id.tv_visible)).setTypeface(regularTypeface);
        ((TextView) popupView.findViewById(R.id.tv_invisible)).setTypeface(regularTypeface);
    }

    /**
     * Converts using the system display density and truncates. For example, 100 dp at density 2.0
     * gives 200 px, and 10 dp at 1.5 gives 15 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
