/*
 * Wraps an EditText and a clear button in one RelativeLayout. It passes the common text calls
 * through to the inner field. The clear button is shown only while the field has focus and
 * contains text, and two listeners keep it that way: the focus listener handles focus changes and
 * the text watcher handles edits.
 */
package com.lanvadex.v2.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lanvadex.v2.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MGEditText extends RelativeLayout {

  private EditText editText;
  private ImageButton clearButton;

  @Nullable
  private LayoutInflater inflater;

  /**
   * Every constructor calls initViews, so the inner views exist before any delegating method can
   * run.
   */
  public MGEditText(@NotNull Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initViews();
  }

  public MGEditText(@NotNull Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public MGEditText(@NotNull Context context) {
    super(context);
    initViews();
  }

  public void addTextChangedListener(TextWatcher watcher) {
    editText.addTextChangedListener(watcher);
  }

  public Editable getText() {
    return editText.getText();
  }

  public void setHint(String hint) {
    editText.setHint(hint);
  }

  public void setSingleLine(boolean singleLine) {
    editText.setSingleLine(singleLine);
  }

  public void setText(String text) {
    editText.setText(text);
  }

  /**
   * Overridden so that a background set on this widget styles the inner field instead of the
   * surrounding container.
   */
  @Override
  public void setBackgroundResource(int resId) {
    editText.setBackgroundResource(resId);
  }

  private void initViews() {
    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflating with attachToRoot true puts the layout's children inside this view, which lets the
    // findViewById calls below find them.
    inflater.inflate(R.layout.mg_edit_text, this, true);

    editText = (EditText) findViewById(R.id.edit_text);

    clearButton = (ImageButton) findViewById(R.id.clear_button);
    clearButton.setVisibility(View.GONE);
    clearButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // Clearing the text fires the watcher with length 0, which hides the clear button again.
        editText.setText("");
      }
    });
    editText.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          if (editText.getText().length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
          }
        } else {
          if (clearButton.isShown()) {
            clearButton.setVisibility(View.GONE);
          }
        }
      }
    });

    showHideClearButton();
  }

  private void showHideClearButton() {
    final TextWatcher textWatcher = new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(@NotNull CharSequence s, int start, int before, int count) {
        // Non-empty text shows the button only while the field is focused, so text set from code
        // on an unfocused field keeps it hidden.
        if (s.length() > 0) {
          if (editText.hasFocus()) {
            clearButton.setVisibility(View.VISIBLE);
          }
        } else {
          clearButton.setVisibility(View.GONE);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    editText.addTextChangedListener(textWatcher);
  }
}
