/*
 * Adds or edits one emergency number for the current holder through the server API. When the
 * launching extras carry a phonenumber, it is kept as oldMobile and the screen edits that entry;
 * otherwise it adds a new one. A picked phone contact fills the name and number fields in
 * onActivityResult. The OK button validates the form and calls SWHttpApi.addSOSNumber or
 * editorSOSAdmin with this activity as callback. onApiResult then closes the screen with RESULT_OK
 * on code 1 or shows an error in the progress dialog.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

public class AddFamilyNumberActivity extends BaseActivity implements BaseApi.Callback, View.OnClickListener {
    @ViewInject(R.id.et_name)
    private EditText et_name;
    @ViewInject(R.id.et_phone)
    private EditText et_phone;
    public static final int PhoneRequestCode = 1;
    /**
     * Null or empty means add mode. Otherwise it is the number being replaced, sent along with the
     * new one on save.
     */
    private String oldMobile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithRightText(R.layout.act_add_emergency_contact,
                R.string.set_add_number, R.string.set_sos_by_phone, this, true);
        ViewUtils.inject(this);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            oldMobile = b.getString("phonenumber");
            et_name.setText(b.getString("name"));
            et_phone.setText(b.getString("phonenumber"));

        }
    }

    @Override
    @OnClick(R.id.btn_ok)
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.act_abs_btn_right:
                // Asks for a single phone data row. If starting the picker throws, the exception
                // is printed and nothing else happens.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("vnd.android.cursor.item/phone_v2");
                try {
                    startActivityForResult(intent, PhoneRequestCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_ok:
                // Both modes require a non-empty name and number. Neither check trims, so spaces
                // alone pass. Nothing is sent, and no progress dialog appears, when no current
                // holder is stored.
                if (oldMobile == null || oldMobile.equals("")) {
                    if (et_name.getText().toString().equals("")) {
                        ToastUtil.show(this, R.string.add_sos_input_name);
                        return;
                    }
                    if (et_phone.getText().toString().equals("")) {
                        ToastUtil.show(this, R.string.add_sos_input_number);
                        return;
                    }
                    HolderBean currenthHolder = DBAdapter
                            .getCurrentHolder(AddFamilyNumberActivity.this);
                    if (currenthHolder != null) {
                        ProgressHUD.showProgress(this, R.string.loading);
                        // The add request passes the number through replaceStringByIndex. The edit
                        // request below sends the typed number unchanged and trims only the name.
                        SWHttpApi.addSOSNumber(this,
                                currenthHolder.getHolderId() + "",
                                et_name.getText().toString(),
                                replaceStringByIndex(et_phone.getText().toString()));
                    }

                } else {
                    if (et_name.getText().toString().equals("")) {
                        ToastUtil.show(this, R.string.add_sos_input_name);
                        return;
                    }
                    if (et_phone.getText().toString().equals("")) {
                        ToastUtil.show(this, R.string.add_sos_input_number);
                        return;
                    }
                    HolderBean currenthHolder = DBAdapter
                            .getCurrentHolder(AddFamilyNumberActivity.this);
                    if (currenthHolder != null) {
                        ProgressHUD.showProgress(this, getString(R.string.security_update_editor)+"...");
                        SWHttpApi.editorSOSAdmin(this,
                                currenthHolder.getHolderId() + "",
                                et_name.getText().toString().trim(),
                                oldMobile, et_phone.getText().toString());
                    }

                }
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == PhoneRequestCode) {
                if (data == null) {
                    return;
                }
                // 取得联系人名字
                Uri contactData = data.getData();
                Cursor cursor = null;
                String name = null;
                String phoneNumber = null;
                String contactId = null;
                try {
                    // The picked URI names a phone data row. Its display name and _ID are read
                    // here, and that _ID is then used to look up the same row in Phone.CONTENT_URI
                    // for its NUMBER.
                    cursor = getContentResolver().query(contactData, null, null,
                            null, null);
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(cursor
                                .getColumnIndex(Phone.DISPLAY_NAME));
                        contactId = cursor.getString(cursor
                                .getColumnIndex(Phone._ID));
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
                // Without a row from the picked URI, neither field is filled.
                if (contactId == null)
                    return;
                // 取得电话
                try {

                    cursor = getContentResolver().query(Phone.CONTENT_URI, null,
                            Phone._ID + " = ?", new String[] { contactId }, null);
                    if (cursor.moveToNext()) {
                        phoneNumber = cursor.getString(cursor
                                .getColumnIndex(Phone.NUMBER));
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }

                if (phoneNumber != null) {
                    // Dashes and spaces are removed, so 12-34 56 becomes 123456.
                    et_phone.setText(phoneNumber.replace("-", "")
                            .replace(" ", ""));
                }
                if (name != null) {
                    et_name.setText(name);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 除第1位外，非数字字符替换为p
     */
    private String replaceStringByIndex(String phoneNumber) {
        // Keeps the first character as typed, so a leading + survives, and turns each later
        // character that CommonUtils.isNumeric rejects into p. For example, +1 2-3 becomes +1p2p3.
        // Null gives an empty string.
        if (phoneNumber == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < phoneNumber.length(); i++) {
            if (i == 0) {
                sb.append(phoneNumber.substring(i, i + 1));

            } else {
                String temp = phoneNumber.substring(i, i + 1);
                if (!CommonUtils.isNumeric(temp)) {
                    sb.append("p");
                } else {
                    sb.append(temp);
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void onApiResult(boolean isSuccess, String msg, ApiEnum api,
                            ReturnBean<?> ret, Object tag) {
        // A null ret shows request_failure. Edit replies succeed only on code 1 and otherwise show
        // a generic failure. Other replies, here from the add call, also succeed on code 1, map
        // 40004 to set2_sos_carrier_only and otherwise show the server's message.
        if (ret != null) {
            if(api==ApiEnum.EDITOR_SOS_ADMIN){
                if ("1".equals(ret.getCode())) {
                    // The launching intent is returned unchanged as the result, so the caller
                    // learns only that the change succeeded.
                    setResult(RESULT_OK, getIntent());
                    finish();
                } else {
                    ProgressHUD.dismissProgress(this, false,
                            R.string.message_operation_failed);
                }
            }else{
                if ("1".equals(ret.getCode())) {
                    setResult(RESULT_OK, getIntent());
                    finish();
                } else {
                    if("40004".equals(ret.getCode())){
                        ProgressHUD.dismissProgress(this, false,
                                R.string.set2_sos_carrier_only);
                    }else{
                        ProgressHUD.dismissProgress(this, false,
                                ret.getMessage());
                    }
                }
            }
        } else {
            ProgressHUD.dismissProgress(this, false, R.string.request_failure);
        }

    }
}
