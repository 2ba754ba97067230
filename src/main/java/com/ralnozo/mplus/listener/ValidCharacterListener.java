/*
 * Watches an EditText and rolls back any edit whose whole new text fails a character whitelist,
 * restoring the earlier text and cursor. beforeTextChanged snapshots the text and cursor, and
 * onTextChanged tests the full new text. On a mismatch, resetText is set before setText, so the
 * nested callbacks fired by the restore skip the check and clear the flag. setEditText must be
 * called first because it attaches the watcher. An optional watcher from addListener gets each
 * callback before the check.
 */
package com.ralnozo.mplus.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 只允许输入中文、英文、数字、特殊字符。
 */
public class ValidCharacterListener implements TextWatcher {
    TextWatcher mListener;
    EditText editText;
    private String tmp;

    private int cursorPos;
    private boolean resetText;
    /**
     * The anchors force the whole text to match, and the star lets an empty field match, so
     * clearing the field is always accepted.
     */
    private final String reg = "^[\u4E00-\u9FA5 -~\uFE30-\uFFA0。、……“”‘’《》——¥~]*$";
    private Pattern pattern = Pattern.compile(reg);

    public ValidCharacterListener() {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (mListener != null)
            mListener.beforeTextChanged(s, start, count, after);
        if (!resetText) {
            cursorPos = editText.getSelectionEnd();
            tmp = s.toString();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mListener != null)
            mListener.onTextChanged(s, start, before, count);
        if (count >= 0) {
            if (!resetText) {
                Matcher matcher = pattern.matcher(s.toString());
                if (!matcher.matches()) {
                    resetText = true;
                    editText.setText(tmp);
                    editText.setSelection(cursorPos);
                    editText.invalidate();
                }
            } else {
                resetText = false;
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mListener != null)
            mListener.afterTextChanged(s);
    }

    public ValidCharacterListener setEditText(EditText editText) {
        this.editText = editText;
        editText.addTextChangedListener(this);
        // Seeds the snapshot with the current text so a rejected first edit has something to
        // restore.
        tmp = editText.getText().toString();
        return this;
    }

    public ValidCharacterListener addListener(TextWatcher listener) {
        this.mListener = listener;
        return this;
    }
}
