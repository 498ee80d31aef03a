/*
 * Creates or edits a user script with a title, a site match, a script body and an enabled flag.
 * start passes the script id, and onCreate loads that script only when the id is above zero. save
 * checks the three text fields, copies them into the loaded script or a new one, stores it and
 * closes the screen.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import app.ids.LayoutIds;
import app.ids.ViewIds;
import app.base.BaseActivity;

import com.jalriro.tincat.entity.Script;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public final class ScriptEditActivity extends BaseActivity {

    private EditText titleEdit;
    private EditText siteEdit;
    private EditText scriptEdit;
    private SwitchCompat enableSwitch;

    private Script script;

    public static void start(Context context, long scriptId) {
        Intent intent = BaseActivity.createIntent(context, ScriptEditActivity.class);
        // Passing 0 opens an empty form for a new script.
        intent.putExtra("id", scriptId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.scriptEdit);
        titleEdit = getView(ViewIds.title, EditText.class);
        siteEdit = getView(ViewIds.site, EditText.class);
        scriptEdit = getView(ViewIds.script, EditText.class);
        enableSwitch = getView(ViewIds.enable, SwitchCompat.class);
        // A missing extra reads as 0, which means a new script.
        long scriptId = getIntent().getLongExtra("id", 0);
        // An id above zero means an existing script is edited
        if (scriptId > 0) {
            script = Script.getScript(scriptId);
            titleEdit.setText(script.title);
            siteEdit.setText(script.site);
            scriptEdit.setText(script.getScriptString());
            // The enabled flag is stored as an int, where 1 means on.
            enableSwitch.setChecked(script.enable == 1);
        }
    }

    public void save(View view) {
        // Each field is trimmed before it is checked. The first empty field stops the save with
        // its own message.
        if (StringUtils.isEmpty(titleEdit.getText().toString().trim())) {
            Toast.makeText(getActivity(), "title is empty", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(siteEdit.getText().toString().trim())) {
            Toast.makeText(getActivity(), "site match is empty", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(scriptEdit.getText().toString().trim())) {
            Toast.makeText(getActivity(), "script is empty", Toast.LENGTH_SHORT).show();
            return;
        }
        // script is still null only when creating, because onCreate loaded it for ids above zero.
        if (script == null) {
            script = new Script();
        }
        script.title = titleEdit.getText().toString().trim();
        script.site = siteEdit.getText().toString().trim();
        // The body is stored as UTF-8 bytes; getScriptString is used in onCreate to read it back
        // as text.
        script.script = scriptEdit.getText().toString().trim().getBytes(StandardCharsets.UTF_8);
        script.enable = enableSwitch.isChecked() ? 1 : 0;
        Script.save(script);
        finish();
    }
}
