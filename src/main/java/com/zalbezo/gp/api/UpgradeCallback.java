/*
 * Handles the upgrade-check reply sent by ServerApi.checkUpgrade. It always stores the display
 * switches, then, when an update exists and the prompt is enabled, shows an UpdateDialog whose
 * confirm button is handled by UpgradeDialogClickListener.
 */
package com.zalbezo.gp.api;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zalbezo.gp.listener.LifecycleListener;
import com.zalbezo.gp.ui.UpdateDialog;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.PrefsUtil;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the context so that UpgradeDialogClickListener can start activities with it after the
 * dialog is clicked.
 */
class UpgradeCallback implements HttpCallback {
    final Context context;
    final LifecycleListener listener;

    UpgradeCallback(ServerApi serverApi, Context context, LifecycleListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onResponse(final String response, int id) {
        try {
            JSONObject json = new JSONObject(response);
            String status=json.optString("Status");//是否有更新
            String upDesc=json.optString("uprDesc");
            String urlBuildid=json.optString("urlBuildid");
            String showPrompt=json.optString("switch");//是否弹出升级提示
            String isUpdate=json.optString("isUpdate");//是否强制升级
            String isShowFloat=json.optString("isShowFloat");//是否显示悬浮球
            String isShowContact=json.optString("isShowContact");//联系官方开关
            String isShowCafe=json.optString("isShowCafe");//是否显示cafe
            String isShowBBS=json.optString("isShowBBS");//是否显示BBS相关功能
            String isShowNavBBS=json.optString("isShowNavBBS");//底部导航栏bbs icon开关
            // The switches are stored before Status is checked, so they refresh even when no
            // update is offered.
            PrefsUtil.put(context, "isShowFloat", isShowFloat);
            PrefsUtil.put(context, "isShowContact", isShowContact);
            PrefsUtil.put(context, "isShowCafe", isShowCafe);
            PrefsUtil.put(context, "isShowBBS", isShowBBS);
            PrefsUtil.put(context, "isShowNavBBS", isShowNavBBS);

            if (status.equals("1")) {//是有更新
                if(showPrompt.equals("1")) {
                    UpdateDialog.UpdateDialogBuilder dialogBuilder = new UpdateDialog.UpdateDialogBuilder(context);
                    dialogBuilder.setMessage(upDesc);
                    dialogBuilder.setPositiveButton(new UpgradeDialogClickListener(this, urlBuildid));
                    // A dismiss button is added only when isUpdate is "0". Any other value leaves
                    // only the upgrade button, forcing the update.
                    if(isUpdate.equals("0")){
                        dialogBuilder.setNegativeButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                    Dialog dialog = dialogBuilder.build();
                    dialog.show();
                    // Status "1" with the prompt switch not "1" calls neither onStart nor onStop.
                    listener.onStart();
                }
            } else {
                listener.onStop();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.d("response" + response);
    }

    @Override
    public void onFailure(Call call, Exception e, int id) {
       LogUtil.d("UpGradeGame error" + e);
    }
}
