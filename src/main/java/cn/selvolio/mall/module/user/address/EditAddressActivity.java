/*
 * Form screen that either creates a new delivery address or edits an existing one, chosen by the
 * "id" intent extra. In add mode it starts from a blank Address and prefills the account's mobile
 * and gender. In edit mode it loads the address from the repository and fills the form. Location
 * data comes back from AddressSelectActivity through request code 0 and is copied into the held
 * Address. Save writes the form into that same object, validates it and sends it, while delete
 * confirms first; both close the screen only on success.
 */
package cn.selvolio.mall.module.user.address;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.api.AddressRepository;
import cn.selvolio.mall.entity.Address;
import cn.selvolio.mall.module.BaseActivity;
import cn.selvolio.mall.module.user.address.select.AddressSelectActivity;

import com.lantavan.common.presenter.ActivityCallback;
import com.lantavan.common.presenter.StatusCallback;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.view.ClearEditText;

public class EditAddressActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_no_address;    //未选择
    private TextView tv_address_title; //地址
    private TextView tv_address_desc;
    private RelativeLayout layout_select_address; //选择地址位置

    private ClearEditText edit_floor;  //门牌号
    private ClearEditText edit_name;   //收货人
    private RadioButton rd_man;       //性别
    private RadioButton rd_woman;      //女
    private ClearEditText edit_mobile; //电话
    private Button btn_delete;         //删除
    private Button btn_add;             //添加


    private AddressRepository addressRepository;

    /**
     * Null or empty means add mode; otherwise it is the address sent to the load and delete calls.
     */
    private String id;
    /**
     * The single object that location results and saveAddress write into; in edit mode it is
     * assigned only once the load succeeds.
     */
    private Address address; //地址


    @Override
    protected void initViews() {
        setContentView(R.layout.activity_edit_address);
        bindViews();


    }

    private void bindViews() {

        tv_no_address = (TextView) findViewById(R.id.tv_no_address);
        tv_address_title = (TextView) findViewById(R.id.tv_address_title);
        tv_address_desc = (TextView) findViewById(R.id.tv_address_desc);

        layout_select_address = (RelativeLayout) findViewById(R.id.layout_select_address);
        edit_floor = (ClearEditText) findViewById(R.id.edit_floor);

        edit_name = (ClearEditText) findViewById(R.id.edit_name);
        rd_man = (RadioButton) findViewById(R.id.rd_man);
        rd_woman = (RadioButton) findViewById(R.id.rd_male);

        edit_mobile = (ClearEditText) findViewById(R.id.edit_mobile);
        btn_delete = (Button) findViewById(R.id.btn_delete);
        btn_add = (Button) findViewById(R.id.btn_add);

        btn_delete.setOnClickListener(this);
        btn_add.setOnClickListener(this);
        layout_select_address.setOnClickListener(this);

    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // Must be set before loadAddress runs below, since that uses it.
        addressRepository = AddressRepository.getInstance();
        id = getIntent().getStringExtra("id");
        // TextUtils.isEmpty treats a missing extra (null) and "" alike, so both open the form in
        // add mode.
        if (TextUtils.isEmpty(id)) {
            titleBar.setTitle("添加地址");
            btn_delete.setVisibility(View.GONE);
            // Prefills the logged-in user's mobile; the next line picks the radio button by the
            // same rule as fillForm, where "1" means man.
            edit_mobile.setText(AccountManager.getInstance().getUser().mobile); //默认电话号码
            ("1".equals(AccountManager.getInstance().getUser().gender) ? rd_man : rd_woman).setChecked(true);

            // Gives onActivityResult and saveAddress an object to write into when nothing was
            // loaded.
            this.address = new Address();
        } else {
            titleBar.setTitle("修改地址");
            loadAddress();
        }
    }

    private void loadAddress() {
        addressRepository.loadAddressById(id, new StatusCallback<Address>(this) {
            @Override
            public void onSuccess(Address addr) {
                super.onSuccess(addr);
                // Keeping the loaded object means saveAddress later sends it with the form values
                // written over its fields.
                address = addr;
                fillForm(addr);
            }

            @Override
            public void onRetry() {
                super.onRetry();
                // Reissues the same request for the same id after a failure.
                loadAddress();
            }
        });
    }

    private void fillForm(Address addr) {
        tv_address_title.setText(addr.name);
        tv_address_desc.setText(addr.address);
        edit_name.setText(addr.user_name);
        edit_floor.setText(addr.floor);
        ("1".equals(addr.gender) ? rd_man : rd_woman).setChecked(true);
        edit_mobile.setText(addr.mobile);
        // Hides the "not chosen" hint once an address is known.
        tv_no_address.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the one used when opening AddressSelectActivity in onClick;
        // cancelled picks are ignored.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Address addr = (Address) data.getSerializableExtra("address");
            if (addr != null) {
                tv_address_title.setText(addr.name);
                tv_address_desc.setText(addr.address);
                // Only the location fields are copied; name and address go into the text views and
                // are read back from there by saveAddress.
                address.latitude = addr.latitude;
                address.longitude = addr.longitude;
                address.area_name = addr.area_name;
                address.area_code = addr.area_code;
                tv_no_address.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete:
                confirmDelete();
                break;
            case R.id.btn_add:
                saveAddress();
                break;
            case R.id.layout_select_address:
                startActivityForResult
                        (new Intent(this, AddressSelectActivity.class)
                                .putExtra("search_type", 1), 0);
                break;
        }
    }

    private void saveAddress() {
        // The owner uid is taken from the current account on every save, not from the loaded data.
        address.uid = AccountManager.getInstance().getUser().uid;
        address.name = tv_address_title.getText().toString();
        address.address = tv_address_desc.getText().toString();
        address.floor = edit_floor.getText().toString();
        address.user_name = edit_name.getText().toString();
        address.mobile = edit_mobile.getText().toString();

        // Stored as "1" or "2", matching the "1" test used when filling the form.
        address.gender = rd_man.isChecked() ? "1" : "2";
        // Checks run in order and stop at the first empty field, so nothing is sent: with a name
        // but no floor, only the floor toast shows and the later fields are not checked. The
        // fields are already written into address, and the next save overwrites them.
        if (TextUtils.isEmpty(address.name)) {
            UiUtils.showToast(this, "请填写地址");
            return;
        }
        if (TextUtils.isEmpty(address.floor)) {
            UiUtils.showToast(this, "请填写详细楼层号");
            return;
        }
        if (TextUtils.isEmpty(address.user_name)) {
            UiUtils.showToast(this, "请填写名字");
            return;
        }
        if (TextUtils.isEmpty(address.mobile)) {
            UiUtils.showToast(this, "请填写手机号");
            return;
        }
        // finish runs only on success; failures are left to ActivityCallback.
        addressRepository.editAddress(address, new ActivityCallback(this) {
            @Override
            public void onSuccess(Object obj) {
                super.onSuccess(obj);
                finish();
            }
        });
    }

    private void confirmDelete() {
        UiUtils.showConfirmDialog(this, "是否确定要删除该地址？", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the id from the intent; the delete button is hidden in add mode, so this
                // only runs when editing.
                addressRepository.deleteAddresses(id, new ActivityCallback<String>(EditAddressActivity.this) {
                    @Override
                    public void onSuccess(String obj) {
                        super.onSuccess(obj);
                        finish();
                    }
                });
            }
        });
    }
}
