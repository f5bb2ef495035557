package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The native page gotoNativePage opens: a text field and a button that returns the text to the
 * caller as the "respond" extra.
 */
public class NativePageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(this);
        input.setHint("Reply");
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("respond", input.getText().toString());
            setResult(RESULT_OK, data);
            finish();
        });
        layout.addView(input);
        layout.addView(send);
        setContentView(layout);
    }
}
