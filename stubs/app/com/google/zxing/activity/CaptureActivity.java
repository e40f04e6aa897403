/*
 * Stand-in for the QR scanner library's CaptureActivity (com.google.zxing.activity), which no
 * registry serves and which needs a camera. A text field and an OK button take the camera's place:
 * OK ends it with RESULT_OK and the typed text as the extra qr_scan_result; back ends it with
 * RESULT_CANCELED.
 */
package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText text = new EditText(this);
        text.setHint("二维码内容");
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("qr_scan_result", text.getText().toString()));
                finish();
            }
        });
        layout.addView(text);
        layout.addView(ok);
        setContentView(layout);
    }
}
