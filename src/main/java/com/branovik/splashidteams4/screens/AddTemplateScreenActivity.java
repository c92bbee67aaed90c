/*
 * Shows a form of five label and value rows, each with a password checkbox, for an organization
 * and a user passed in the launching intent. Pressing create reads each row in order into a JSON
 * object with label, name and type keys, and collects the five objects into one JSON array.
 */
package com.branovik.splashidteams4.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.branovik.splashidteams4.model.Detail;
import com.branovik.splashidteams4.model.Organization;
import com.branovik.teamsid.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddTemplateScreenActivity extends BaseActivity {
    
    /**
     * Taken from the intent extras "organization" and "user"; either one is null when its extra is
     * absent.
     */
    Organization organization = null;
    Detail user = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_add_template);
        
        organization = (Organization)getIntent().getSerializableExtra("organization");
        user = (Detail)getIntent().getSerializableExtra("user");
        
        findViewById(R.id.btn_create).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                submitTemplate();
            }
        });
    }
    
    /**
     * Each row's value goes under the key "name", and its checkbox chooses type "password" or
     * "text". Example: label "PIN", value "1234" and a checked box give
     * {"label":"PIN","name":"1234","type":"password"}.
     */
    void submitTemplate(){
        
        try{
            
            // Array order follows row order, so index 0 holds row 1 and index 4 holds row 5.
            JSONArray slots = new JSONArray();
            
            // Empty fields are kept as empty strings, and no row is skipped.
            String label = ((EditText)findViewById(R.id.et_label_1)).getText().toString();
            String value = ((EditText)findViewById(R.id.et_val_1)).getText().toString();
            String type = ((CheckBox)findViewById(R.id.cb_is_pwd_1)).isChecked()?"password":"text";
            
            JSONObject slot1 = new JSONObject();
            slot1.put("label", label);
            slot1.put("name", value);
            slot1.put("type", type);
            slots.put(slot1);
            
            label = ((EditText)findViewById(R.id.et_label_2)).getText().toString();
            value = ((EditText)findViewById(R.id.et_val_2)).getText().toString();
            type = ((CheckBox)findViewById(R.id.cb_is_pwd_2)).isChecked()?"password":"text";
            
            JSONObject slot2 = new JSONObject();
            slot2.put("label", label);
            slot2.put("name", value);
            slot2.put("type", type);
            slots.put(slot2);
            
            label = ((EditText)findViewById(R.id.et_label_3)).getText().toString();
            value = ((EditText)findViewById(R.id.et_val_3)).getText().toString();
            type = ((CheckBox)findViewById(R.id.cb_is_pwd_3)).isChecked()?"password":"text";
            
            JSONObject slot3 = new JSONObject();
            slot3.put("label", label);
            slot3.put("name", value);
            slot3.put("type", type);
            slots.put(slot3);
            
            label = ((EditText)findViewById(R.id.et_label_4)).getText().toString();
            value = ((EditText)findViewById(R.id.et_val_4)).getText().toString();
            type = ((CheckBox)findViewById(R.id.cb_is_pwd_4)).isChecked()?"password":"text";
            
            JSONObject slot4 = new JSONObject();
            slot4.put("label", label);
            slot4.put("name", value);
            slot4.put("type", type);
            slots.put(slot4);
            
            label = ((EditText)findViewById(R.id.et_label_5)).getText().toString();
            value = ((EditText)findViewById(R.id.et_val_5)).getText().toString();
            type = ((CheckBox)findViewById(R.id.cb_is_pwd_5)).isChecked()?"password":"text";
            
            JSONObject slot5 = new JSONObject();
            slot5.put("label", label);
            slot5.put("name", value);
            slot5.put("type", type);
            slots.put(slot5);
            
        }catch(Exception e){
            e.printStackTrace();
        }
        
    }
}
