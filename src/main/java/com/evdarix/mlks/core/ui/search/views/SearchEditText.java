/*
 * A search box made of a text field and a clear button inside a horizontal LinearLayout. Every
 * constructor funnels into init, which inflates the layout and attaches the listener fields.
 * Edits, clears and the keyboard search action are forwarded to an optional TextListener set with
 * setListener. hideKeyboard and showKeyboard drive the soft keyboard through InputMethodManager.
 */
package com.evdarix.mlks.core.ui.search.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdarix.mlks.R;

public class SearchEditText extends LinearLayout {

    private EditText searchField;
    private ImageButton clearButton;
    private Context appContext;

    private TextListener listener;

    // Methods
    // ✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩
    // Constructors
    public SearchEditText(Context context) {
        super(context);
        init(context);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    // ─────────────────────────────────────────────────────────────────────────────────────────────
    private void init(Context context) {
        // Instance field initializers, including the three listeners, run before any constructor
        // body, so they already exist when init attaches them here.
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.shape_button_white);

        LayoutInflater.from(context).inflate(R.layout.view_search_edit_text, this, true);
        appContext = context.getApplicationContext();

        searchField = (EditText) findViewById(R.id.editTextSearch);
        searchField.addTextChangedListener(textWatcher);
        searchField.setOnEditorActionListener(editorActionListener);

        clearButton = (ImageButton) findViewById(R.id.imageButtonClear);
        clearButton.setOnClickListener(clearClickListener);
    }

    // ─────────────────────────────────────────────────────────────────────────────────────────────
    public void setListener(TextListener listener) {
        this.listener = listener;
    }

    // ─────────────────────────────────────────────────────────────────────────────────────────────
    public String getText() {
        return searchField.getText().toString();
    }

    // ─────────────────────────────────────────────────────────────────────────────────────────────
    public void setText(String text) {
        // Setting the text also fires the text watcher, so the listener sees the new text; the
        // cursor is then moved to the end.
        searchField.setText(text);
        searchField.setSelection(searchField.getText().length());
    }

    // ─────────────────────────────────────────────────────────────────────────────────────────────
    public void hideKeyboard() {
        if (searchField != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The field's window token ties the request to the window this view is attached to.
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────────────────────
    public void showKeyboard() {
        if (searchField != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT marks the request as not explicitly asked for by the user, so the
            // system may decline it.
            imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    //------------------------------------------------------------------------------------------
    // LISTENERS
    //------------------------------------------------------------------------------------------
    private OnClickListener clearClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing goes through the text watcher, which hides this button and sends an empty
            // string to the listener.
            searchField.setText("");
        }
    };

    // ─────────────────────────────────────────────────────────────────────────────────────────────
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only the search action is consumed; other actions return false and keep their
            // default behaviour.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                handled = true;
                if (listener != null) {
                    listener.onSubmit(searchField.getText().toString());
                }
            }
            return handled;
        }
    };

    // ─────────────────────────────────────────────────────────────────────────────────────────────
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // INVISIBLE rather than GONE keeps the button's space, so the field doesn't change
            // width as text appears and disappears.
            clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);

            if (listener != null) {
                listener.onTextChanged2(s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * onTextChanged2 fires on every change, including ones made by setText or the clear button;
     * onSubmit fires only on the keyboard search action.
     */
    public interface TextListener {

        void onTextChanged2(String text);

        void onSubmit(String text);
    }
}
