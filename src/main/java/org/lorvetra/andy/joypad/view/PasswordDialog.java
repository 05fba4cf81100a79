/*
 * Shows a dialog that copies whatever the user types into a StringBuffer the caller supplies. Each
 * edit replaces the buffer's contents. Once the text is exactly four digits, the dialog wakes
 * every thread waiting on that buffer's monitor and closes itself. Cancelling leaves the buffer
 * empty. Instances must come from newInstance so the buffer is set; an instance the system
 * recreates has none and closes at once.
 */
package org.lorvetra.andy.joypad.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.lorvetra.andy.joypad.R;

public class PasswordDialog extends DialogFragment implements TextWatcher {

    /**
     * Holds the typed text for the caller and doubles as the monitor that checkPassword notifies,
     * so the caller must wait on this same object.
     */
    protected StringBuffer target;

    public static PasswordDialog newInstance(StringBuffer target) {
        PasswordDialog self = new PasswordDialog();
        self.target = target;
        return self;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made anew by the system, after a rotation say, the dialog has no buffer and nobody waits
        // for its code.
        if (target == null) {
            dismiss();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View self = inflater.inflate(R.layout.password_dialog, container, false);

        EditText passwordEditText = (EditText) self.findViewById(R.id.passwordInputEditText);
        passwordEditText.addTextChangedListener(this);
        getDialog().setTitle(getString(R.string.authorization));

        return self;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Clears the buffer before appending, so it mirrors the whole field rather than
        // accumulating every edit.
        target.delete(0, target.length());
        target.append(s.toString());
        checkPassword();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancelled dialog leaves the buffer empty. No notify happens here, so only a waiter
        // that checks the buffer or times out sees the cancel.
        target.delete(0, target.length());
    }

    protected void checkPassword() {
        // matches needs the whole string to fit, so "1234" passes while "123" and "12345" do not.
        if (target.toString().matches("\\d{4}")) {
            // notifyAll must be called while holding the buffer's monitor, or it throws
            // IllegalMonitorStateException.
            synchronized (target) { target.notifyAll(); }
            dismiss();
        }
    }
}
