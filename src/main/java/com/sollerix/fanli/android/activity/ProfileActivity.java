/*
 * Shows the signed-in account's profile and lets the user change the avatar, open the gender or
 * status screens, or log out. onResume reloads the account from AccountManager and refills every
 * view, so changes saved by other screens appear on return. Changing the avatar is a chain of
 * activity results. Permission request 169 opens an image picker under code 99, and the chosen
 * path goes to CropActivity under 888. The cropped file is then uploaded through a signed target
 * and set on the server, and only after that is the saved account updated.
 */
package com.sollerix.fanli.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.account.Account;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.ali.AliUtil;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.utils.SystemUtil;
import com.sollerix.fanli.android.utils.UploadUtils;

import java.util.List;
import java.util.TreeMap;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
  /**
   * Indexed by account.getPregnancy(), so that value must lie in 0..3.
   */
  private static final String[] pregnancyStatusTexts =
    { "未设置", "备孕中", "怀孕中", "宝贝已出生" };
  private AccountManager accountManager;
  private ImageView avatarView;
  private TextView nickView;
  private TextView sexView;
  private TextView statusView;
  private TextView idView;
  private TextView codeView;
  private TextView phoneView;
  private TextView wechatView;
  private TextView taobaoView;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile);
    initToolbar(R.string.title_activity_profile);
    setLightStatusBar(Color.BLACK);
    accountManager = AccountManager.getInstance(this);
    initViews();
  }

  private void initViews() {
    avatarView = findViewById(R.id.iv_avatar);
    nickView = findViewById(R.id.tv_nick);
    sexView = findViewById(R.id.tv_sex);
    statusView = findViewById(R.id.tv_status);
    idView = findViewById(R.id.tv_id);
    codeView = findViewById(R.id.tv_code);
    phoneView = findViewById(R.id.tv_phone);
    wechatView = findViewById(R.id.tv_wechat);
    taobaoView = findViewById(R.id.tv_taobao);
    ((View) avatarView.getParent())
      .setOnClickListener(this::requestImagePermissions);
    findViewById(R.id.tv_logout).setOnClickListener(this::onLogoutClick);
  }

  private void onLogoutClick(View view) {
    accountManager.logout();
    finish();
  }

  private void refreshProfile() {
    Account account = accountManager.loadAccount();
    // An empty avatar shows the default drawable. Otherwise Glide loads it cropped to a circle,
    // with the default drawable as both placeholder and error image.
    if (TextUtils.isEmpty(account.getAvatar())) {
      avatarView.setImageResource(R.drawable.default_avatar);
    } else {
      Glide.with(this)
        .load(account.getAvatar())
        .apply(RequestOptions.circleCropTransform()
          .placeholder(R.drawable.default_avatar)
          .error(R.drawable.default_avatar))
        .into(avatarView);
    }
    if (TextUtils.isEmpty(account.getNick())) {
      nickView.setText("未设置");
    } else {
      nickView.setText(account.getNick());
    }
    // Gender 0 shows the unset label, 1 shows one label, and any other value shows the other
    // label.
    if (account.getGender() == 0) {
      sexView.setText("未设置");
    } else {
      sexView.setText(account.getGender() == 1 ? "男 " : "女");
    }
    ((View) sexView.getParent()).setOnClickListener(this::onSexClick);
    statusView.setText(pregnancyStatusTexts[account.getPregnancy()]);
    ((View) statusView.getParent()).setOnClickListener(this::onStatusClick);
    idView.setText(String.valueOf(account.getId()));
    codeView.setText(String.valueOf(account.getCode()));
    phoneView.setText(account.getPhone());

    try {
      // The wechat string is parsed as JSON and its "nick" is shown. A null or non-JSON string, or
      // one without "nick", throws and shows the unbound label instead.
      JSONObject json = new JSONObject(account.getWechat());
      wechatView.setText(json.getString("nick"));
    } catch (Exception e) {
      e.printStackTrace();
      wechatView.setText("未绑定");
    }
    // Only the value "2" counts as bound: the nick is shown and the arrow hidden. Any other value
    // shows the arrow and sets a row click that passes that value to AliUtil.loginTaobao.
    if (account.getAlibaba().equals("2")) {
      taobaoView.setText(account.getTaobaoNick());
      findViewById(R.id.tb_arrow).setVisibility(View.INVISIBLE);
    } else {
      taobaoView.setText("未绑定");
      findViewById(R.id.tb_arrow).setVisibility(View.VISIBLE);
      ((View) taobaoView.getParent())
        .setOnClickListener(v -> onTaobaoClick(account, v));
    }
  }

  private void onSexClick(View view) {
    Intent intent = new Intent(this, SelectSexActivity.class);
    startActivity(intent);
  }

  private void onStatusClick(View view) {
    Intent intent = new Intent(this, StatusActivity.class);
    // first=false is passed to StatusActivity when it is opened from the profile.
    intent.putExtra("first", false);
    startActivity(intent);
  }

  private void onTaobaoClick(Account account, View view) {
    AliUtil.loginTaobao(this, account.getAlibaba());
  }

  @Override
  protected void onResume() {
    super.onResume();
    refreshProfile();
  }

  /**
   * Runs on the worker thread. It fetches a signed upload target and the final URL, then uploads
   * the file at path with UploadUtils. It returns the URL only when both steps succeed. A null
   * response, a non-200 state, a parse error or a failed upload all give null.
   */
  private String uploadAvatar(String path) {
    String response = NetUtil.httpGet(this, "/api/cossign/avatar", null);
    try {
      JSONObject json = new JSONObject(response);
      if (json.getInt("state") == 200) {
        JSONObject data = json.getJSONObject("data");
        String signed = data.getString("signed");
        String url = data.getString("url");
        if (UploadUtils.uploadImage(signed, path)) {
          return url;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
    @NonNull String[] permissions,
    @NonNull int[] grantResults) {
    // Hands the result to PermissionGen, which calls the method annotated for the request code.
    PermissionGen.onRequestPermissionsResult(this, requestCode, permissions,
      grantResults);
  }

  private void requestImagePermissions(View v) {
    // Asks for camera and both storage permissions together under code 169. PermissionGen then
    // calls selectImage if they are granted or onPermissionFail if they are not.
    PermissionGen.with(this).addRequestCode(169).permissions(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                  .request();
  }

  @PermissionSuccess(requestCode = 169)
  public void selectImage() {
    // Opens the picker for a single image with the camera option shown. The result returns under
    // code 99.
    MultiImageSelector.create().showCamera(true).count(1).single().start(this, 99);
  }

  @PermissionFail(requestCode = 169)
  public void onPermissionFail() {
    SystemUtil.showPermissionDialog(this,
      getResources().getString(R.string.go_to_settings), false);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Code 696 refreshes the views and broadcasts a profile change only when the result is
    // RESULT_OK.
    if (requestCode == 696) {
      if (resultCode == Activity.RESULT_OK) {
        refreshProfile();
        sendBroadcast(new Intent("com.sollerix.fanli.android.profile_change"));
      }
      return;
    }
    // Code 777 repeats the permission request whatever its result; a null view is passed because
    // requestImagePermissions does not use it.
    if (requestCode == 777) {
      requestImagePermissions(null);
      return;
    }
    if (requestCode == 99) {
      if (resultCode != Activity.RESULT_OK) {
        return;
      }
      // Only the first selected path is passed to cropping; the crop result returns under code
      // 888.
      List<String> paths =
        data.getStringArrayListExtra("select_result");
      System.out.println("totalimage " + paths.size());
      if (paths.size() > 0) {
        Intent intent = new Intent();
        intent.putExtra("path", paths.get(0));
        intent.setClass(this, CropActivity.class);
        startActivityForResult(intent, 888);
      }
      return;
    }
    if (requestCode == 888) {
      if (resultCode != Activity.RESULT_OK)
        return;
      final String imagePath = data.getStringExtra("path");
      new AsyncTask() {
        @Override
        protected Object doInBackground(Object[] objects) {
          return uploadAndSave((String[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
          onUploadResult((String) o);
        }

        // Returns null on success and an error message otherwise, and onUploadResult uses that
        // null check to tell the two cases apart. A failed upload, a server refusal with its own
        // message, and an empty or unparsable reply each return their own text.
        protected String uploadAndSave(String... strings) {
          String url = uploadAvatar(imagePath);
          if (TextUtils.isEmpty(url)) {
            return "上传图片失败";
          }
          TreeMap<String, String> params = new TreeMap<>();
          params.put("avatar", url);
          String response = NetUtil.httpPost(ProfileActivity.this,
            "/api/account/setavatar", params);
          if (!TextUtils.isEmpty(response)) {
            try {
              JSONObject json = new JSONObject(response);
              if (json.getInt("state") == 200) {
                // The account is reloaded before the new avatar is set, so only the avatar differs
                // from what is already stored.
                Account account = accountManager.loadAccount();
                account.setAvatar(url);
                account.saveToPreferences(ProfileActivity.this);
                sendBroadcast(
                  new Intent("com.sollerix.fanli.android.profile_change"));
                return null;
              } else {
                return json.getString("message");
              }
            } catch (Exception e) {
              e.printStackTrace();
              return "更换头像失败";
            }
          }
          return "更换头像失败";
        }

        protected void onUploadResult(String error) {
          super.onPostExecute(error);
          // On success, the views are refilled from the account saved above before the toast is
          // shown.
          if (error == null) {
            refreshProfile();
            showToast("更换头像成功");
          } else {
            showToast(error);
          }
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }
  }
}
